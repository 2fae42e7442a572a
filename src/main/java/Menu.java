import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Main menu (scene type 5): Play at the chosen level, Help, Exit
public final class Menu
{
	// Top of the first item in scene units; items are a line apart
	private static final int TOP = 90;

	private final String[] text = new String[10];
	private int selected;
	private int pressed = -1;
	private int next;

	public Menu() {
		for (int i = 0; i < text.length; i++) text[i] = MainMidlet.readText(i);
		// The level offered is the one that progress has reached
		MainMidlet.currentLevel = Math.min(MainMidlet.progress, MainMidlet.unlockedLevel);
	}

	public int update() {
		// 0 until an item or help is taken, then the type of the next scene.
		return next;
	}

	public void draw(Graphics g) {
		int border = MainMidlet.gameCanvas.hudSheet.frameWidth;
		g.setColor(0x000000);
		g.fillRect(border, 0, 360 - 2 * border, 480);
		for (int i = 0; i < 3; i++) {
			// The selected item is drawn in the variant font
			if (i == selected) MainMidlet.activeFont = MainMidlet.altFont;
			// Play carries the level that LEFT and RIGHT choose.
			String item = i == 0 ? text[1] + " " + MainMidlet.currentLevel : text[1 + i];
			MainMidlet.drawText(g, item, 10000, TOP + i * Scene.lineHeight);
			// Reset after each item so only the selected one uses the variant font.
			MainMidlet.activeFont = MainMidlet.defaultFont;
		}
		if (MainMidlet.paused) MainMidlet.drawText(g, text[9], 10000, 180);
		int y = 240 - Scene.lineHeight;
		MainMidlet.drawHighlightedText(g, text[4], 6, y);
		// Right-aligned: drawText with a null Graphics only measures, so the label ends at 174.
		MainMidlet.drawSelectedText(g, text[3], 174 - MainMidlet.drawText(null, text[3], 0, 0), y);
	}

	// The item row under a scene y, or -1
	private int itemAt(int y) {
		int i = (y - TOP) / Scene.lineHeight;
		// Division truncates toward zero, so a y just above TOP would give row 0 without the y >=
		// TOP test.
		return y >= TOP && i < 3 ? i : -1;
	}

	private void take(int item) {
		// Item 0 opens the level, item 1 opens help, and any other item exits.
		if (item == 0) next = 3;
		else if (item == 1) next = 2;
		else MainMidlet.Exit();
	}

	public void pointerPressed(int x, int y, boolean inSoftZone) {
		// A press in the soft zone or while paused selects nothing.
		pressed = inSoftZone || MainMidlet.paused ? -1 : itemAt(y);
		if (pressed >= 0) selected = pressed;
	}

	// True when the release lands on the item that was pressed, which is then taken
	public boolean pointerReleased(int x, int y, boolean inSoftZone) {
		boolean taken = !inSoftZone && pressed >= 0 && itemAt(y) == pressed;
		// Cleared on every release, so a later release cannot take a stale press.
		pressed = -1;
		if (taken) take(selected);
		return taken;
	}

	public void keyDown(int keyCode, int gameAction) {
		if (MainMidlet.paused) {
			// While paused, only action A does anything, and it only resumes.
			if (keyCode == GameCanvas.actionKeyA) MainMidlet.paused = false;
		} else if (keyCode == GameCanvas.actionKeyA || gameAction == Canvas.FIRE) {
			take(selected);
		} else if (keyCode == GameCanvas.actionKeyB) {
			MainMidlet.Exit();
		} else if (keyCode == GameCanvas.helpKey) {
			next = 2;
		} else if (gameAction == Canvas.UP) {
			// Adding 2 modulo 3 moves up with wrap-around: 0 goes to 2.
			selected = (selected + 2) % 3;
		} else if (gameAction == Canvas.DOWN) {
			selected = (selected + 1) % 3;
		} else if (gameAction == Canvas.LEFT && MainMidlet.currentLevel > 1) {
			MainMidlet.currentLevel--;
		} else if (gameAction == Canvas.RIGHT && MainMidlet.currentLevel < MainMidlet.unlockedLevel) {
			MainMidlet.currentLevel++;
		}
	}

	public void keyUp(int keyCode, int gameAction) {
	}
}
