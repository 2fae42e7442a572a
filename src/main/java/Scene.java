import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the game's own scenes, whose play is not part of this project: a title (1), the
 * help text (2) and a level (3) that only shows its number and is completed by action A.
 */
public final class Scene
{
	// Text line height in scene units
	public static int lineHeight = MainMidlet.defaultFont.frameHeight * 2;

	public int ticks;
	private final int type;
	private final String[] lines;
	private final String[] text = new String[10];
	private int next;

	public Scene(int type) {
		this.type = type;
		for (int i = 0; i < text.length; i++) text[i] = MainMidlet.readText(i);
		// Help text is wrapped to 164 scene units.
		if (type == 2) lines = MainMidlet.splitText(text[6], 164);
		else if (type == 3) lines = new String[] { text[7] + " " + MainMidlet.currentLevel };
		else lines = new String[] { text[0] };
	}

	// While paused the scene stands still: ticks are held and nothing moves on
	public int update() {
		if (MainMidlet.paused) {
			ticks--;
			return 0;
		}
		// The title gives way to the menu after more than 120 ticks.
		if (type == 1 && ticks > 120) next = 5;
		return next;
	}

	public void draw(Graphics g) {
		int border = MainMidlet.gameCanvas.hudSheet.frameWidth;
		g.setColor(0x000000);
		g.fillRect(border, 0, 360 - 2 * border, 480);
		for (int i = 0; i < lines.length; i++)
			MainMidlet.drawText(g, lines[i], type == 2 ? 8 : 10000, (type == 2 ? 10 : 100) + i * lineHeight);
		if (MainMidlet.paused) MainMidlet.drawText(g, text[9], 10000, 180);
		int y = 240 - lineHeight;
		MainMidlet.drawHighlightedText(g, text[type == 3 ? 8 : 4], 6, y);
		// The title has no right-hand label, and B does nothing there.
		if (type != 1)
			MainMidlet.drawSelectedText(g, text[5], 174 - MainMidlet.drawText(null, text[5], 0, 0), y);
	}

	public void keyDown(int keyCode, int gameAction) {
		if (MainMidlet.paused) {
			if (keyCode == GameCanvas.actionKeyA) MainMidlet.paused = false;
		} else if (keyCode == GameCanvas.actionKeyA) {
			if (type == 3) {
				// The next level is saved as progress. The menu then offers min(progress,
				// unlockedLevel).
				MainMidlet.progress = MainMidlet.currentLevel + 1;
				MainMidlet.saveProgress();
			}
			next = 5;
		} else if (keyCode == GameCanvas.actionKeyB && type != 1) {
			next = 5;
		}
	}

	public void keyUp(int keyCode, int gameAction) {
	}
}
