import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A row of frames of one height, each with its own width, drawn scaled by size
public final class ImageSheet
{
	/**
	 * Shared with every ImageSheet loaded from the cache under the same name and flags.
	 */
	public Image image;
	public int frameWidth;
	public int frameHeight;
	/**
	 * Frame widths in unscaled pixels, one per frame, in sheet order.
	 */
	public int[] charWidths;
	/**
	 * Scale factor for the sheet's pixels and for drawFrame's x and y.
	 */
	private int size;

	public ImageSheet(int size, String name) {
		this(size, name, 0);
	}

	/**
	 * Reuses a sheet that MainMidlet's cache holds under name and flags, else loads it and appends
	 * it there. The resource holds a frame count, the frame height, one width per frame, then a
	 * PNG of the frames side by side; it is scaled by size, and flags other than 0 tint it. A
	 * missing resource leaves image null.
	 */
	private ImageSheet(int size, String name, int flags) {
		ImageSheet cached = MainMidlet.getCachedImage(name, flags);
		if (cached != null) {
			image = cached.image;
			frameWidth = cached.frameWidth;
			frameHeight = cached.frameHeight;
			charWidths = cached.charWidths;
			// The cached sheet keeps its own scale, even if the size asked for here differs.
			this.size = cached.size;
			return;
		}
		this.size = size;
		byte[] data = MainMidlet.readResourceBytes(name, false);
		if (data != null) {
			// Count and height are unsigned bytes, so each lies in 0..255.
			int count = data[0] & 0xFF;
			frameHeight = data[1] & 0xFF;
			charWidths = new int[count];
			for (int i = 0; i < count; i++) {
				charWidths[i] = data[2 + i] & 0xFF;
				// frameWidth ends as the widest frame, or 0 when count is 0.
				frameWidth = Math.max(frameWidth, charWidths[i]);
			}
			// The PNG starts right after the 2 + count header bytes.
			Image png = Image.createImage(data, 2 + count, data.length - 2 - count);
			int w = png.getWidth();
			int h = png.getHeight();
			int[] rgb = new int[w * h];
			png.getRGB(rgb, 0, w, 0, 0, w, h);
			int[] scaled = new int[w * h * size * size];
			// Clearing the low byte drops the blue channel and keeps alpha; 0xFFFFFFFF leaves
			// pixels unchanged.
			int tint = flags == 0 ? 0xFFFFFFFF : 0xFFFFFF00;
			for (int i = 0; i < scaled.length; i++)
				scaled[i] = rgb[i / (w * size) / size * w + i % (w * size) / size] & tint;
			image = Image.createRGBImage(scaled, w * size, h * size, true);
		}
		// Registered even when the resource is missing, so the cache gets one new entry per new
		// name and flags.
		int n = MainMidlet.resourceNames.length;
		MainMidlet.ensureCapacity(n);
		MainMidlet.resourceNames[n] = name;
		MainMidlet.resources[n] = this;
		MainMidlet.resourceFlags[n] = flags;
	}

	public static final ImageSheet loadFont(String name) {
		return new ImageSheet(2, name);
	}

	// The font cached under flags and tinted, for a pressed label
	public static final ImageSheet loadFontVariant(String name, int flags) {
		return new ImageSheet(2, name, flags);
	}

	/**
	 * read may return fewer bytes than asked, so loop until data is full. End of stream first
	 * throws EOFException.
	 */
	public static final void readFully(InputStream is, byte[] data) throws IOException {
		int n = 0;
		while (n < data.length) {
			int read = is.read(data, n, data.length - n);
			if (read < 0) throw new EOFException();
			n += read;
		}
	}

	// Left edge of a frame in the unscaled sheet
	private int frameX(int frame) {
		int x = 0;
		// Sums the widths of all earlier frames, so the cost grows with the frame index.
		for (int i = 0; i < frame; i++) x += charWidths[i];
		return x;
	}

	public final Image createImage(int frame) {
		return Image.createImage(image, frameX(frame) * size, 0, charWidths[frame] * size,
				frameHeight * size, Sprite.TRANS_NONE);
	}

	public final void drawFrame(Graphics g, int frame, int x, int y) {
		// x and y are unscaled. With size 2, a frame drawn at (3, 4) lands at pixel (6, 8).
		g.drawRegion(image, frameX(frame) * size, 0, charWidths[frame] * size, frameHeight * size,
				Sprite.TRANS_NONE, x * size, y * size, Graphics.TOP | Graphics.LEFT);
	}

	// The gap after a glyph
	public final int charSpacing(int frame) {
		// The same for every frame.
		return 1;
	}
}
