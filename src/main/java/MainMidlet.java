/*
 * Holds application-wide state and helpers as statics: lifecycle handling, bitmap-font text
 * drawing and wrapping, text and binary resource loading, and progress kept in the record store.
 * Init, called from the constructor, loads the fonts and builds charTable, which drawText and
 * every width measurement rely on. Start creates the single GameCanvas on first call, loads
 * progress and starts its loop; later calls only pause. Scenes use the parallel resource arrays as
 * an image cache that setScene empties through clearResources.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Application Midlet
public final class MainMidlet extends MIDlet
{
    /**
     * Maps a character's byte value to its frame index in the font sheet; if text entry 19 is
     * "AB", 'A' maps to 0 and 'B' to 1.
     */
    public static byte[] charTable = new byte[128];

	/**
	 * Set by trimToWidth when it cut at a newline, so wrapLines also skips that newline character.
	 */
	public static boolean hasNewline = false;
    /**
     * Parallel to resourceNames and resources; one index describes one cached sheet.
     */
    public static int[] resourceFlags = new int[0];
    public static int totalScore = 0;
    public static ImageSheet[] resources = new ImageSheet[0];
    public static String textPath = null;

    public static GameCanvas gameCanvas;

    public static MIDlet sMain;
    public static String[] resourceNames = new String[0];

    public static int currentLevel = 1;

    public static ImageSheet activeFont;

	public static ImageSheet altFont;
	public static ImageSheet defaultFont;
    public static Random random = new Random();
    public static int displayHeightCache = 0;
    public static int displayWidthCache = 0;
    public static boolean firstStart = true;
    public static boolean paused = false;
	public static int unlockedLevel = 1;
    public static int progress = 1;

    public MainMidlet(){
        Init(this);
    }

	public static final String[] splitText(String text, int width) {
		Vector lines = wrapLines(new Vector(), text, width);
		String[] arr = new String[lines.size()];
		for (int i = 0; i < arr.length; i++) arr[i] = (String)lines.elementAt(i);
		return arr;
	}

	/**
	 * Each pass skips leading spaces, fits at most 30 characters to the width and advances past
	 * them. Example: "AB\nCD" gives "AB", skips the newline to position 3, then gives "CD". Empty
	 * text yields one empty line.
	 */
	public static final Vector wrapLines(Vector lines, String text, int width) {
        int pos = 0;
        while (true) {
            // skip leading spaces of the line
            while (text.length() > pos && text.charAt(pos) == ' ') pos++;

            // reduce the string and create a new line from it
            int endPos = Math.min(text.length(), pos + 30);
            hasNewline = false;
            String str = trimToWidth(text.substring(pos, endPos), width);
            int newlineWidth = hasNewline ? 1 : 0;
            pos += newlineWidth + str.length();
            lines.addElement(str.trim());

            // if the current line did not reach to the end, then add new lines
            if (pos >= text.length()) return lines;
        }
	}

    public static final void Exit(){
    	if(gameCanvas != null)
    		gameCanvas.stopThread();
    	gameCanvas = null;
        Display.getDisplay(sMain).setCurrent(gameCanvas);
        sMain.notifyDestroyed();
    }

    public static final void clearResources(){
    	resourceNames = new String[0];
    	resources = new ImageSheet[0];
    	resourceFlags = new int[0];
    	System.gc();
    }

    /**
     * Grows all three arrays to size + 1, copying the first size entries; size must not exceed
     * their current length.
     */
    public static final void ensureCapacity(int size){
        ImageSheet[] images = new ImageSheet[size + 1];
        String[] names = new String[size + 1];
        System.arraycopy(resourceNames, 0, names, 0, size);

        System.arraycopy(resources, 0, images, 0, size);

        int[] flags = new int[size + 1];
        System.arraycopy(resourceFlags, 0, flags, 0, size);

        resourceNames = names;
        resources = images;
        resourceFlags = flags;
    }

    /**
     * Linear search matching both flags and name; null when nothing is cached.
     */
    public static final ImageSheet getCachedImage(String name, int flags){
        for (int i = 0; i < resourceNames.length; i++)
            if (flags == resourceFlags[i] && name.compareTo(resourceNames[i]) == 0)
                return resources[i];
        return null;
    }

    public static final int getDisplayHeight() {
    	// Cached from the application property; a stored 0 makes every call read it again.
    	if (displayHeightCache == 0) 
    		displayHeightCache = readIntProperty("Device-Display-Height", 240);
        return displayHeightCache;
    }

    public static final int getDisplayWidth() {
    	if (displayWidthCache == 0) displayWidthCache = readIntProperty("Device-Display-Width", 180);
        return displayWidthCache;
    }


    public static final Image GetImage(String name, int size, int pointer){
        return new ImageSheet(size, name).createImage(pointer);
    }

    public static final void Init(MIDlet midlet){
    	MainMidlet.sMain = midlet;

        defaultFont = ImageSheet.loadFont("/k13.hex");
        activeFont = defaultFont;
        altFont = ImageSheet.loadFontVariant("/k13.hex", 512);

        // Byte value of each character indexes the table and its position is stored.
        String chars = readText(19);
        for (int i = 0; i < chars.length(); i++) {
            byte b = (byte)chars.charAt(i);
            charTable[b] = (byte)i;
        }
    }

    /**
     * Falls back to the default for a missing, empty or non-numeric property.
     */
    public static final int readIntProperty(String name, int defaultValue){
        try{
        	String value = sMain.getAppProperty(name);
            if (value != null) {
                if (value.length() > 0) return Integer.parseInt(value);
            }
            return defaultValue;
        } catch (Exception e){
            return defaultValue;
        }
    }

    /**
     * Expects three ints: progress, total score, unlocked level. A missing store gives an empty
     * record, so readInt throws and all three reset to defaults.
     */
    public static final void loadProgress() {
        try {
        	byte[] data = readRecord("rms_data");
        	DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
			progress = input.readInt();
            totalScore = input.readInt();
			unlockedLevel = input.readInt();
        } catch (Exception e) {
            progress = 1;
            totalScore = 0;
			unlockedLevel = 1;
        }
    }

    public static final void drawHighlightedText(Graphics g, String text, int x, int y) {
    	// The alternate font shows the pressed state; the zone is updated after drawing, so hit
    	// tests use the previous frame's rectangle.
    	if(gameCanvas.pointerDown && gameCanvas.pointerInZone1) activeFont = altFont;
    	int dy = y - 20;
    	int dw = drawText(g, text, x, y) + 20;
    	int dh = 1 + Scene.lineHeight + 20;
    	gameCanvas.setZone1(x, dy, dw, dh);
		activeFont = defaultFont;
    }

    public static final void drawSelectedText(Graphics g, String text, int x, int y) {
    	if(gameCanvas.pointerDown && gameCanvas.pointerInZone2) activeFont = altFont;
    	int dx = x - 20;
    	int dy = y - 20;
    	int dw = drawText(g, text, x, y) + 20;
    	int dh = 1 + Scene.lineHeight + 20;
    	gameCanvas.setZone2(dx, dy, dw, dh);
		activeFont = defaultFont;
	}

    /**
     * Returns the pen advance in pixels; with a null Graphics it only measures. An x of 10000
     * centres the text: on a 180-wide display a 60-pixel string starts at (180 - 60) >> 1 = 60.
     * Spaces advance 6 pixels.
     */
    public static final int drawText(Graphics g, String text, int x, int y) {
        byte[] b = text.getBytes();
        int startX = x;
        int drawX = x;

        if (x == 10000) {
            drawX = MainMidlet.getDisplayWidth() - drawText(null, text, 0, 0) >> 1;
            startX = drawX;
        }

        for (int i = 0; i < b.length; i++) {
            if (b[i] != ' ') {
            	int charIndex = charTable[b[i]];
                if (g != null) activeFont.drawFrame(g, charIndex, drawX, y);
                drawX += activeFont.charWidths[charIndex] + activeFont.charSpacing(charIndex);
            } else {
            	drawX += 6;
            }
        }

        return drawX - startX;
    }

    public static final void SetPaused() {
    	MainMidlet.paused = true;
    	// Overlay frames for three more paints.
    	if (gameCanvas != null) gameCanvas.transitionTimer = 3;
	}
	
    /**
     * Later calls come from startApp after a pause and only mark the pause.
     */
    public static final void Start() {
        if (firstStart) {
            firstStart = false;
            MainMidlet.gameCanvas = new GameCanvas(1);
            loadProgress();
            gameCanvas.startThread();
            Display.getDisplay(sMain).setCurrent(gameCanvas);
        } else { SetPaused();}
    }

	/**
	 * Palette files start with a colour count, tripled for RGB bytes, where 0 means 256 colours
	 * (768 bytes); other files start with a little-endian 16-bit length. Any failure returns null.
	 */
	public static final byte[] readResourceBytes(String fileName, boolean isPalette) {
		InputStream is = null;
		try{
			is = openResource(fileName);
			int size = 0;
			if (isPalette) {
				size = 3 * is.read();
				if (size == 0) size = 768;
			} else {
				size = is.read() & 0xFF;
				size |= is.read() << 8;
			}
			byte[] data = new byte[size];
			ImageSheet.readFully(is, data);
			return data;
		} catch (Exception ex) {
			return null;
		} finally {
			try { is.close(); } catch (Exception ex) { }
		}
	}
    
	public static final byte[] loadPalette(String fileName) {
    	return readResourceBytes(fileName, true);
	}

    public static final void saveProgress() {
        // Clamp the unlocked level and store the progress record
        byte[] data;
        // Example: progress 4 and unlocked 2 give 4, then capped at backKey + 1.
        unlockedLevel = Math.max(unlockedLevel, progress);
        unlockedLevel = Math.min(unlockedLevel, GameCanvas.backKey + 1);

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(os);

            output.writeInt(progress);
            output.writeInt(totalScore);
            output.writeInt(unlockedLevel);

            data = os.toByteArray();
            writeRecord("rms_data", data);
        } catch (Exception e) { }
    }

    public static final void writeRecord(String rmsName, byte[] data){
    	try{
    		// Deleting first leaves the new store with only this record, which readRecord takes as
    		// the first entry.
    		RecordStore.deleteRecordStore(rmsName);
    	} catch (Exception e) { }
        RecordStore store = null;
        try
        {
        	store = RecordStore.openRecordStore(rmsName, true);
			store.addRecord(data, 0, data.length);
		} catch (Exception e) { }
		// Closed even when adding fails, or the next delete would find the store open
		try { store.closeRecordStore(); } catch (Exception e) { }
    }

    public static final int randomInt(int bound) {
    	// For positive bounds the result is in 0 to bound - 1.
    	return bound == 0 ? 0 : Math.abs(random.nextInt())%bound;
    }

    public static final byte[] loadDataFile(){
        try
        {
            InputStream is = openResource("/k45.hex");

            // The first byte gives the table length, at most 255.
            byte[] data = new byte[is.read()];
            ImageSheet.readFully(is, data);
            is.close();
            return data;
        }
        catch(Exception ex){}
        return null;
    }

	/**
	 * Entries are separated by ';'; each ';' counts index down, and the search stops after the
	 * wanted entry. Example: "ab;cd;ef" with index 1 gives "cd". Carriage returns are dropped, an
	 * index past the last entry gives "", and a missing resource gives null.
	 */
	public static final String readTextEntry(int index, String path) {
		try {
			InputStream is = openResource(path);
			String text = "";
			int b = is.read();
			while (b >= 0) {
				if (b != ';') {
					if (index == 0) if (b != '\r') text += (char)b; 
				} else { index--; if (index < 0) break; }
				b = is.read();
			}
			is.close();
			System.gc();
			return text;
		} catch (Exception ex) { }
		return null;
	}

	public static final String readText(int itemIndex) {
        return readTextEntry(itemIndex, textPath == null ? "/k44.hex" : textPath);
    }

    public static final InputStream openResource(String fileName){
    	return sMain.getClass().getResourceAsStream(fileName);
    }


    /**
     * Cuts at the first newline, then while the text is too wide, drops characters until it ends
     * in a space. It stops at one character or when no space remains past the start. Cutting for
     * width clears hasNewline, since the line then ends before the newline.
     */
    public static final String trimToWidth(String text, int maxWidth) {
        int idx = text.indexOf("\n");
        if (idx >= 0) {
        	hasNewline = true;
        	text = text.substring(0, idx);
        }
        
        while (drawText(null, text, 0, 0) > maxWidth && text.length() > 1) {
            // cut back to a space where possible
            do {
    		    hasNewline = false;
    		    text = text.substring(0, text.length() - 1);
            } while (!text.endsWith(" ") && text.length() > 1 && text.indexOf(" ") > 0);
        }
        return text;
    }

    protected final void startApp(){
    	Start();
    }
    
    protected final void destroyApp(boolean unconditional){
    	Exit();
    }

	protected final void pauseApp(){
    	SetPaused();
    }

	/**
	 * Returns the first enumerated record, or an empty array if the store is missing or
	 * unreadable.
	 */
	public static final byte[] readRecord(String rmsName){
		byte[] record = new byte[0];
		try {
			RecordStore store = RecordStore.openRecordStore(rmsName, false);
			RecordEnumeration iter = store.enumerateRecords(null, null, false);
			if (iter.hasNextElement()) record = store.getRecord(iter.nextRecordId());
			store.closeRecordStore();
		} catch (Exception e) { }
		return record;
	}
}
