package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The keys held down, by game index: 0 up, 1 right, 2 down, 3 left, 4 confirm, 5 back, 6 the
 * battle's auto-attack, 8 its auto-flee and the description pager.
 */
public final class Input {
	private static boolean[] held = new boolean[9];

	public static void setState(boolean pressed, int keyCode) {
		int key;
		switch (keyCode) {
			case -1: case Canvas.KEY_NUM2: key = 0; break;
			case -4: case Canvas.KEY_NUM6: key = 1; break;
			case -2: case Canvas.KEY_NUM8: key = 2; break;
			case -3: case Canvas.KEY_NUM4: key = 3; break;
			case -5: case -6: case Canvas.KEY_NUM5: key = 4; break;
			case -7: key = 5; break;
			case Canvas.KEY_STAR: key = 6; break;
			case Canvas.KEY_POUND: key = 8; break;
			default: return;
		}
		held[key] = pressed;
	}

	public static boolean isPressed(int key) {
		return held[key];
	}

	public static void clear() {
		for (int i = 0; i < held.length; i++) {
			held[i] = false;
		}
	}
}
