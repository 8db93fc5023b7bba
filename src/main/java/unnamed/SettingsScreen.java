/*
 * Title screen. Until gameStarted is set, update and paint run only a two-item sound prompt whose
 * answer sets the music volume and starts the title music. After that a CommandMenu over five
 * lists drives the menu: list 0 maps the picked row through Globals.actionCodes to actions such as
 * running scripts, loading a save, presetting the volume or proxy list, or exiting; list 1 picks a
 * save slot; list 2 is a scrolling text page; lists 3 and 4 set soundLevel and useProxy. Input is
 * read only while the message box is closed, and paintRow draws lists 0 and 2 itself.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SettingsScreen extends BaseScreen {
	private Vector mainItems = new Vector();
	private Vector saveSlots = new Vector();
	private Vector itemList = new Vector();
	private Vector volumeOptions = new Vector();
	private Vector proxyOptions = new Vector();
	private Item noneItem = new Item(0, (byte)0, "\u65E0", "", (short)0, null, null);
	private CommandMenu menu = new CommandMenu(new Vector[]{ mainItems, saveSlots, itemList, volumeOptions, proxyOptions }, new short[][]{ { 70, 1, 0, 1, 1, -1, -1}, { 104, 3, 0, 1, 0, -1, -1}, {0, 1, 0, 0, 0, -1, -1}, { 48, 3, 0, 1, 1, -1, -1}, { 48, 2, 0, 1, 1, -1, -1} });
	private String text;
	private int scrollY;
	private int scrollDir;
	private int holdFrames;
	private int drawMode;
	public static boolean gameStarted;
	private int frameCount;
	private int countdown;
	private Vector soundItems = new Vector();
	private CommandMenu soundMenu = new CommandMenu(new Vector[]{ soundItems }, new short[][]{ {80, 2, 0, 1, 1, -1, -1} });

	public SettingsScreen(BattleContext game) {
		super(game);
		this.text = Globals.defaultTitle;
		// Only the first stage flag equal to 1 becomes -1; later entries equal to 1 keep their
		// value. This must run before fillMenu so the main list is built from the changed flags.
		for (int idx = 0; idx < Globals.stageFlags.length; idx++) {
			if (Globals.stageFlags[idx] == 1) {
				Globals.stageFlags[idx] = -1;
				break;
			}
		}
		Text.fillMenu(this.mainItems, Globals.mainMenu, null, Globals.stageFlags);
		Text.fillMenu(this.saveSlots, new String[]{ "\u5B58\u6863\u4E00", "\u5B58\u6863\u4E8C", "\u5B58\u6863\u4E09" }, null, null);
		this.noneItem.menuList = -1;
		this.itemList.addElement(this.noneItem);
		Text.fillMenu(this.volumeOptions, new String[]{ "\u5173\u95ED", "\u8F83\u5C0F", "\u8F83\u5927" }, null, null);
		Text.fillMenu(this.proxyOptions, new String[]{ "\u76F4\u8FDE", "\u4EE3\u7406" }, null, null);
		Text.fillMenu(this.soundItems, new String[]{ "\u5F00\u542F\u58F0\u97F3", "\u5173\u95ED\u58F0\u97F3" }, null, null);
		// The sound prompt starts on its first item when soundLevel is nonzero and on its second
		// when it is 0.
		int soundIndex = GameCanvas.soundLevel != 0 ? 0 : 1;
		this.soundMenu.setSelectionFor(0, soundIndex);
		this.menu.margin = 5;
	}

	public final void onFocusChanged(boolean focused) {
		if (focused) {
			DataManager.loadSprite("/other/3.png", "title");
			DataManager.loadSprite("/other/4.png", "title2");
			DataManager.loadSprite("/other/5.png", "title3", 2);
			DataManager.loadSprite("/other/6.png", "title4", 52, 14);
			if (gameStarted) {
				MusicPlayer.getInstance().play("0.mid", -1);
			}
			// When any of the three save records exists, list 0's selection is moved to index 1.
			if (Text.loadRecord("record1") != null || Text.loadRecord("record2") != null || Text.loadRecord("record3") != null) {
				this.menu.setSelectionFor(0, 1);
			}
			Input.clear();
		} else {
			MusicPlayer.getInstance().stop();
			DataManager.removeSprite("title");
			DataManager.removeSprite("title2");
			DataManager.removeSprite("title3");
			DataManager.removeSprite("title4");
		}
	}

	public final void update() {
		this.countdown--;
		this.frameCount++;
		if (!gameStarted) {
			if (this.game.messageBox.isClosed()) {
				int count = this.soundMenu.update();
				int value = this.soundMenu.selectionAt(0);
				// The prompt ends only when update returns 2 or more. A return of 2 with the first
				// item keeps sound on, turning a soundLevel of 0 into 1 (volume 40 for level 1, 80
				// for level 2); any other result sets volume 0 without touching soundLevel.
				if (count < 2) {
					return;
				}
				if (count == 2 && value == 0) {
					if (GameCanvas.soundLevel == 0) {
						GameCanvas.soundLevel = 1;
					}
					MusicPlayer.getInstance().setVolume(GameCanvas.soundLevel * 40);
				} else {
					MusicPlayer.getInstance().setVolume(0);
				}
				gameStarted = true;
				MusicPlayer.getInstance().play("0.mid", -1);
				Input.clear();
			}
			return;
		}
		if (this.game.messageBox.isClosed()) {
			int count = this.menu.update();
			// The switch keys on which of the five lists sits at the current menu depth; value is
			// the selection inside that list.
			int selected = this.menu.listIndexAt(this.menu.depth);
			int value = this.menu.selectionAt(this.menu.depth);
			if (selected == 0) {
				this.menu.compact = true;
			} else {
				this.menu.compact = false;
			}
			menuSwitch:
			switch (selected) {
				case 0:
					// Only a count of 2 triggers an action, and value indexes Globals.actionCodes,
					// so value 0 runs whatever code actionCodes[0] holds.
					if (count == 2) {
						int action;
						switch (action = Globals.actionCodes[value]) {
							case 1:
							{
								Text.delay(0L);
								this.game.runScript(new String[]{ "trigger", String.valueOf(0) }, false);
								break menuSwitch;
							}
							case 2:
							{
								String input;
								if ((input = this.game.loadGame(1, null)) == null) {
									break;
								}
								this.game.showDialog(-1, 0, input, null, true);
								break menuSwitch;
							}
							case 3:
							{
								// Presets list 3's selection to soundLevel, one of its three
								// options.
								this.menu.setSelectionFor(3, GameCanvas.soundLevel);
								break menuSwitch;
							}
							case 4:
							{
								this.game.runScript(new String[]{ "stage", String.valueOf(0), String.valueOf(7) }, false);
								break menuSwitch;
							}
							case 5:
							case 6:
								break menuSwitch;
							case 7:
							{
								this.menu.setSelectionFor(4, GameCanvas.useProxy ? 1 : 0);
								break menuSwitch;
							}
							case 8:
							{
								Text.delay(0L);
								this.game.runScript(new String[]{ "trigger", String.valueOf(0) }, false);
								break menuSwitch;
							}
							case 9:
							{
								this.drawMode = 1;
								break menuSwitch;
							}
							case 10:
								// When this stage is unlocked, the sleep blocks the whole game
								// loop for one second before exitGame.
								if (this.game.isUnlocked(Globals.exitStage)) {
									try {
										Thread.sleep(1000);
									} catch (Exception exception) {}
									this.game.exitGame();
								}
								break menuSwitch;
							case 11:
								this.game.exitGame();
								break;
						}
						return;
					}
					break;
				case 1:
					if (count != 2) {
						break;
					}
					String input;
					// Save slots are numbered from 1, so value 0 loads slot 1.
					if ((input = this.game.loadGame(value + 1, null)) == null) {
						break;
					}
					this.game.showDialog(-1, 0, input, null, true);
					return;
				case 2:
					// With key 0 held: this update sets scrollDir 1 and holdFrames 3, then 4;
					// paintRow scrolls one step and sets holdFrames to 1; the next update sees
					// holdFrames 1, so it clears scrollDir and holdFrames; the update after starts
					// again, so a held key scrolls one step every two updates. Key 2 does the same
					// with -1.
					if (Input.isPressed(0) && this.holdFrames == 0) {
						this.scrollDir = 1;
						this.holdFrames = 3;
					} else if (Input.isPressed(2) && this.holdFrames == 0) {
						this.scrollDir = -1;
						this.holdFrames = 3;
					} else {
						this.scrollDir = 0;
					}
					if (this.scrollDir != 0) {
						this.holdFrames = 1 + this.holdFrames;
						this.drawMode = 2;
					} else {
						this.holdFrames = 0;
					}
					if (count != 2) {
						break;
					}
					this.menu.pendingPops = 1;
					return;
				case 3:
					if (count != 2) {
						break;
					}
					// The picked index is both the stored soundLevel and the volume step, so value
					// 2 gives volume 80; the title music is stopped and restarted after the volume
					// changes, and GameCanvas.stop later writes soundLevel to the config record.
					MusicPlayer.getInstance().setVolume(value * 40);
					MusicPlayer.getInstance().stop();
					MusicPlayer.getInstance().play("0.mid", -1);
					GameCanvas.soundLevel = value;
					this.menu.pendingPops = 1;
					return;
				case 4:
					if (count != 2) {
						break;
					}
					GameCanvas.useProxy = value != 0;
					this.menu.pendingPops = 1;
					break;
			}
		}
	}

	public final void paint(Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		if (!gameStarted) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			this.soundMenu.paint(this, graphics);
			return;
		}
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 176, 208);
		// The title sprite is skipped under the text page, which paintRow clears to black itself.
		if (this.menu.listIndexAt(this.menu.depth) != 2) {
			DataManager.getSprite("title").draw(graphics, 0, 0);
		}
		this.menu.paint(this, graphics);
	}

	public final boolean paintRow(Graphics graphics, int row) {
		// Every call moves menu.boxY down by 56 before any drawing below uses it.
		this.menu.boxY = 56 + this.menu.boxY;
		int type = this.menu.listIndexAt(row);
		if (gameStarted && type == 0) {
			Sprite sprite = DataManager.getSprite("title3");
			// bob runs 0,0,1,1,2,2 over six frames, moving the two title3 frames apart and back by
			// up to 2 px.
			int bob = this.frameCount % 6 / 2;
			sprite.drawFrame(graphics, 0, 79, this.menu.boxY - 30 - bob);
			sprite.drawFrame(graphics, 1, 79, this.menu.boxY + this.menu.boxHeight + 15 + bob);
			graphics.setClip(0, 0, 176, 208);
			int size = this.menu.listAt(row).size();
			int cur;
			int prev;
			// Neighbours wrap around: with 4 items and cur 0, prev is 3 and next 1; with cur 3,
			// next is 0. Entry k uses even frame 2k in the centre and odd frame 2k+1 above and
			// below.
			if ((prev = (cur = this.menu.selectionAt(row)) - 1) < 0) {
				prev = size - 1;
			}
			int next;
			if ((next = cur + 1) == size) {
				next = 0;
			}
			Sprite arrow;
			(arrow = DataManager.getSprite("title2")).draw(graphics, 88 - arrow.getWidth() / 2 - 1, this.menu.boxY - 3);
			Sprite cursor = DataManager.getSprite("title4");
			int baseY = this.menu.boxY;
			int half = cursor.getWidth() / 2;
			cursor.drawFrame(graphics, cur * 2, 88 - half, baseY);
			cursor.drawFrame(graphics, prev * 2 + 1, 88 - half, baseY - 18);
			cursor.drawFrame(graphics, next * 2 + 1, 88 - half, baseY + 19);
			graphics.setClip(0, 0, 176, 208);
			return true;
		} else if (type == 2) {
			int innerW = 169 - this.menu.margin * 2;
			int innerH = 205 - this.menu.margin * 2;
			int x = this.menu.margin + 6;
			int y = this.menu.margin + 2;
			int rightX = x + innerW + 2;
			// With margin 5, innerH is 195, rowsVisible 10, innerW 159, x 11, y 7 and rightX 172.
			int rowsVisible = innerH / 19;
			Graphics gfx = graphics;
			this.drawMode = 1;
			int contentHeight;
			if (this.drawMode == 1) {
				gfx.setClip(0, 0, 176, 208);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 208);
				CommandMenu.drawBox(graphics, 4, 2, 168, 203, 0);
				contentHeight = Text.drawText(this.text, innerW - 4, -this.scrollY, 10, gfx, x, y + 3);
			} else {
				contentHeight = Text.drawText(this.text, innerW - 4, 99, 10, gfx, x, y + 3);
			}
			if (this.holdFrames > 3) {
				this.scrollY += this.scrollDir;
				// scrollY is clamped to rowsVisible-contentHeight..0; if drawText returns 25 and
				// rowsVisible is 10, scrollY stays within -15..0.
				if (this.scrollY < rowsVisible - contentHeight) {
					this.scrollY = rowsVisible - contentHeight;
				}
				if (this.scrollY > 0) {
					this.scrollY = 0;
				}
				this.holdFrames = 1;
			}
			if (this.drawMode == 1) {
				gfx.setClip(0, 0, 176, 208);
				gfx.setColor(0x666666);
				gfx.fillRect(rightX - 5, y, 3, innerH);
				gfx.setColor(0xaaaaaa);
				// With innerH 195, contentHeight 25, scrollY -15 and rowsVisible 10, barTop is
				// 15*195/25 = 117 and barLen 78, ending at 195; an end within 2 px of innerH is
				// snapped to it to absorb integer rounding.
				int barTop = -this.scrollY * innerH / contentHeight;
				int barLen = rowsVisible * innerH / contentHeight;
				if (Math.abs(barTop + barLen - innerH) < 2) {
					barLen = innerH - barTop;
				}
				gfx.fillRect(rightX - 5, y + barTop, 3, barLen);
			}
			CommandMenu.drawFrame(graphics, 4, 2, 168, 203, 0);
			if (this.drawMode > 0) {
				this.drawMode--;
			}
			return true;
		}
		return false;
	}

	public final boolean isSelectable(int index) {
		return index == this.menu.depth;
	}

}
