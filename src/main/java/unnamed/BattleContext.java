package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game object: the shipped data, the party and gold, the screens, and the event lines that
 * lead from one screen to the next.
 */
public final class BattleContext {
	/** A map actor's place, read by the evaluator's x[n] and y[n]. */
	public static final class Slot {
		public int x;
		public int y;
	}

	/** The actors of the field map. This program has no field map, so none is placed. */
	public static final class SlotList {
		private Slot[] slots = {};

		public final Slot get(int index) {
			return this.slots[index];
		}
	}

	public static final class GameMap {
		public String tilesetName = "tile";
	}

	public GameCanvas canvas;
	public MessageBox messageBox;
	public ExpressionEvaluator evaluator;
	public Vector party = new Vector();
	public int gold;
	public int choice;
	public int battleResult;
	/** Rolled each update, 0..99. */
	public int random;
	public int verify;
	public boolean paid;
	public int last;
	public SlotList slots = new SlotList();
	public int screenDepth;
	public int battleType;
	public int gameMode;
	public int modalCount;
	public int busyCount;
	public GameMap currentMap = new GameMap();
	private SettingsScreen title;
	private ShopScreen shop;
	private BattleScreen battle;
	/** The title, the shop, or null while an event runs. */
	private BaseScreen screen;
	private BaseScreen top;
	private Object[] event;
	private int eventId = -1;
	private int line;
	private ObjectList deferred = new ObjectList(10);
	private byte[] startState;

	public BattleContext(GameCanvas canvas) {
		this.canvas = canvas;
		DataManager.loadUnitTypes(open("/unit.bin"));
		DataManager.loadItems(open("/item.bin"));
		DataManager.loadFlags(open("/flag.bin"));
		DataManager.loadEffects(open("/effectdata.bin"));
		DataManager.loadSprite("/other/menub1.png", "menub1");
		DataManager.loadSprite("/other/menub2.png", "menub2", 2);
		DataManager.loadSprite("/other/border.png", "border", 8, 8);
		DataManager.loadSprite("/other/itemicon.png", "itemicon", 16, 16);
		DataManager.loadSprite("/other/ascii.png", "ascii", 8, 16);
		DataManager.loadSprite("/other/flag.png", "flag");
		String[] digits = { "addhp", "subhp", "addmp", "submp", "fightnums", "goodsnum" };
		for (int i = 0; i < digits.length; i++) {
			DataManager.loadSprite("/other/" + digits[i] + ".png", digits[i], 6, 8);
		}
		DataManager.loadSprite("/other/barback.png", "barback");
		DataManager.loadSprite("/other/cursor.png", "cursor", 2);
		DataManager.loadSprite("/other/cursor1.png", "cursor1", 2);
		DataManager.loadSprite("/other/menufont.png", "menufont", 8);
		DataManager.loadSprite("/other/" + this.currentMap.tilesetName + ".png", this.currentMap.tilesetName, 16, 16);
		this.messageBox = new MessageBox(this);
		this.evaluator = new ExpressionEvaluator(this);
		this.title = new SettingsScreen(this);
		this.shop = new ShopScreen(this);
		this.battle = new BattleScreen(this);
		this.startState = saveState(true);
		this.screen = this.title;
	}

	private DataInputStream open(String file) {
		return new DataInputStream(getClass().getResourceAsStream(file));
	}

	/**
	 * The battle is on top while screenDepth is above 0. A screen gets focus when it comes on top
	 * and loses it when it leaves. With nothing on top and no open message, the next event line
	 * runs, deferred commands first.
	 */
	public final void update() {
		this.random = Text.random(100);
		BaseScreen next = this.screenDepth > 0 ? this.battle : this.screen;
		if (next != this.top) {
			if (this.top != null) {
				this.top.setKeyState(false, 0);
			}
			this.top = next;
			if (next != null) {
				next.setKeyState(true, 0);
			}
		}
		this.messageBox.update();
		if (this.top != null) {
			this.top.update();
		} else if (this.messageBox.isClosed()) {
			if (this.deferred.size > 0) {
				runScript((String[])this.deferred.poll(), false);
			} else if (this.event != null && this.line < this.event.length) {
				runScript((String[])this.event[this.line++], false);
			}
		}
	}

	public final void paint(Graphics g) {
		if (this.top != null) {
			this.top.paint(g);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
		}
		this.messageBox.paint(g);
	}

	/**
	 * Runs the lines of a flag's event from line, when triggering the flag gives them.
	 */
	public final void goTo(int id, int line) {
		Object[] lines = DataManager.triggerFlag(id);
		if (lines != null) {
			this.screen = null;
			this.event = lines;
			this.eventId = id;
			this.line = line;
		}
	}

