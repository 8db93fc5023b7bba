/*
 * Shop screen over a three-list CommandMenu: list 0 holds the goods, and lists 1 and 2 are the buy
 * and sell confirm lists. The buying flag picks which goods load when focus arrives: the ids in
 * itemIds for buying, or owned items among stockIds for selling. update charges price*multiplier
 * per purchase and pays 60% of price per sale, changing BattleContext.gold and the item count
 * through DataManager.addItem, while paintRow draws the price and balance panel.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends BaseScreen {
	private int width = 176;
	private int height = 208;
	public boolean buying = true;
	public int multiplier = 1;
	public int[] itemIds;
	public Vector buyItems = new Vector();
	private Vector buyOptions = new Vector();
	private Vector sellOptions = new Vector();
	private CommandMenu listMenu = new CommandMenu(new Vector[]{ buyItems, buyOptions, sellOptions }, new short[][]{ { (short)(width - 14), 5, 2, 1, 0, 7, 12}, { 51, 2, 0, 0, 1, -1, -1}, { 51, 2, 0, 0, 1, -1, -1} });
	private short[] stockIds = { 0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14 };
	private int tickCount;

	public ShopScreen(BattleContext game) {
		super(game);
		Text.fillMenu(buyOptions, new String[]{ "\u8D2D\u4e70", "\u53D6\u6D88" }, null, null);
		Text.fillMenu(sellOptions, new String[]{ "\u5356\u51FA", "\u53D6\u6D88" }, null, null);
		this.listMenu.margin = 5;
	}

	public final void onFocusChanged(boolean focused) {
		if (focused) {
			// The list is reset and rebuilt on every focus gain, so a change to buying takes
			// effect the next time the screen gains focus.
			listMenu.reset();
			if (buying) {
				loadBuyList();
			} else {
				loadSellList();
			}
			listMenu.setSelectionFor(0, 0);
			DataManager.loadSprite("/other/47.png", "gold");
		} else {
			DataManager.removeSprite("gold");
		}
	}

	private void loadBuyList() {
		buyItems.removeAllElements();
		for (int i = 0; i < itemIds.length; i++) {
			Item item;
			(item = DataManager.getItem(itemIds[i])).menuList = 1;
			buyItems.addElement(new IntKey(item.id));
		}
	}

	private void loadSellList() {
		DataManager.listOwnedItems(stockIds, buyItems, 2);
		for (int i = 0; i < buyItems.size(); i++) {
			Item item;
			// Entries whose count equals state are removed. Stepping i back means the element that
			// shifts into the removed slot is not skipped.
			if ((item = DataManager.getItem(((IntKey)buyItems.elementAt(i)).value)).count == item.state) {
				Vector list = buyItems;
				int idx = i;
				i = idx - 1;
				list.removeElementAt(idx);
			}
		}
	}

	public final void update() {
		tickCount++;
		if (this.game.messageBox.isClosed()) {
			int count = this.listMenu.update();
			int selected = this.listMenu.listIndexAt(this.listMenu.depth);
			int value = this.listMenu.selectionAt(this.listMenu.depth);
			// item is read from row 0, the goods list, before the switch, so the confirm cases 1
			// and 2 act on it too.
			Item item = (Item)this.listMenu.itemAt(0);
			switch (selected) {
				default:
					break;
				case 0:
					if (count == 2 && this.buying) {
						// Cost is price times multiplier. Setting pendingPops to 1 on too little gold,
						// or on count above 8, ends the row before the confirm list.
						if (this.game.gold < item.price * this.multiplier) {
							this.listMenu.pendingPops = 1;
							this.game.showDialog(-1, 0, "\u4F59\u989D\u4E0D\u8DB3", null, true);
						} else if (item.count > 8) {
							this.listMenu.pendingPops = 1;
							this.game.showDialog(-1, 0, "\u5DF2\u8FBE\u8BE5\u7269\u54C1\u4E0A\u9650", null, true);
						}
					}
					if (count == 3) {
						this.game.goTo(4, 0);
					}
					break;
				case 1:
				case 2:
					if (count == 2) {
						if (value == 0) {
							if (this.buying) {
								// Buying one unit of a 25-gold item with multiplier 2 costs 50;
								// selling it returns 25*60/100 = 15 by integer division, and the
								// multiplier never applies to sales.
								this.game.gold -= item.price * this.multiplier;
								DataManager.addItem(item.id, 1);
							} else {
								this.game.gold += item.price * 60 / 100;
								DataManager.addItem(item.id, -1);
								// The sell list is rebuilt after each sale so an item whose count
								// now equals its state drops out.
								loadSellList();
							}
						}
						// pendingPops is set after either answer, so cancel (value 1) takes the
						// same step as a completed deal.
						this.listMenu.pendingPops = 1;
					}
					break;
			}
		}
	}

	public final void paint(Graphics graphics) {
		graphics.setClip(0, 0, this.width, this.height);
		graphics.setColor(0xb17a19);
		graphics.fillRect(0, 0, this.width, this.height);
		this.listMenu.paint(this, graphics);
	}

	public final boolean paintRow(Graphics graphics, int row) {
		int type;
		// Only list 0 gets the panel; confirm rows and any row whose itemAt throws return false
		// before drawing.
		if ((type = this.listMenu.listIndexAt(row)) == 0) {
			this.listMenu.compact = true;
		} else {
			this.listMenu.compact = false;
		}
		if (type > 0) {
			return false;
		}
		Item item;
		try {
			item = (Item)this.listMenu.itemAt(row);
		} catch (Exception exception) {
			return false;
		}
		int left = this.listMenu.boxX;
		int y = this.height - 59;
		CommandMenu.drawBox(graphics, 4, 2, this.width - 8, this.height - 5, 0);
		graphics.setClip(0, 0, this.width, this.height);
		if (item != null) {
			graphics.setColor(0x452115);
			graphics.drawLine(3, 112, this.width - 4, 112);
			graphics.drawLine(3, y, this.width - 4, y);
			DataManager.getSprite("gold").draw(graphics, left + 2, y + 6);
			String label;
			int price;
			if (this.buying) {
				label = "\u4E70\u5165\u4EF7\u683C"; // "买入价格"
				price = item.price * this.multiplier;
			} else {
				label = "\u5356\u51FA\u4EF7\u683C"; // "卖出价格"
				price = item.price * 60 / 100;
			}
			Text.drawText(label, 100, 0, 1, graphics, left + 28, y + 5);
			Text.drawNumber(price, false, 2, graphics, this.width - 8, y + 5);
		}
		y += 27;
		graphics.setColor(0x452115);
		graphics.drawLine(3, y, this.width - 4, y);
		DataManager.getSprite("gold").draw(graphics, left + 2, y + 6);
		Text.drawText("\u76EE\u524D\u4F59\u989D", 100, 0, 1, graphics, left + 28, y + 5); // "目前余额"
		Text.drawNumber(this.game.gold, false, 2, graphics, this.width - 8, y + 5);
		CommandMenu.drawFrameStyled(graphics, 4, 2, this.width - 8, this.height - 5, 0, 2);
		return false;
	}

	public final void paintCellExtra(Graphics graphics, int row, Object item, int x, int y) {
		int type;
		if ((type = this.listMenu.listIndexAt(row)) == 0) {
			Item action = (Item)item;
			if (!this.buying) {
				// When selling, each goods row shows count minus state, right-aligned inside the
				// item width; loadSellList drops an entry once this reaches 0.
				Text.drawNumber(action.count - action.state, false, 2, graphics, x + (this.listMenu.itemWidth - this.listMenu.scrollInset - 6), y);
			}
		}
	}

}
