/*
 * Plays battles through Emulator's helpers. Each test starts a game and opens a battle from the
 * hub menu or with script lines. It then presses keys and runs frames, reading or setting fighter
 * stats, items, flags and private fields by name along the way.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

public class BattleTest {
	/** From the hub: 战斗, then the field battle (escapable, revive offered) or the story battle. */
	private static BattleContext enter(boolean story) throws Exception {
		BattleContext game = newGame();
		hub(game);
		choose(game, 2);
		choose(game, story ? 1 : 0);
		// Runs up to 100 frames and closes any open message each time, until screenDepth shows the
		// battle on top. If the battle never opens, the assert fails.
		for (int i = 0; i < 100 && game.screenDepth == 0; i++) {
			closeMessages(game);
			frames(game, 1);
		}
		assertEquals(1, game.screenDepth);
		return game;
	}

	private static void knockOutParty(BattleContext game) {
		for (int i = 0; i < game.party.size(); i++) {
			Fighter fighter = (Fighter)game.party.elementAt(i);
			// Sets current HP (stat 3, slot 0) to 0 and marks the member downed, without waiting
			// for a frame.
			fighter.setOrAddStat(3, 0, 0, true);
			fighter.downed = true;
		}
	}

	@Test
	public void attackSkillItemAndFlight() throws Exception {
		BattleContext game = enter(false);
		// One of item 2, spent by the item command below.
		DataManager.addItem(2, 1);
		Fighter bandit = unit(game, 3);
		assertTrue(awaitCommand(game));
		int hp = bandit.getStat(3, 0);
		press(game, CONFIRM);
		press(game, CONFIRM);
		assertTrue(awaitCommand(game));
		assertTrue(bandit.getStat(3, 0) < hp);

		// Moves to the third command, then three confirms go through the item, the target and its
		// use.
		press(game, RIGHT, 2);
		press(game, CONFIRM);
		press(game, CONFIRM);
		press(game, CONFIRM);
		assertTrue(awaitCommand(game));
		assertEquals(0, DataManager.getItem(2).count);

		// With 12 MP and 月如 down, 回魂 (15) opens nothing when confirmed, and 群疗 (12) is still cast.
		Fighter caster = (Fighter)field(battle(game), "activeUnit");
		caster.setOrAddStat(5, 0, 12, true);
		((Fighter)game.party.elementAt(2)).downed = true;
		press(game, RIGHT);
		press(game, CONFIRM);
		press(game, UP);
		press(game, CONFIRM);
		press(game, DOWN, 2);
		press(game, CONFIRM);
		press(game, CONFIRM);
		((Fighter)game.party.elementAt(2)).downed = false;
		assertTrue(awaitCommand(game));
		assertEquals(0, caster.getStat(5, 0));

		((Fighter)field(battle(game), "activeUnit")).setOrAddStat(13, 3, 100, true);
		// The fourth command flees, so the battle ends with result 0 and the hub question shows
		// again.
		press(game, RIGHT, 3);
		press(game, CONFIRM);
		assertFalse(awaitCommand(game));
		assertEquals(0, game.battleResult);
		awaitMessage(game);
		assertEquals("\u8981\u505A\u4EC0\u4E48\uFF1F", field(game.messageBox, "text"));
	}

	@Test
	public void anEnemyFollowsItsAiLine() throws Exception {
		BattleContext game = newGame();
		game.runScript(new String[] { "join", "1" }, false);
		// Party member 1 fights enemy 102; the next two words give battleType 0 and gameMode 1.
		// The enemy is unit 1, after the one party member.
		game.runScript(new String[] { "battle", "0", "0", "1", "102" }, false);
		Fighter wolf = unit(game, 1);
		// The wolf stays for three rounds of attacks, then its AI line makes it escape.
		for (int round = 0; round < 3; round++) {
			assertFalse(wolf.escaped);
			assertTrue(awaitCommand(game));
			// The command bar reopens at the command this member took last.
			press(game, RIGHT, round == 0 ? 1 : 0);
			press(game, CONFIRM);
			press(game, CONFIRM);
			press(game, CONFIRM);
		}
		assertFalse(awaitCommand(game));
		assertTrue(wolf.escaped);
		assertEquals(2, wolf.counter);
	}

	@Test
	public void victoryPaysExperienceGoldAndDropsAndTeachesTheLevelsSkill() throws Exception {
		BattleContext game = enter(false);
		DataManager.addItem(1, 9);
		Fighter bandit = unit(game, 3);
		Fighter wolf = unit(game, 4);
		bandit.drops = new short[] { 1, 100 };
		wolf.drops = new short[] { 5, 100 };
		// Both enemies are left at 1 HP, so one attack each ends the battle.
		bandit.setOrAddStat(3, 0, 1, true);
		wolf.setOrAddStat(3, 0, 1, true);
		// Confirms attacks until awaitCommand reports that no command is awaited.
		while (awaitCommand(game)) {
			press(game, CONFIRM);
			press(game, CONFIRM);
		}
		assertEquals(1, game.battleResult);
		assertEquals(50, game.gold);
		assertEquals(9, DataManager.getItem(1).count);
		assertEquals(1, DataManager.getItem(5).count);
		Fighter hero = (Fighter)game.party.elementAt(0);
		assertEquals(2, hero.getStat(0, 0));
		assertEquals(10, hero.getStat(1, 4));
		// The level-up leaves HP at its maximum, and skillTables' pair (2, 25) puts skill 25 in
		// slot 2.
		assertEquals(hero.getStat(2, 3), hero.getStat(3, 0));
		assertEquals(25, hero.skillIds[2]);
	}

	@Test
	public void defeatRunsTheStageLinesThatEndBattleQueues() throws Exception {
		BattleContext game = enter(true);
		assertTrue(game.isUnlocked(Globals.exitStage));
		knockOutParty(game);
		// With every member down, the battle ends at once with result 0.
		assertFalse(awaitCommand(game));
		assertEquals(0, game.battleResult);
		awaitMessage(game);
		assertEquals("\u5168\u519B\u8986\u6CA1\u2026\u2026\u80DC\u8D25\u4E43\u5175\u5BB6\u5E38\u4E8B\u3002", field(game.messageBox, "text"));
		closeMessages(game);
		// Two frames after the messages close, the stage lines have gone back to the title and
		// update has put it on top.
		frames(game, 2);
		assertSame(field(game, "title"), field(game, "top"));
	}

	@Test
	public void theReviveOfferAsksTwiceAndUnpaidLeadsToDefeat() throws Exception {
		BattleContext game = enter(false);
		knockOutParty(game);
		press(game, CONFIRM);
		awaitMessage(game);
		assertEquals("\u961F\u4F0D\u5168\u706D\u3002\u53EF\u5C31\u5730\u590D\u6D3B\uFF0C\u4F53\u529B\u6CD5\u529B\u5168\u6EE1\u3002\u8D44\u8D39\u4E24\u5143\u3002", field(game.messageBox, "text"));
		// The notice takes two pages.
		for (int i = 0; i < 5 && field(game.messageBox, "choicesText") == null; i++) {
			press(game, CONFIRM);
			awaitMessage(game);
		}
		assertEquals("\u662F\u5426\u590D\u6D3B\uFF1F", field(game.messageBox, "text"));
		assertEquals("\u590D\u6D3B|\u53D6\u6D88", field(game.messageBox, "choicesText"));
		// Confirming 复活 when no payment is set ends the battle with result 0.
		press(game, CONFIRM);
		assertFalse(awaitCommand(game));
		assertEquals(0, game.battleResult);
	}

	@Test
	public void aPaidReviveRaisesTheParty() throws Exception {
		BattleContext game = enter(false);
		// Payment is set first, so after the knockout the next command comes at once, with the
		// hero revived at full HP.
		Verifier.paid = true;
		assertTrue(awaitCommand(game));
		press(game, CONFIRM);
		press(game, CONFIRM);
		knockOutParty(game);
		assertTrue(awaitCommand(game));
		Fighter hero = (Fighter)game.party.elementAt(0);
		assertFalse(hero.downed);
		assertEquals(hero.getStat(2, 3), hero.getStat(3, 0));
	}
}
