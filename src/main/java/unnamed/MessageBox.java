/*
 * Modal text box owned by a BattleContext. show fills it and raises the context's modalCount and
 * busyCount; update either counts frames or reads keys, and on close lowers both counters and, for
 * choice prompts, stores the picked index in game.choice. paint reveals the text two characters
 * per call in a bottom box of two lines, stopping on a flag sprite or a choice row when a page is
 * full, while a centered box shows one line and closes after 23 updates.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageBox {
	public BattleContext game;
	private boolean active;
	public int left;
	public int top;
	private String text;
	private String choicesText;
	private Vector choices = new Vector();
	private int selected;
	private int textPos;
	private int visibleChars;
	private boolean centered;
	private int iconId;
	private boolean typingDone;
	private int tick;
	private int elapsed;
	private int boxWidth;
	private int boxHeight;

	public MessageBox(BattleContext game) {
		this.game = game;
	}

	public final boolean isClosed() {
		if (!active) {
			return true;
		}
		return false;
	}

	public final void show(String title, int iconId, String text, String choicesText, boolean centered) {
		if (active) {
			return;
		}
		this.iconId = iconId;
		game.modalCount++;
		game.busyCount++;
		StringBuffer buffer = new StringBuffer();
		if (title != null) {
			// The title is wrapped in parentheses with a full-width colon; paint switches to the
			// highlight colour at '(' and back at ')'.
			buffer.append('(').append(title).append('\uff1a').append(')');
		}
		if (text.length() > 0) {
			buffer.append(text);
		}
		this.text = buffer.toString();
		this.choicesText = choicesText;
		this.centered = centered;
		typingDone = true;
		active = true;
		elapsed = 0;
		visibleChars = 0;
		textPos = 0;
		if (centered) {
			// The centered box is sized from the whole text, title included, plus 4 px, shows all
			// characters at once and closes on its own.
			boxWidth = Text.textWidth(this.text) + 4;
			boxHeight = 19;
			left = (176 - boxWidth) / 2;
			top = (208 - boxHeight) / 2;
			visibleChars = text.length();
		} else {
			boxWidth = 168;
			boxHeight = 44;
			left = 4;
			top = 208 - boxHeight - 3;
		}
		// choicesText is split on '|': "a|b" gives two choices, text without '|' gives one, and an
		// empty string gives one empty choice.
		if (choicesText != null) {
			this.selected = 0;
			this.choices.removeAllElements();
			int start = 0;
			for (int idx = 0; idx < choicesText.length(); idx++) {
				if (choicesText.charAt(idx) == '|') {
					this.choices.addElement(choicesText.substring(start,idx));
					start = idx + 1;
				}
			}
			this.choices.addElement(choicesText.substring(start,choicesText.length()));
		}
	}

	public final void update() {
		if (!active) {
			return;
		}
		int close = 0;
		if (centered) {
			if (++elapsed > 22) {
				close = 1;
			}
		} else if (!typingDone) {
			if (Input.isPressed(4)) {
				typingDone = true;
				// textPos moves to the last revealed character, so the next page starts at the
				// character that overflowed; when all text was revealed the box closes instead.
				this.textPos = visibleChars - 1;
				if (visibleChars == text.length()) {
					close = 1;
				}
				Input.clear();
			}
			if (choicesText != null) {
				if (Input.isPressed(3)) {
					if (--selected < 0) {
						selected = 0;
					}
					Input.clear();
				}
				if (Input.isPressed(1)) {
					if (++selected >= choices.size()) {
						selected = choices.size() - 1;
					}
					Input.clear();
				}
			}
		}
		if (close != 0) {
			if (choicesText != null) {
				// choice is written only when the message had choices.
				game.choice = selected;
			}
			active = false;
			game.modalCount--;
			game.busyCount--;
		}
		tick++;
	}

	public final void paint(Graphics graphics) {
		if (!active) {
			return;
		}
		CommandMenu.drawBox(graphics, left, top, boxWidth, boxHeight, 0);
		if (iconId > 0) {
			Sprite icon = Icons.get(iconId);
			// Icons with id above 10 sit at the left edge and the others at the right edge, just
			// above the box.
			icon.draw(graphics, iconId > 10 ? 0 : 176 - icon.getWidth(), top - icon.getHeight() - 3);
		}
		int lineCount = 0;
		int penX = left;
		int penY = top;
		graphics.setColor(0xffffff);
		if (centered) {
			Text.drawText(this.text, 0, 0, 0, graphics, penX + 2, penY + 1);
		} else {
			Sprite asciiFont = DataManager.getSprite("ascii");
			penX += 3;
			penY += 4;
			// Characters before textPos only apply colour changes, so earlier pages are skipped
			// while colour state carries over; '"' is never drawn and '|' moves the pen a full box
			// width, forcing a wrap.
			for (int idx = 0; idx < visibleChars; idx++) {
				char ch;
				if ((ch = text.charAt(idx)) == '(') {
					graphics.setColor(0xfff082);
				} else if (ch == ')') {
					graphics.setColor(0xffffff);
				} else if (ch == '|' && idx >= textPos) {
					penX += boxWidth;
				} else if (ch != '"' && idx >= textPos) {
					// A wrap happens once the pen is more than boxWidth-19 px from the left; the
					// second wrap means the page is full, so visibleChars is set to end at this
					// character and the reveal waits for a key.
					if (penX - left > boxWidth - 16 - 3) {
						if (++lineCount >= 2) {
							this.visibleChars = idx + 1;
							typingDone = false;
							break;
						}
						penX = left + 3;
						penY += 19;
					}
					// Characters above 255 use the platform font, 16 px wide, with a four-way
					// outline; the rest use frame ch-33 of the "ascii" sprite, 8 px wide, and the
					// clip is restored after it.
					if (ch > 255) {
						int color = graphics.getColor();
						graphics.setColor(0x4d2507);
						graphics.drawChar(ch, penX + 0, penY + 0 + 1, 0);
						graphics.drawChar(ch, penX + 0, penY + 0 - 1, 0);
						graphics.drawChar(ch, penX + 0 + 1, penY + 0, 0);
						graphics.drawChar(ch, penX + 0 - 1, penY + 0, 0);
						graphics.setColor(color);
						graphics.drawChar(ch, penX + 0, penY + 0, 0);
						penX += 16;
					} else {
						asciiFont.drawFrame(graphics, ch - 33, penX, penY + 1);
						graphics.setClip(0, 0, 176, 208);
						penX += 8;
					}
				}
			}
			if (!typingDone) {
				if (choicesText == null) {
					DataManager.getSprite("flag").draw(graphics, 83, 199 + tick % 4);
				} else {
					penY += 19;
					int choiceX = left + 3;
					for (int idx2 = 0; idx2 < choices.size(); idx2++) {
						String label;
						int labelWidth = Text.textWidth(label = (String)choices.elementAt(idx2));
						if (idx2 == selected) {
							graphics.setColor(0x916c48);
							graphics.fillRect(choiceX + 0, penY, labelWidth + 8, 19);
						}
						graphics.setColor(0x733a0f);
						graphics.drawString(label, choiceX + 0 + 4, penY + 0 + 1, 0);
						graphics.drawString(label, choiceX + 0 + 4, penY + 0 - 1, 0);
						graphics.drawString(label, choiceX + 0 + 5, penY + 0, 0);
						graphics.drawString(label, choiceX + 0 + 3, penY + 0, 0);
						graphics.setColor(0xffffff);
						graphics.drawString(label, choiceX + 0 + 4, penY + 0, 0);
						choiceX = choiceX + 0 + labelWidth + 8;
					}
				}
			} else {
				int len = text.length();
				// The reveal adds two characters per paint, clamped to the text length, so a
				// 5-character text shows 2, 4, then 5.
				if (visibleChars < len) {
					this.visibleChars += 2;
					if (visibleChars >= len) {
						this.visibleChars = len;
					}
				} else {
					typingDone = false;
				}
			}
		}
		CommandMenu.drawFrameStyled(graphics, left, top, boxWidth, boxHeight, 0, 0);
	}

}
