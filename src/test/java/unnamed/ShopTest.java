/*
 * Plays the hub's shop entries: buying with a multiplier, refusals for too little gold and for the
 * ninth copy, going back to the hub, a title reset that clears owned items, and selling at sixty
 * percent with fully equipped items left out.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

public class ShopTest {
	@Test
	public void buyingTakesPriceTimesMultiplierAndRefusesPastGoldOrNine() throws Exception {
		BattleContext game = newGame();
		hub(game);
		game.gold = 45;
		choose(game, 0);
		frames(game, 2);
		ShopScreen shop = (ShopScreen)field(game, "shop");
		assertSame(shop, field(game, "top"));
		// With multiplier 2 one copy costs twice its price: 45 - 5 = 40 gold for a single item 1,
		// so the price is 20.
		shop.multiplier = 2;
		press(game, CONFIRM);
		press(game, CONFIRM);
		assertEquals(5, game.gold);
		assertEquals(1, DataManager.getItem(1).count);

		// The next buy needs 40 while only 5 are left, so the shortage message opens and no gold
		// is taken.
		press(game, CONFIRM);
		assertEquals("\u4F59\u989D\u4E0D\u8DB3", field(game.messageBox, "text"));
		frames(game, 30);
		game.gold = 1000;
		// Nine copies in all (1 + 8) reach the limit, so even with 1000 gold the buy is refused.
		DataManager.addItem(1, 8);
		press(game, CONFIRM);
		assertEquals("\u5DF2\u8FBE\u8BE5\u7269\u54C1\u4E0A\u9650", field(game.messageBox, "text"));
		frames(game, 30);
		press(game, CONFIRM);
		assertEquals(1000, game.gold);
		frames(game, 30);
		press(game, BACK);
		awaitMessage(game);
		assertNull(field(game, "top"));
		assertEquals("\u8981\u505A\u4EC0\u4E48\uFF1F", field(game.messageBox, "text"));

		// 其他 → 标题: the nine are no longer owned, and a new game can buy it again.
		choose(game, 3);
		choose(game, 1);
		frames(game, 2);
		assertSame(field(game, "title"), field(game, "top"));
		hub(game);
		game.gold = 50;
		choose(game, 0);
		frames(game, 2);
		press(game, CONFIRM);
		press(game, CONFIRM);
		// The count is back to 1 and 40 is taken again, which shows that the title reset cleared
		// the nine copies.
		assertEquals(1, DataManager.getItem(1).count);
		assertEquals(10, game.gold);
	}

	@Test
	public void sellingPaysSixtyPercentAndSkipsItemsWhoseCopiesAreAllEquipped() throws Exception {
		BattleContext game = newGame();
		DataManager.addItem(1, 2);
		DataManager.addItem(10, 1);
		DataManager.getItem(10).state = 1;
		hub(game);
		choose(game, 1);
		frames(game, 2);
		ShopScreen shop = (ShopScreen)field(game, "shop");
		// Only one entry is listed, because the single copy of item 10 is equipped (state 1).
		assertEquals(1, shop.buyItems.size());
		press(game, CONFIRM);
		press(game, CONFIRM);
		// Selling one item 1 pays 12, sixty percent of its price of 20.
		assertEquals(12, game.gold);
		assertEquals(1, DataManager.getItem(1).count);
	}
}
