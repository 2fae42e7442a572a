/*
 * Runs the game as a full-screen canvas driven by its own thread, which repaints every frame and
 * then waits out the rest of the frame period. Each paint does a one-time layout on the first
 * call, steps the active menu or scene, and switches scenes when update returns nonzero. While
 * transitionTimer is positive, paint also draws the overlay. Keys are remapped through bytes of
 * the flag table. Pointer positions are translated, halved and tested against two rectangles that
 * text drawing sets. Releasing inside one of those rectangles becomes a synthetic action-key press
 * and release.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Read from the lazily loaded flag table; a zero or negative byte fails the greater-than-zero
	 * test in handleKey, so that remapping is skipped.
	 */
	public static final int keyFire = getFlagByte(32);
	public static final int keyMenu = getFlagByte(33);

	public static final int actionKeyA = getFlagByte(20);
	public static final int actionKeyB = getFlagByte(21);

	public static final int helpKey = getFlagByte(29);
	public static final int backKey = getFlagByte(30);

	public int offsetY;
	public int offsetX;

	public int pointerX;
	public int pointerY;
	public boolean pointerDown;

	/**
	 * Rectangle in halved pointer coordinates; drawHighlightedText resets it on each draw, and
	 * updatePointerState recomputes pointerInZone1 from it.
	 */
	public int zone1X;
	public int zone1Y;
	public int zone1W;
	public int zone1H;
	public boolean pointerInZone1;

	public int zone2X;
	public int zone2Y;
	public int zone2W;
    public int zone2H;
	public boolean pointerInZone2;
	private Scene currentScene;
	private Menu menu;

	/**
	 * No scene is built here; needsLayout makes the first paint call setScene with the stored
	 * type.
	 */
	public GameCanvas(int sceneType) {
		this.currentScene = null;
		this.menu = null;
		this.frameStart = 0L;
		this.lastFrame = 0L;
		this.needsLayout = true;
		this.viewWidth = 0;
		this.viewHeight = 0;
		this.transitionTimer = 1;
		this.needsClear = true;
		this.offsetX = 0;
		this.offsetY = 0;
		this.pointerX = 0;
		this.pointerY = 0;
		this.pointerInZone1 = false;
		this.zone1X = 0;
		this.zone1Y = 0;
		this.zone1W = 0;
		this.zone1H = 0;
		this.pointerInZone2 = false;
		this.zone2X = 0;
		this.zone2Y = 0;
		this.zone2W = 0;
		this.zone2H = 0;
		this.pointerDown = false;
		this.pointerWasReleased = false;

		this.sceneType = sceneType;
		setFullScreenMode(true);
	}

	/**
	 * Zero means stay on the current scene. Any other value drops cached resources and builds a
	 * menu for type 5 or a Scene otherwise, so at most one of menu and currentScene is non-null.
	 * The overlay is extended by two frames.
	 */
	protected final void setScene(int sceneType) {
		if (sceneType != 0) {
			MainMidlet.clearResources();
			menu = null;
			currentScene = null;
			System.gc();
			setFramePeriod(25);

			this.sceneType = sceneType;
			if (this.sceneType == 5)
				menu = new Menu();
			else
				currentScene = new Scene(this.sceneType);
			frameStart = System.currentTimeMillis();
			transitionTimer += 2;
		}
	}

	private void handleKey(boolean keyPress, int keyCode) {
		int gameAction = 0;
		//test dual use gamekeys
		if (keyFire > 0 && Math.abs(keyCode) == keyFire) {
			forwardKey(keyPress, actionKeyA, 0);
			return;
		}
		if (keyMenu > 0 && Math.abs(keyCode) == keyMenu) {
			forwardKey(keyPress, actionKeyB, 0);
			return;
		}
		try {
			// getGameAction can throw for codes it does not know, leaving the action at 0.
			gameAction = getGameAction(keyCode);
		} catch (Exception e){}
		forwardKey(keyPress, keyCode, gameAction);
	}

	protected final void hideNotify()
	{
		MainMidlet.SetPaused();
	}

	protected final void keyPressed(int keyCode)
	{
		handleKey(true, keyCode);
	}

	protected final void keyReleased(int keyCode)
	{
		handleKey(false, keyCode);
	}

	protected final void paint(Graphics g){
		if (needsClear) {
			needsClear = false;
			g.setColor(0x000000);
			// Cleared once; scenes draw over the previous frame afterwards.
			g.fillRect(0, 0, 1024, 1024);
		}

		if (needsLayout) {
			needsLayout = false;
			viewWidth = getWidth();
			viewHeight = getHeight();
			// The reported size is replaced by a fixed 360 by 640 view, drawn 112 pixels down.
			viewWidth = 360;
			viewHeight = 640;
			hudSheet = new ImageSheet(1, "/k81.hex");
			setScene(sceneType);
			offsetX = 0;
			offsetY = 112;
		}

		g.translate(offsetX, offsetY);

		int nextScene = 0;
		try {
			if (currentScene != null)
				currentScene.ticks++;

			if (currentScene != null)
				nextScene = currentScene.update();
			if (menu != null)
				nextScene = menu.update();

			// A zero result from update leaves the scene unchanged.
			setScene(nextScene);

			if (transitionTimer > 0) {
				transitionTimer--;
				// Since the context is translated, this clip starts at the physical top-left
				// corner and spans the whole view.
				g.setClip(-offsetX, -offsetY, viewWidth, viewHeight);
				drawOverlay(g);
			}

			g.setClip(0, 0, 360, 480);
			if (currentScene != null)
				currentScene.draw(g);
			if (menu != null)
				menu.draw(g);
		} catch (Exception ex) {}

		g.translate(-offsetX, -offsetY);
	}

	protected final void pointerDragged(int x, int y) {
		// Screen to game coordinates: a touch at (200, 312) with offset (0, 112) gives (100, 100).
		pointerX = x - offsetX;
		pointerY = y - offsetY;
		pointerX >>= 1;
		pointerY >>= 1;
		updatePointerState();
	}

	protected final void pointerPressed(int x, int y) {
		pointerX = x - offsetX;
		pointerY = y - offsetY;
		pointerX >>= 1;
		pointerY >>= 1;
		updatePointerState();
		if (menu != null) menu.pointerPressed(pointerX, pointerY, (pointerInZone1 || pointerInZone2));
		pointerDown = true;
    }

	protected final void pointerReleased(int x, int y) {
		pointerX = x - offsetX;
		pointerY = y - offsetY;
		pointerX >>= 1;
		pointerY >>= 1;
		if (menu != null) {
			// Zone flags here come from the last press or drag, not this release. The menu gets
			// first refusal; only an unconsumed release fires the action key.
			if (!menu.pointerReleased(pointerX, pointerY, (pointerInZone1 || pointerInZone2))) {
				if(pointerInZone1) {
					keyPressed(actionKeyA);keyReleased(actionKeyA);
				} else if(pointerInZone2) {
					keyPressed(actionKeyB);keyReleased(actionKeyB);
				}
			}
		}
		if (currentScene != null) {
			if(pointerInZone1) {
				keyPressed(actionKeyA);keyReleased(actionKeyA);
			} else if(pointerInZone2) {
				keyPressed(actionKeyB);keyReleased(actionKeyB);
			}
		}
		pointerDown = false;
		pointerWasReleased = true;
	}

	/**
	 * Loops while the thread field still names this thread, so stopThread ends it after the
	 * current wait. A gap of more than 2500 ms between frames counts as a pause. Leaving the loop
	 * after at least one frame exits the application.
	 */
	public final void run() { // Main game loop
		boolean runOK = false;
		long sleepTime = 20L;
		try {
			while (Thread.currentThread() == thread) {
				runOK = true;
				frameStart = System.currentTimeMillis();
	
				if (lastFrame != 0L && frameStart - lastFrame > 2500L)
					MainMidlet.SetPaused();
				lastFrame = frameStart;
	
				if (thread != null) {
					repaint();
					serviceRepaints();
				}
	
				// Example: frame start 1000, period 25, now 1010, so it sleeps 15 ms.
				sleepTime = frameStart + framePeriod - System.currentTimeMillis();
	
				if (sleepTime <= 0L) {
					// Frame ran late: still wait briefly
					sleepTime = 2L;
				}
	
				synchronized (this) {
					wait(sleepTime);
				}
			}
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		if (runOK) MainMidlet.Exit();
	}

	protected final void sizeChanged(int w, int h){
		// Adds three overlay frames, then SetPaused sets the timer to exactly 3.
		transitionTimer += 3;
		MainMidlet.SetPaused();
	}

	private long frameStart;
	private long lastFrame;
	private boolean needsLayout;
	private int viewWidth;
	private int viewHeight;
	public int transitionTimer;
	private boolean needsClear;

	protected final void updatePointerState() {
		// Strict comparisons, so points on a zone edge are outside.
		pointerInZone1 = (pointerX > zone1X && pointerY > zone1Y
				&& pointerX < zone1X + zone1W && pointerY < zone1Y + zone1H);
		pointerInZone2 = (pointerX > zone2X && pointerY > zone2Y
				&& pointerX < zone2X + zone2W && pointerY < zone2Y + zone2H);
	}

	protected final void setZone1(int x, int y, int w, int h) {
		zone1X = x; zone1Y = y; zone1W = w; zone1H = h;
	}

	protected final void setZone2(int x, int y, int w, int h) {
		zone2X = x; zone2Y = y; zone2W = w; zone2H = h;
	}

	public ImageSheet hudSheet;
	private int sceneType;

	/**
	 * Draws frames 0 to 7 in four rows, one frame height apart, from the top of the physical view;
	 * even frames sit at the left edge and odd frames are right-aligned to viewWidth.
	 */
	public final void drawOverlay(Graphics g)
	{
		if (hudSheet.image != null) {
			for (int iter = 0; iter < 8; iter += 2) {
				int drawY = iter * hudSheet.frameHeight >> 1;
				hudSheet.drawFrame(g, iter, 0, -offsetY + drawY);
				hudSheet.drawFrame(g, 1 + iter, viewWidth - hudSheet.frameWidth, -offsetY + drawY);
			}
		}
	}

	public boolean pointerWasReleased;
	private volatile Thread thread = null;
	/**
	 * Milliseconds per frame, shared by all instances; setScene resets it to 25.
	 */
	private static int framePeriod = 25;
	public static byte[] flags;

	/**
	 * True when the byte at index i shares any set bit with value; indices past the table give
	 * false.
	 */
	public static final boolean testFlag(int i, int value) {
		if (flags == null) flags = MainMidlet.loadDataFile();
		boolean flagSet = false;

		if (i < flags.length) flagSet = (flags[i] & value) > 0;
		return flagSet;
	}

	public static final int getFramePeriod() {
		return framePeriod;
	}

	public static final void setFramePeriod(int frameTime){
		framePeriod = frameTime;
	}

	/**
	 * Returns the sign-extended byte, or 0 past the end of the table.
	 */
	public static final int getFlagByte(int offset) {
		int value = 0;
		if (flags == null) flags = MainMidlet.loadDataFile();
		if (offset < flags.length) value = flags[offset];
		return value;
	}

	private void forwardKey(boolean keyPress,int keyCode, int gameAction) {
		// a very simple key-down/key-up dispatcher
		if (menu != null) {
			// Not an else-if, so both would receive the key if both existed; setScene keeps only
			// one.
			if (keyPress) menu.keyDown(keyCode, gameAction); else menu.keyUp(keyCode, gameAction);
		} if (currentScene != null) {
			if (keyPress) currentScene.keyDown(keyCode, gameAction); else currentScene.keyUp(keyCode, gameAction);
		}
	}

	// Stop the thread
	public final synchronized void stopThread()
	{
		thread = null;
	}

	// Start the main thread
	public final synchronized void startThread()
	{
		// Replacing the field makes any earlier loop thread fail its identity check and stop.
		thread = new Thread(this);
		thread.start();
	}
}
