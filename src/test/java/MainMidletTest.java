/*
 * Exercises MainMidlet's start-up, resource readers, flag bytes, properties and saved progress
 * against the single headless game that Host starts. The small test resources have fixed contents
 * that the expected lengths and entries below depend on.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainMidletTest
{
	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	@Test
	public void startLoadsFontsGlyphTableAndCanvas() throws Exception {
		assertNotNull(MainMidlet.defaultFont.image);
		assertNotSame(MainMidlet.defaultFont.image, MainMidlet.altFont.image);
		String glyphs = MainMidlet.readText(19);
		// The glyph table maps a character to its position in text entry 19.
		assertEquals(glyphs.indexOf('x'), MainMidlet.charTable['x']);
		assertNotNull(Host.canvas.hudSheet.image);
		// A second start keeps the canvas and only pauses
		Host.toMenu();
		MainMidlet.Start();
		assertSame(Host.canvas, MainMidlet.gameCanvas);
		assertTrue(MainMidlet.paused);
		Host.key(GameCanvas.actionKeyA);
		assertFalse(MainMidlet.paused);
	}

	@Test
	public void readTextEntrySplitsAtSemicolonsAndDropsCarriageReturns() {
		assertEquals("ab", MainMidlet.readTextEntry(0, "/t.hex"));
		assertEquals("c", MainMidlet.readTextEntry(1, "/t.hex"));
		// Two semicolons in a row give an empty entry, which is kept apart from the null of a
		// missing file.
		assertEquals("", MainMidlet.readTextEntry(2, "/t.hex"));
		assertNull(MainMidlet.readTextEntry(0, "/none.hex"));
	}

	@Test
	public void dataFileGivesSignedBytesAndFlags() {
		// Expects 34 bytes; flag bytes are read signed, and an index past the data reads as 0, so
		// no mask matches there.
		assertEquals(35, MainMidlet.loadDataFile().length + 1);
		assertEquals(-6, GameCanvas.getFlagByte(20));
		assertEquals(0, GameCanvas.getFlagByte(200));
		assertTrue(GameCanvas.testFlag(32, 1));
		assertFalse(GameCanvas.testFlag(32, 2));
		assertFalse(GameCanvas.testFlag(200, 0xFF));
	}

	@Test
	public void resourceLengthsFromTheirHeaders() {
		assertEquals(3, MainMidlet.readResourceBytes("/s.hex", false).length);
		assertEquals(768, MainMidlet.loadPalette("/p0.hex").length);
		assertEquals(6, MainMidlet.loadPalette("/p2.hex").length);
		// A file shorter than its header says, or none, gives null
		assertNull(MainMidlet.loadPalette("/s.hex"));
		assertNull(MainMidlet.readResourceBytes("/none.hex", false));
	}

	@Test
	public void propertiesFallBackAndRandomOfZero() {
		assertEquals(7, MainMidlet.readIntProperty("Missing-Property", 7));
		assertEquals(180, MainMidlet.getDisplayWidth());
		assertEquals(240, MainMidlet.getDisplayHeight());
		// A bound of 0 returns 0 instead of failing.
		assertEquals(0, MainMidlet.randomInt(0));
	}

	@Test
	public void progressIsClampedSavedAndLoaded() {
		MainMidlet.progress = 3;
		MainMidlet.totalScore = 5;
		MainMidlet.unlockedLevel = 1;
		MainMidlet.saveProgress();
		MainMidlet.progress = 0;
		MainMidlet.loadProgress();
		assertEquals(3, MainMidlet.progress);
		assertEquals(5, MainMidlet.totalScore);
		assertEquals(3, MainMidlet.unlockedLevel);
		MainMidlet.unlockedLevel = 100;
		MainMidlet.saveProgress();
		assertEquals(GameCanvas.backKey + 1, MainMidlet.unlockedLevel);
		// A short record falls back to the starting values
		MainMidlet.writeRecord("rms_data", new byte[4]);
		MainMidlet.loadProgress();
		assertEquals(1, MainMidlet.progress);
		assertEquals(0, MainMidlet.totalScore);
		assertEquals(1, MainMidlet.unlockedLevel);
	}
}
