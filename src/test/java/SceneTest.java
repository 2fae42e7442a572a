import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SceneTest
{
	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	@Test
	public void completedLevelIsSavedAndTheMenuOffersTheNext() throws Exception {
		MainMidlet.progress = 1;
		MainMidlet.unlockedLevel = 1;
		Host.toMenu();
		Host.key(GameCanvas.actionKeyA);
		Host.waitForScene(3);
		Host.key(GameCanvas.actionKeyA);
		Host.waitForScene(5);
		// Zeroing the fields before loading proves the values 2 and 2 come back from the saved
		// record.
		MainMidlet.progress = 0;
		MainMidlet.unlockedLevel = 0;
		MainMidlet.loadProgress();
		assertEquals(2, MainMidlet.progress);
		assertEquals(2, MainMidlet.unlockedLevel);
		Host.toMenu();
		assertEquals(2, MainMidlet.currentLevel);
	}

	@Test
	public void pausedTitleStandsStillAndActionAResumesItToTheMenu() throws Exception {
		Host.toMenu();
		Host.canvas.setScene(1);
		Host.waitForScene(1);
		// Ticks set past the title's limit of 120 would move to the menu at once unless the pause
		// holds it; one tick of drift is allowed.
		Host.canvas.hideNotify();
		Scene title = (Scene)Host.field(Host.canvas, "currentScene");
		title.ticks = 500;
		Thread.sleep(200);
		assertEquals(1, Host.sceneType());
		assertTrue(title.ticks <= 501);
		Host.key(GameCanvas.actionKeyA);
		assertFalse(MainMidlet.paused);
		Host.waitForScene(5);
	}
}
