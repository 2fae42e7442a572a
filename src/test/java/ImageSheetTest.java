/*
 * Checks sheet drawing, text layout and the sheet cache against the headless game that Host starts
 * and brings to the menu. Most tests draw into an offscreen image, often one filled black, and
 * read single pixels back to find where drawing landed, how large it came out and what colour it
 * has.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageSheetTest
{
	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		Host.toMenu();
	}

	/**
	 * Masks off alpha so pixels compare with 0 and 0xFFFFFF whatever their transparency.
	 */
	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/**
	 * Opaque black everywhere, so any white pixel read later can only come from the draw under
	 * test.
	 */
	private static Image black() {
		Image image = Image.createImage(360, 40);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 360, 40);
		return image;
	}

	@Test
	public void hudBorderRunsDownBothSidesAndTheSceneDrawsBelow112() {
		Image screen = Image.createImage(360, 640);
		Host.canvas.transitionTimer = 5;
		Host.canvas.paint(screen.getGraphics());
		int border = pixel(screen, 0, 0);
		// The HUD colour must be neither the black scene fill nor white text, or the corner checks
		// below could pass on the wrong layer.
		assertTrue(border != 0 && border != 0xFFFFFF);
		assertEquals(border, pixel(screen, 0, 639));
		assertEquals(border, pixel(screen, 359, 0));
		assertEquals(border, pixel(screen, 359, 639));
		// Row 111 is still the white band and row 112 the black scene, which is why Host.tap adds
		// 113: the 112 offset plus one pixel.
		assertEquals(0xFFFFFF, pixel(screen, 180, 111));
		assertEquals(0, pixel(screen, 180, 112));
	}

	@Test
	public void frameLandsWhereAndAsLargeAsSizeSays() {
		Image image = black();
		ImageSheet font = MainMidlet.defaultFont;
		// Scene point (3, 4) at size 2 lands at screen (6, 8), and a glyph W wide spans columns 6
		// to 6 + 2W - 1.
		font.drawFrame(image.getGraphics(), 0, 3, 4);
		int right = 6 + font.charWidths[0] * 2 - 1;
		int bottom = 8 + font.frameHeight * 2 - 1;
		assertEquals(0xFFFFFF, pixel(image, 6, 8));
		assertEquals(0xFFFFFF, pixel(image, right, bottom));
		// One pixel past each edge must stay black, so the frame is neither shifted nor drawn
		// larger than size says.
		assertEquals(0, pixel(image, 5, 8));
		assertEquals(0, pixel(image, 6, 7));
		assertEquals(0, pixel(image, right + 1, bottom));
		assertEquals(0, pixel(image, right, bottom + 1));
	}

	@Test
	public void drawTextMeasuresAndCentres() {
		// P, l, a and y are 4, 2, 4 and 4 wide with a gap of 1; a space is 6
		// (a line cut at a space keeps it, so "Help Help " needs 48)
		assertEquals(18, MainMidlet.drawText(null, "Play", 0, 0));
		// Two words of 18 plus the 6-wide space give 42.
		assertEquals(42, MainMidlet.drawText(null, "Play Play", 0, 0));
		Image image = black();
		assertEquals(18, MainMidlet.drawText(image.getGraphics(), "Play", 10000, 0));
		// An x of 10000 centres the text: (180 - 18) / 2 = 81 scene units, or 162 screen pixels,
		// where P's first column must start.
		int left = (180 - 18) / 2 * 2;
		assertEquals(0, pixel(image, left - 1, 0));
		assertEquals(0xFFFFFF, pixel(image, left, 0));
	}

	@Test
	public void splitTextWrapsAtWidthAndNewline() {
		// Width 48 fits "Help Help " but not a third word; a newline splits even when the width
		// would allow the whole string.
		assertArrayEquals(new String[] { "Help Help", "Help" }, MainMidlet.splitText("Help Help Help", 48));
		assertArrayEquals(new String[] { "Help", "Help" }, MainMidlet.splitText("Help\nHelp", 100));
		// Even at width 1 the first character is kept rather than an empty string.
		assertEquals("H", MainMidlet.trimToWidth("Help", 1));
	}

	@Test
	public void sheetsAreCachedByNameAndFlags() {
		// Starts from an empty cache so the entry count checked below is exact.
		MainMidlet.clearResources();
		ImageSheet font = ImageSheet.loadFont("/k13.hex");
		// Nonzero flags mask with 0xFFFFFF00, clearing blue, which is why the variant's first
		// pixel differs.
		ImageSheet variant = ImageSheet.loadFontVariant("/k13.hex", 512);
		assertSame(font, MainMidlet.getCachedImage("/k13.hex", 0));
		assertSame(variant, MainMidlet.getCachedImage("/k13.hex", 512));
		// A reload finds the cached sheet, shares its image and appends nothing, leaving two
		// entries.
		assertSame(font.image, ImageSheet.loadFont("/k13.hex").image);
		assertEquals(2, MainMidlet.resources.length);
		// The variant is drawn visibly different
		Image glyph = font.createImage(0);
		assertEquals(font.charWidths[0] * 2, glyph.getWidth());
		assertTrue(pixel(glyph, 0, 0) != pixel(variant.createImage(0), 0, 0));
		// The missing resource gives a null image but is still appended to the cache.
		assertNull(new ImageSheet(1, "/none.hex").image);
	}
}
