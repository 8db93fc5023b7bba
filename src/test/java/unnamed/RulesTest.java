/*
 * Checks game rules outside of full play: the condition evaluator, story flags that fire once or
 * toggle, item counts and their save round trip, effect frame tables, fighter damage, buffs and
 * equipment, and the stacked command menu. Each test calls newGame first, so the data tables and
 * records start fresh.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RulesTest {
	@Test
	public void evaluatorPrecedenceAndOperands() throws Exception {
		BattleContext game = newGame();
		ExpressionEvaluator evaluator = game.evaluator;
		assertFalse(evaluator.evaluate("1=1&0"));
		assertTrue(evaluator.evaluate("!0&2>1"));
		assertFalse(evaluator.evaluate("(1|0)&0"));
		// 1|0&0 comes out false, like (1|0)&0, so & does not take precedence over |; an unclosed
		// parenthesis evaluates to false instead of throwing.
		assertFalse(evaluator.evaluate("1|0&0"));
		assertFalse(evaluator.evaluate("(1"));
		game.choice = 2;
		game.gold = 30;
		// money reads game.gold and choice reads game.choice; result=0 holds on a new game.
		assertTrue(evaluator.evaluate("choice=2&money>29&result=0"));
		assertFalse(evaluator.evaluate("event[99]"));
		DataManager.triggerFlag(99);
		assertTrue(evaluator.evaluate("event[99]"));
		DataManager.addItem(1, 2);
		assertTrue(evaluator.evaluate("item[1,2]&!item[1,3]"));
		// On a new game, each of pay, sms1 and trade evaluates to false.
		assertFalse(evaluator.evaluate("pay|sms1|trade"));
		try {
			// gold is not an operand name (money is), and an unknown name throws.
			evaluator.evaluate("gold>1");
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void flagsFireOnceOrToggle() throws Exception {
		newGame();
		// Flag 99 fires only once, so the second trigger returns null and the flag stays set; flag
		// 4 flips on each trigger instead.
		assertNotNull(DataManager.triggerFlag(99));
		assertNull(DataManager.triggerFlag(99));
		assertTrue(DataManager.isFlagSet(99));
		assertNotNull(DataManager.triggerFlag(4));
		assertTrue(DataManager.isFlagSet(4));
		assertNotNull(DataManager.triggerFlag(4));
		assertFalse(DataManager.isFlagSet(4));
		try {
			// An index outside the flag table, such as 12345, throws.
			DataManager.triggerFlag(12345);
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void ownedItemsWrapAndRestoreOnlyAMatchingSave() throws Exception {
		newGame();
		DataManager.addItem(3, -1);
		assertFalse(DataManager.hasItem(3, 0));
		// A total of 130 wraps the count, so item 1 no longer reports even one copy.
		DataManager.addItem(1, 120);
		DataManager.addItem(1, 10);
		assertFalse(DataManager.hasItem(1, 1));
		DataManager.addItem(2, 3);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataManager.saveOwnedItems(new DataOutputStream(bytes));
		DataManager.addItem(2, -3);
		// Restoring the saved bytes brings back the three copies of item 2 that were removed after
		// the save.
		DataManager.restoreOwnedItems(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), false);
		assertTrue(DataManager.hasItem(2, 3));
		byte[] wrong = bytes.toByteArray();
		// With its fourth byte changed the stream no longer matches, so restore throws and leaves
		// the counts as they were.
		wrong[3]++;
		try {
			DataManager.restoreOwnedItems(new DataInputStream(new ByteArrayInputStream(wrong)), false);
			fail();
		} catch (RuntimeException expected) {
		}
		assertTrue(DataManager.hasItem(2, 3));
		Vector owned = new Vector();
		DataManager.listOwnedItems(new short[] { 1 }, owned, 3);
		assertEquals(1, owned.size());
		assertEquals(3, DataManager.getItem(2).menuList);
	}

	@Test
	public void effectFramesFollowAReferenceOnce() throws Exception {
		newGame();
		// Effect 13 has four frames; frame 3 is the very array of frame 0, while frame 1 holds
		// five values.
		assertEquals(4, DataManager.getEffectFrameCount(13));
		assertEquals(5, DataManager.getEffectValue(13, 0));
		assertSame(DataManager.getEffectFrame(13, 0), DataManager.getEffectFrame(13, 3));
		assertEquals(5, DataManager.getEffectFrame(13, 1).length);
	}

	@Test
	public void fighterDamageClampsAndStatusEffectsExpire() throws Exception {
		newGame();
		Fighter hero = new Fighter(1, false);
		Fighter wolf = new Fighter(102, true);
		assertEquals(Globals.levelTables[0][1], hero.getStat(1, 0));
		wolf.applyAttack(hero, 1);
		// Damage is the hero's stat 6 minus the wolf's stat 8, times 1.2 in integer math: 20 - 5 =
		// 15 gives 15 * 12 / 10 = 18, recorded as -18.
		assertEquals(-((hero.getModifiedStat(6) - wolf.getModifiedStat(8)) * 12 / 10), wolf.lastHpChange);
		wolf.setOrAddStat(3, 0, 5, true);
		// With stat 3 at 5, the hit leaves it at 0, not below.
		wolf.applyAttack(hero, 3);
		assertEquals(0, wolf.getStat(3, 0));
		hero.setOrAddStat(3, 0, 100, true);
		hero.applyEffect(DataManager.getItem(1));
		// Item 1 raises stat 3 from 100 to 150.
		assertEquals(150, hero.getStat(3, 0));
		int speed = wolf.getModifiedStat(10);
		wolf.applyAction(hero, DataManager.getItem(25));
		// Item 25 cuts stat 10 to 80 percent, for example 50 to 40, and the third timer tick
		// restores it.
		assertEquals(speed * 80 / 100, wolf.getModifiedStat(10));
		wolf.updateStatusTimers(false);
		wolf.updateStatusTimers(false);
		wolf.updateStatusTimers(false);
		assertEquals(speed, wolf.getModifiedStat(10));
		hero.applyEquipment(DataManager.getItem(10), true);
		// Equipping item 10 adds 5 to slot 3 of stat 6 (30 to 35) and stores its id in equipment
		// slot 0; unequipping takes the 5 back.
		assertEquals(35, hero.getStat(6, 3));
		assertEquals(10, hero.equipment[0]);
		hero.applyEquipment(DataManager.getItem(10), false);
		assertEquals(30, hero.getStat(6, 3));
	}

	@Test
	public void commandMenuWrapsRepeatsPushesAndScrolls() throws Exception {
		newGame();
		Vector root = new Vector();
		Vector rows = new Vector();
		// The last array gives the list that each root entry opens; -1 opens none.
		Text.fillMenu(root, new String[] { "a", "b", "c" }, null, new int[] { 1, 2, -1 });
		Text.fillMenu(rows, new String[] { "1", "2", "3", "4", "5", "6" }, null, null);
		CommandMenu menu = new CommandMenu(new Vector[] { root, rows, rows }, new short[][] { { 40, 3, 0, 1, 0, -1, -1 }, { 40, 4, 0, 0, 0, -1, -1 }, { 40, 2, 2, 0, 0, -1, -1 } });
		Input.setState(true, UP);
		// UP on the first of three rows wraps to the last, and update returns 1 for a move.
		assertEquals(1, menu.update());
		assertEquals(2, field(menu, "selection"));
		int moves = 0;
		// Twelve more frames with UP held give only three moves, so a held key repeats after a
		// delay rather than on every frame.
		for (int i = 0; i < 12; i++) {
			moves += menu.update();
		}
		Input.setState(false, UP);
		menu.update();
		assertEquals(3, moves);
		menu.setSelectionFor(0, 0);
		Input.setState(true, CONFIRM);
		// Confirming entry 0 returns 2 and pushes list 1 at depth 1.
		assertEquals(2, menu.update());
		Input.setState(false, CONFIRM);
		menu.update();
		assertEquals(1, menu.depth);
		assertEquals(1, menu.listIndexAt(1));
		menu.setSelectionFor(1, 5);
		// The second value of a row is how many lines show: with 4 in list 1, selecting row 5 of 6
		// puts the top at 5 - 4 + 1 = 2.
		assertEquals(2, ((Integer)field(menu, "scrollTop")).intValue());
		// pendingPops closes that many levels on the next update.
		menu.pendingPops = 1;
		menu.update();
		assertEquals(0, menu.depth);

		// The open list's own description lines page it, at any depth.
		menu.setSelectionFor(0, 1);
		Input.setState(true, CONFIRM);
		menu.update();
		Input.setState(false, CONFIRM);
		menu.update();
		Field descHeight = CommandMenu.class.getDeclaredField("descHeight");
		descHeight.setAccessible(true);
		descHeight.setInt(menu, 5);
		Input.setState(true, Canvas.KEY_POUND);
		assertEquals(1, menu.update());
		assertEquals(2, menu.scrollOffset);
	}
}