	/**
	 * Deferred commands wait until the battle has closed and no message is open.
	 */
	public final void runScript(String[] words, boolean deferred) {
		if (deferred) {
			this.deferred.add(words);
			return;
		}
		String command = words[0];
		if (command.equals("trigger")) {
			goTo(Integer.parseInt(words[1]), 0);
		} else if (command.equals("stage")) {
			goTo(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
		} else if (command.equals("say")) {
			showDialog(-1, 0, words[1], words.length > 2 ? words[2] : null, false);
		} else if (command.equals("if")) {
			if (!this.evaluator.evaluate(words[1])) {
				this.line++;
			}
		} else if (command.equals("join")) {
			this.party.addElement(new Fighter(Integer.parseInt(words[1]), false));
		} else if (command.equals("shop")) {
			this.shop.buying = words.length > 1;
			this.shop.itemIds = new int[words.length - 1];
			for (int i = 1; i < words.length; i++) {
				this.shop.itemIds[i - 1] = Integer.parseInt(words[i]);
			}
			this.screen = this.shop;
		} else if (command.equals("battle")) {
			this.battle.mapId = words[1];
			this.battleType = Integer.parseInt(words[2]);
			this.gameMode = Integer.parseInt(words[3]);
			for (int i = 0; i < this.party.size(); i++) {
				this.battle.addFighter((Fighter)this.party.elementAt(i));
			}
			for (int i = 4; i < words.length; i++) {
				this.battle.addFighter(new Fighter(Integer.parseInt(words[i]), true));
			}
			this.battle.setKeyState(true, 0);
		} else if (command.equals("intro")) {
			this.battle.dialogQueue.add(words[1]);
		} else if (command.equals("outro")) {
			this.battle.messageQueue.add(words[1]);
		} else if (command.equals("save")) {
			byte[] data = saveState(false);
			Text.saveRecord("record" + words[1], data, data.length);
		} else if (command.equals("title")) {
			loadState(this.startState, true);
			this.screen = this.title;
		}
	}

	/**
	 * The event and its next line, gold, the party, the flags (none with clear, as in the state a
	 * new game begins from) and the owned items.
	 */
	private byte[] saveState(boolean clear) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(this.eventId);
			out.writeInt(this.line);
			out.writeInt(this.gold);
			out.writeInt(this.party.size());
			for (int i = 0; i < this.party.size(); i++) {
				Fighter fighter = (Fighter)this.party.elementAt(i);
				out.writeInt(fighter.index);
				fighter.save(out);
			}
			DataManager.saveFlags(out, clear);
			DataManager.saveOwnedItems(out);
			return bytes.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException();
		}
	}

	/**
	 * Restores what saveState wrote and resumes its event, if it had one. With clear, the flags
	 * stay as they are. Items start from the shipped data, so an item not owned has its count.
	 */
	private void loadState(byte[] data, boolean clear) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int id = in.readInt();
			int line = in.readInt();
			this.gold = in.readInt();
			this.party.removeAllElements();
			for (int i = in.readInt(); i > 0; i--) {
				Fighter fighter = new Fighter(in.readInt(), false);
				fighter.load(in);
				this.party.addElement(fighter);
			}
			DataManager.restoreFlags(in, clear);
			DataManager.loadItems(open("/item.bin"));
			DataManager.restoreOwnedItems(in, false);
			this.event = null;
			this.eventId = -1;
			if (id >= 0) {
				goTo(id, line);
			}
		} catch (Exception e) {
			throw new RuntimeException();
		}
	}

	/**
	 * Loads save record slot and returns the line the title shows, or null for an empty slot.
	 */
	public final String loadGame(int slot, String text) {
		byte[] data = Text.loadRecord("record" + slot);
		if (data == null) {
			return null;
		}
		loadState(data, false);
		return "\u8BFB\u53D6\u6210\u529F";
	}

	/**
	 * speaker is a unit type whose name titles the message, or -1 for none.
	 */
	public final void showDialog(int speaker, int icon, String text, String choices, boolean centered) {
		this.messageBox.show(speaker < 0 ? null : DataManager.getUnitType(speaker).name, icon, text, choices, centered);
	}

	public final boolean isUnlocked(int id) {
		return DataManager.isFlagSet(id);
	}

	/**
	 * Leaves the game: the loop ends, destroys the MIDlet and saves the config.
	 */
	public final void exitGame() {
		this.canvas.stop();
	}

	/**
	 * Puts id in the first empty skill slot of the party member with that index, or clears it.
	 */
	public final void learnSkill(int index, boolean add, int id) {
		for (int i = 0; i < this.party.size(); i++) {
			Fighter fighter = (Fighter)this.party.elementAt(i);
			for (int j = 0; fighter.index == index && j < fighter.skillIds.length; j++) {
				if (fighter.skillIds[j] == (add ? 0 : id)) {
					fighter.skillIds[j] = (short)(add ? id : 0);
					return;
				}
			}
		}
	}
}
