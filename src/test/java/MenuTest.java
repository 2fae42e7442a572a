/*
 * Drives the main menu through keys and taps. Each test starts from a new menu with progress 1 and
 * level 2 unlocked, so the level offered is 1.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	@Before
	public void menuAtLevelOne() throws Exception {
		MainMidlet.progress = 1;
		MainMidlet.unlockedLevel = 2;
		Host.toMenu();
		assertEquals(1, MainMidlet.currentLevel);
	}

	@Test
	public void keysChooseTheLevelAndTakePlayOrHelp() throws Exception {
		int right = Host.canvas.getKeyCode(Canvas.RIGHT);
		// The second RIGHT is refused, as level 2 is the highest unlocked.
		Host.key(right);
		Host.key(right);
		assertEquals(2, MainMidlet.currentLevel);
		Host.key(Host.canvas.getKeyCode(Canvas.FIRE));
		Host.waitForScene(3);
		assertEquals(2, MainMidlet.currentLevel);
		Host.toMenu();
		Host.key(Host.canvas.getKeyCode(Canvas.LEFT));
		assertEquals(1, MainMidlet.currentLevel);
		// DOWN moves the selection from Play to Help, so action A opens scene 2.
		Host.key(Host.canvas.getKeyCode(Canvas.DOWN));
		Host.key(GameCanvas.actionKeyA);
		Host.waitForScene(2);
	}

	@Test
	public void keyFireAndKeyMenuActAsActionKeys() throws Exception {
		Host.key(GameCanvas.keyFire);
		Host.waitForScene(3);
		// Leaving the level by keyMenu does not complete it, so progress stays 1.
		Host.key(GameCanvas.keyMenu);
		Host.waitForScene(5);
		assertEquals(1, MainMidlet.progress);
	}

	@Test
	public void touchOnAnItemTakesItAndOnALabelFiresItsKey() throws Exception {
		// Items start 90 down, a line apart: Help is the second
		Host.tap(90, 90 + Scene.lineHeight + 2);
		Host.waitForScene(2);
		Host.toMenu();
		// Action A's label at the bottom left takes the selected item, Play
		Host.tap(8, 240 - Scene.lineHeight + 2);
		Host.waitForScene(3);
	}
}
