import java.lang.reflect.Field;

import org.microemu.app.Headless;

// Starts MainMidlet once in MicroEmulator headless for all tests, since its state is static
public final class Host
{
	public static GameCanvas canvas;

	public static final GameCanvas start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--device",
					"org/microemu/device/resizable/device.xml", "--resizableDevice", "360", "640", "MainMidlet" });
			// Waits up to 100 × 50 ms = 5 s for the canvas to exist.
			for (int i = 0; i < 100 && MainMidlet.gameCanvas == null; i++) Thread.sleep(50);
			canvas = MainMidlet.gameCanvas;
			waitForScene(1);
		}
		return canvas;
	}

	// Brings the game to a new menu with the pause cleared, through the scenes' own keys
	public static final void toMenu() throws Exception {
		MainMidlet.paused = false;
		// The menu's B exits, so go through help, which B leaves for the menu.
		if (sceneType() == 5) {
			key(GameCanvas.helpKey);
			waitForScene(2);
		}
		// The title leaves with A. Help and the level leave with B.
		key(sceneType() == 1 ? GameCanvas.actionKeyA : GameCanvas.actionKeyB);
		waitForScene(5);
	}

	public static final void key(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	// Taps a point given in scene units
	public static final void tap(int x, int y) {
		// Scene units are drawn doubled below screen row 112, and +1 lands inside the pixel. (8,
		// 200) becomes (17, 513).
		canvas.pointerPressed(x * 2 + 1, y * 2 + 113);
		canvas.pointerReleased(x * 2 + 1, y * 2 + 113);
	}

	public static final Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	public static final int sceneType() throws Exception {
		return MainMidlet.gameCanvas == null ? 0 : ((Integer)field(MainMidlet.gameCanvas, "sceneType")).intValue();
	}

	// Waits for the frame loop to build the scene of that type and draw it
	public static final void waitForScene(int type) throws Exception {
		for (int i = 0; i < 100; i++) {
			Thread.sleep(30);
			// The menu is held in its own field, other scenes in currentScene.
			if (sceneType() == type && field(canvas, type == 5 ? "menu" : "currentScene") != null) {
				// Gives the frame loop time to draw the new scene.
				Thread.sleep(60);
				return;
			}
		}
		throw new AssertionError("scene " + type + " not reached, at " + sceneType());
	}
}
