/*
 * Full-screen canvas that runs the game loop on its own thread: run creates the BattleContext on
 * the first visible frame, then updates and repaints it each frame, and sleeps in 100 ms steps
 * while hidden. Key events go to Input. paint draws the game shifted 16 px right between two black
 * side bars, or a black screen with a short text while paused or before the game exists. Sound
 * level and proxy flag are static settings kept in the "config" record, loaded in the constructor
 * and saved by stop.
 */
package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	private GameMIDlet midlet;
	private BattleContext game;
	public static boolean initialized;
	public static int soundLevel = 1;
	public static boolean useProxy = true;
	private boolean running;
	private boolean hidden;
	private boolean paused;
	private int paintCount;
	private int fps = 14;

	public GameCanvas(GameMIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		running = true;
		loadConfig();
		MusicPlayer.getInstance().setVolume(soundLevel * 30);
	}

	public final void keyPressed(int keyCode) {
		Input.setState(true, keyCode);
	}

	public final void keyReleased(int keyCode) {
		Input.setState(false, keyCode);
	}

	public final void hideNotify() {
		hidden = true;
		Input.clear();
		MusicPlayer.getInstance().stop();
	}

	public final void showNotify() {
		hidden = false;
		Input.clear();
	}

	public final void run() {
		try {
			while (running) {
				if (!hidden) {
					long startTime = System.currentTimeMillis();
					if (game == null) {
						game = new BattleContext(this);
					}
					game.update();
					repaint();
					serviceRepaints();
					long delay;
					// The frame budget is 1000/fps ms; with fps 14 that is 71 ms, so after a 40 ms
					// frame delay is 31 and the thread sleeps 24 ms. No sleep happens when 7 ms or
					// less remain.
					if ((delay = (1000 / fps - System.currentTimeMillis() + startTime)) - 7 > 0) {
						try {
							Thread.sleep(delay - 7);
						} catch (Exception ignored) {}
					}
				} else {
					try {
						Thread.sleep(100);
					} catch (Exception ignored) {}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached once stop clears running or an exception escapes the loop.
		midlet.notifyDestroyed();
		midlet.destroyApp(true);
	}

	public final void paint(Graphics graphics) {
		graphics.setFont(Fonts.normal);
		graphics.translate(16, 0);
		if (!paused && game != null) {
			game.paint(graphics);
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			graphics.setColor(0xffffff);
			graphics.drawString("\u8BFB\u53D6\u4E2D", 125, 186, 0);
		}
		graphics.translate(-16, 0);
		graphics.setClip(0, 0, 208, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 16, 208);
		graphics.fillRect(192, 0, 16, 208);
		// paintCount resets every fps*10 paints, about every ten seconds at the target rate,
		// forcing a garbage collection each time.
		if (++paintCount == fps * 10) {
			paintCount = 0;
			System.gc();
		}
	}

	public final void setPaused(boolean paused) {
		this.paused = paused;
		if (paused) {
			repaint();
			serviceRepaints();
		}
	}

	public final void releaseResources() {
		DataManager.clearAll();
		Icons.unloadAll();
		game = null;
		System.gc();
	}

	public final void stop() {
		running = false;
		saveConfig();
	}

	private static void saveConfig() {
		// The record holds two bytes: soundLevel, then the proxy flag as 1 or 0.
		byte[] data = { (byte)soundLevel, (byte)(useProxy ? 1 : 0) };
		Text.saveRecord("config", data, data.length);
	}

	private static void loadConfig() {
		byte[] data;
		if ((data = Text.loadRecord("config")) != null && data.length > 0) {
			soundLevel = data[0];
			useProxy = data[1] != 0;
		}
	}

	public final boolean openUrl(String url) {
		try {
			return midlet.platformRequest(url);
		} catch (Exception exception) {
			return false;
		}
	}

}
