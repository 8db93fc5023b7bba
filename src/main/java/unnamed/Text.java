package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Utilities: records, the shipped data formats, images, numbers and text drawing.
 */
public final class Text {
	public static Image loadedImages;
	public static int loadedFrames;
	public static DataInputStream dataStream;
	/** A 176x208 off-screen image for the battle backdrop. */
	public static Image[] bufferImages = { Image.createImage(176, 208) };
	public static Graphics[] bufferGraphics = { bufferImages[0].getGraphics() };
	private static Random generator = new Random();

	/**
	 * Record 1 of the store, or null when there is none.
	 */
	public static byte[] loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveRecord(String name, byte[] data, int length) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, length);
			} else {
				store.setRecord(1, data, 0, length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A short length, then that many UTF-16 chars.
	 */
	public static String readString(DataInputStream in) throws IOException {
		char[] chars = new char[in.readShort()];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = in.readChar();
		}
		return new String(chars);
	}

	/**
	 * A short length, -1 for null, then the values.
	 */
	public static short[] readShortArray(DataInputStream in) throws IOException {
		int length = in.readShort();
		if (length < 0) {
			return null;
		}
		short[] values = new short[length];
		for (int i = 0; i < length; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	public static int[] readIntArray(DataInputStream in) throws IOException {
		int length = in.readShort();
		if (length < 0) {
			return null;
		}
		int[] values = new int[length];
		for (int i = 0; i < length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	public static void writeShortArray(DataOutputStream out, short[] values) throws IOException {
		out.writeShort(values == null ? -1 : values.length);
		for (int i = 0; values != null && i < values.length; i++) {
			out.writeShort(values[i]);
		}
	}

	public static void writeIntArray(DataOutputStream out, int[] values) throws IOException {
		out.writeShort(values == null ? -1 : values.length);
		for (int i = 0; values != null && i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	/**
	 * The lines of an event: a short count of lines, each a short count of words.
	 */
	public static Object[] readObjects(DataInputStream in) throws IOException {
		Object[] lines = new Object[in.readShort()];
		for (int i = 0; i < lines.length; i++) {
			String[] words = new String[in.readShort()];
			for (int j = 0; j < words.length; j++) {
				words[j] = readString(in);
			}
			lines[i] = words;
		}
		return lines;
	}

	/**
	 * Positions dataStream at record n of an indexed file: a short count, an int length per record,
	 * then the records.
	 */
	public static void openData(String file, int n) {
		try {
			dataStream = new DataInputStream(Text.class.getResourceAsStream(file));
			int count = dataStream.readShort();
			int skip = 0;
			for (int i = 0; i < count; i++) {
				int length = dataStream.readInt();
				if (i < n) {
					skip += length;
				}
			}
			dataStream.skip(skip);
		} catch (IOException e) {
			throw new RuntimeException();
		}
	}

	public static void closeData() {
		try {
			dataStream.close();
		} catch (IOException ignored) {}
		dataStream = null;
	}

	public static String resourceName(String key) {
		return key + ".png";
	}

	/**
	 * A .png file is its own image. Any other file is a pack: an int count, then per image its
	 * name, a byte frame count, an int length and the PNG bytes.
	 */
	public static void loadResource(String file, String name) {
		try {
			if (file.endsWith(".png")) {
				loadedImages = Image.createImage(file);
				loadedFrames = 1;
				return;
			}
			DataInputStream in = new DataInputStream(Text.class.getResourceAsStream(file));
			try {
				for (int i = in.readInt(); i > 0; i--) {
					String entry = readString(in);
					int frames = in.readByte();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					if (entry.equals(name)) {
						loadedImages = Image.createImage(data, 0, data.length);
						loadedFrames = frames;
						return;
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(file + " " + name);
		}
		throw new RuntimeException(file + " " + name);
	}

	public static void releaseResource() {
		loadedImages = null;
	}

	/**
	 * In [0, n).
	 */
	public static int random(int n) {
		return generator.nextInt(n);
	}

	/**
	 * Into [0, max].
	 */
	public static int clamp(int value, int max) {
		return value < 0 ? 0 : value > max ? max : value;
	}

	public static int parseInt(String s, int start, int end) {
		return Integer.parseInt(s.substring(start, end));
	}

	public static void delay(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ignored) {}
	}

	/**
	 * A Choice per label, opening targets[i], or nothing when targets is null.
	 */
	public static void fillMenu(Vector menu, String[] labels, Object unused, int[] targets) {
		for (int i = 0; i < labels.length; i++) {
			menu.addElement(new Choice(labels[i], targets == null ? -1 : targets[i]));
		}
	}

	public static int textWidth(String s) {
		return Fonts.normal.stringWidth(s);
	}

	/**
	 * Wraps s at width (one line when width is 0 or less) and draws lines firstLine onwards, at
	 * most lines of them (no limit when 0 or less), 19 px apart. Text between '(' and ')' takes
	 * the highlight colour. Returns the number of wrapped lines.
	 */
	public static int drawText(String s, int width, int firstLine, int lines, Graphics g, int x, int y) {
		int color = g.getColor();
		int line = 0;
		int penX = 0;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '(') {
				g.setColor(0xfff082);
				continue;
			}
			if (ch == ')') {
				g.setColor(color);
				continue;
			}
			int charWidth = Fonts.normal.charWidth(ch);
			if (width > 0 && penX + charWidth > width) {
				line++;
				penX = 0;
			}
			if (line >= firstLine && (lines <= 0 || line < firstLine + lines)) {
				g.drawChar(ch, x + penX, y + (line - firstLine) * 19, 0);
			}
			penX += charWidth;
		}
		g.setColor(color);
		return line + 1;
	}

	/**
	 * Digits from frames 0-9 of the sprite. anchor 0 puts x on the left, 1 in the middle, 2 on
	 * the right.
	 */
	public static void drawNumber(int value, int anchor, Sprite digits, Graphics g, int x, int y) {
		String s = String.valueOf(Math.abs(value));
		int width = s.length() * digits.getWidth();
		x -= anchor * width / 2;
		for (int i = 0; i < s.length(); i++) {
			digits.drawFrame(g, s.charAt(i) - '0', x + i * digits.getWidth(), y);
		}
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * In the font; signed puts '+' before a positive value.
	 */
	public static void drawNumber(int value, boolean signed, int anchor, Graphics g, int x, int y) {
		String s = (signed && value > 0 ? "+" : "") + value;
		g.drawString(s, x - anchor * textWidth(s) / 2, y, 0);
	}

	/**
	 * HP (stats 3 of 2) or MP (5 of 4) as a filled part of w.
	 */
	public static void drawBar(Fighter fighter, boolean hp, Graphics g, int x, int y, int w, int h) {
		fillBar(fighter, hp, hp ? 0xe04020 : 0x3070f0, g, x, y, w, h);
	}

	public static void drawWarningBar(Fighter fighter, Graphics g, int x, int y, int w, int h) {
		fillBar(fighter, true, 0xffe020, g, x, y, w, h);
	}

	private static void fillBar(Fighter fighter, boolean hp, int color, Graphics g, int x, int y, int w, int h) {
		int max = fighter.getStat(hp ? 2 : 4, 3);
		g.setColor(color);
		g.fillRect(x, y, max > 0 ? w * fighter.getStat(hp ? 3 : 5, 0) / max : 0, h);
	}

	/**
	 * The current HP or MP in the digit sprite, ending at x when rightAligned.
	 */
	public static void drawBarValue(Fighter fighter, boolean hp, boolean rightAligned, Graphics g, Sprite digits, int x, int y) {
		drawNumber(fighter.getStat(hp ? 3 : 5, 0), rightAligned ? 2 : 0, digits, g, x, y);
	}
}
