/*
 * The medium plain system font that Text measures and draws with.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Fonts {
	public static Font normal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
}
