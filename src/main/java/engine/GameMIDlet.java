/*
 * The first startApp builds one GameCanvas, makes it current and runs it on a new thread. Later
 * startApp calls and pauseApp only switch its pause, and destroyApp stops it. getProperty reads
 * application properties through the instance the constructor stored.
 */
package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The start: one GameCanvas, shown on the display and run on its own thread.
 */
public final class GameMIDlet extends MIDlet {
	private static GameMIDlet instance;
	private GameCanvas canvas;

	public GameMIDlet() {
		instance = this;
	}

	public final void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		} else {
			canvas.setPaused(false);
		}
	}

	public final void pauseApp() {
		canvas.setPaused(true);
	}

	public final void destroyApp(boolean unconditional) {
		canvas.stop();
	}

	public static String getProperty(String key) {
		return instance.getAppProperty(key);
	}
}
