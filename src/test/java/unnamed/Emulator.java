package unnamed;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import engine.GameMIDlet;

/**
 * Starts the MIDlet once in MicroEmulator's headless phone, hides its canvas so that its loop
 * idles, and drives fresh game objects frame by frame on the test thread.
 */
final class Emulator {
	static GameMIDlet midlet;
	static GameCanvas canvas;
	private static Graphics screen;
	private static int[] titleTargets;

	static synchronized void start() throws Exception {
		if (midlet != null) {
			return;
		}
		// Each title screen turns the first target 1 into -1, so each game object gets a new copy.
		titleTargets = (int[])Globals.stageFlags.clone();
		Headless.main(new String[] { "--usesystemclassloader", "engine.GameMIDlet", "--propertiesjad", System.getProperty("jad", "game.jad") });
		Field instance = GameMIDlet.class.getDeclaredField("instance");
		instance.setAccessible(true);
		GameMIDlet started = null;
		for (int i = 0; i < 100 && (started == null || Display.getDisplay(started).getCurrent() == null); i++) {
			Thread.sleep(100);
			started = (GameMIDlet)instance.get(null);
		}
		((GameCanvas)Display.getDisplay(started).getCurrent()).hideNotify();
		Thread.sleep(500);
		midlet = started;
		canvas = new GameCanvas(midlet);
		screen = Image.createImage(176, 208).getGraphics();
	}

	/** A new game object on freshly loaded data, with no save records and the prompt answered. */
	static BattleContext newGame() throws Exception {
		start();
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++) {
			RecordStore.deleteRecordStore(stores[i]);
		}
		SettingsScreen.gameStarted = true;
		Verifier.paid = false;
		Input.clear();
		Field generator = Text.class.getDeclaredField("generator");
		generator.setAccessible(true);
		generator.set(null, new Random(7));
		return restart();
	}

	/** A new game object, as the canvas makes one, on the same records. */
	static BattleContext restart() {
		Globals.stageFlags = (int[])titleTargets.clone();
		DataManager.clearAll();
		BattleContext game = new BattleContext(canvas);
		frames(game, 2);
		return game;
	}

	static void frames(BattleContext game, int n) {
		for (int i = 0; i < n; i++) {
			game.update();
			screen.setClip(0, 0, 176, 208);
			game.paint(screen);
		}
	}

	/** Holds a key for one frame, then lets it go for one. */
	static void press(BattleContext game, int keyCode) {
		Input.setState(true, keyCode);
		frames(game, 1);
		Input.setState(false, keyCode);
		frames(game, 1);
	}

	static void press(BattleContext game, int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			press(game, keyCode);
		}
	}

	/** Confirms each open message until none is left, within a frame budget. */
	static void closeMessages(BattleContext game) {
		for (int i = 0; i < 200 && !game.messageBox.isClosed(); i++) {
			frames(game, 3);
			press(game, CONFIRM);
		}
	}

	/** Runs frames until a message is open and typed out. */
	static void awaitMessage(BattleContext game) {
		for (int i = 0; i < 300 && game.messageBox.isClosed(); i++) {
			frames(game, 1);
		}
		frames(game, 30);
	}

	/** Picks choice index of the message that comes next. */
	static void choose(BattleContext game, int index) {
		awaitMessage(game);
		press(game, RIGHT, index);
		press(game, CONFIRM);
	}

	/** Skips the prologue (the title's code 4): three members join and the hub asks. */
	static void hub(BattleContext game) {
		game.runScript(new String[] { "stage", "0", "7" }, false);
		awaitMessage(game);
	}

	static BattleScreen battle(BattleContext game) throws Exception {
		return (BattleScreen)field(game, "battle");
	}

	/**
	 * Runs the battle until a party member waits for a command, confirming log lines and messages
	 * on the way. False when the battle closed first.
	 */
	static boolean awaitCommand(BattleContext game) throws Exception {
		BattleScreen battle = battle(game);
		for (int i = 0; i < 3000; i++) {
			if (game.screenDepth == 0) {
				return false;
			}
			if (!game.messageBox.isClosed() || ((ObjectList)field(battle, "messageLog")).size > 0) {
				frames(game, 30);
				press(game, CONFIRM);
			} else if (field(battle, "activeUnit") != null && ((Integer)field(battle, "turnPhase")).intValue() == 0 && ((Integer)field(battle, "bannerTimer")).intValue() == 0) {
				return true;
			} else {
				frames(game, 1);
			}
		}
		throw new AssertionError("the battle hangs");
	}

	static Fighter unit(BattleContext game, int index) throws Exception {
		return (Fighter)((ObjectList)field(battle(game), "units")).get(index);
	}

	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int CONFIRM = -5;
	static final int BACK = -7;
}
