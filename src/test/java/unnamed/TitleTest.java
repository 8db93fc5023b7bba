/*
 * Walks the title menu of a new game: starting the story, loading a slot, the sound and network
 * settings with their saved config, exiting, leaving, and the scrolling help page. Rows are
 * reached by counting DOWN presses from the top, so the row order of the menu is part of each
 * test.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TitleTest {
	@Test
	public void newGameRunsEventZero() throws Exception {
		BattleContext game = newGame();
		// Confirming the first row runs event 0: one member joins, and a second joins after the
		// next message.
		press(game, CONFIRM);
		awaitMessage(game);
		assertEquals(1, game.party.size());
		assertEquals("\u674E\u900D", ((Fighter)game.party.elementAt(0)).title);
		press(game, CONFIRM);
		awaitMessage(game);
		assertEquals(2, game.party.size());
		assertNull(field(game, "screen"));
	}

	@Test
	public void aSlotLoadsItsSaveAndAnEmptySlotDoesNothing() throws Exception {
		BattleContext game = newGame();
		hub(game);
		game.gold = 77;
		choose(game, 3);
		// Choice 0 under the second question writes the first save slot.
		choose(game, 0);
		frames(game, 5);
		assertNotNull(Text.loadRecord("record1"));

		// restart keeps the records, so the slot menu finds record1.
		game = restart();
		press(game, CONFIRM);
		frames(game, 2);
		// The second slot is empty, so confirming it opens no message and loads no party.
		press(game, DOWN);
		press(game, CONFIRM);
		frames(game, 2);
		assertTrue(game.messageBox.isClosed());
		assertEquals(0, game.party.size());
		// The choice made before the save is not saved: the resumed lines must not depend on it.
		game.choice = 1;
		press(game, UP);
		press(game, CONFIRM);
		frames(game, 2);
		assertEquals("\u8BFB\u53D6\u6210\u529F", field(game.messageBox, "text"));
		// Loading restores the gold and the three party members saved with the slot.
		assertEquals(77, game.gold);
		assertEquals(3, game.party.size());
		frames(game, 30);
		awaitMessage(game);
		assertNull(field(game, "top"));
		assertEquals("\u8981\u505A\u4EC0\u4E48\uFF1F", field(game.messageBox, "text"));
	}

	@Test
	public void soundAndNetworkLandInTheConfigAndExitStopsTheLoop() throws Exception {
		BattleContext game = newGame();
		press(game, DOWN, 3);
		press(game, CONFIRM);
		frames(game, 2);
		press(game, DOWN);
		press(game, CONFIRM);
		frames(game, 2);
		// Volume is 40 per sound level, so level 2 gives 80.
		assertEquals(2, GameCanvas.soundLevel);
		assertEquals(80, field(MusicPlayer.getInstance(), "volume"));
		press(game, DOWN, 2);
		press(game, CONFIRM);
		frames(game, 2);
		press(game, DOWN);
		press(game, CONFIRM);
		frames(game, 2);
		assertFalse(GameCanvas.useProxy);
		press(game, DOWN, 3);
		// Exit stops the canvas loop and saves the config, with the sound level in byte 0 and the
		// proxy flag in byte 1 (0 for off).
		press(game, CONFIRM);
		assertEquals(Boolean.FALSE, field(canvas, "running"));
		byte[] config = Text.loadRecord("config");
		assertEquals(2, config[0]);
		assertEquals(0, config[1]);

		GameCanvas.soundLevel = 1;
		GameCanvas.useProxy = true;
		// A new canvas reads the config record back and overwrites the values set just before.
		new GameCanvas(midlet);
		assertEquals(2, GameCanvas.soundLevel);
		assertFalse(GameCanvas.useProxy);
		// The record is deleted and the defaults are put back, so later tests start at level 1
		// with the proxy on.
		RecordStore.deleteRecordStore("config");
		GameCanvas.soundLevel = 1;
		GameCanvas.useProxy = true;
	}

	@Test
	public void leavingWorksOnceTheStoryEventHasRun() throws Exception {
		BattleContext game = newGame();
		Field running = GameCanvas.class.getDeclaredField("running");
		running.setAccessible(true);
		// Forced to true so the test can see whether the leave row stops the loop.
		running.set(canvas, Boolean.TRUE);
		press(game, DOWN, 7);
		press(game, CONFIRM);
		frames(game, 2);
		// Before flag 99 is set, the leave row keeps the loop running and the title stays on top.
		assertEquals(Boolean.TRUE, running.get(canvas));
		assertSame(field(game, "title"), field(game, "top"));

		game.runScript(new String[] { "trigger", "99" }, false);
		game.runScript(new String[] { "title" }, false);
		frames(game, 2);
		press(game, CONFIRM);
		// After flag 99 is triggered, one confirm on the reopened title stops the loop.
		assertEquals(Boolean.FALSE, running.get(canvas));
		running.set(canvas, Boolean.TRUE);
	}

	@Test
	public void theHelpPageScrolls() throws Exception {
		BattleContext game = newGame();
		press(game, DOWN, 6);
		press(game, CONFIRM);
		frames(game, 2);
		Input.setState(true, DOWN);
		frames(game, 10);
		Input.setState(false, DOWN);
		int scrolled = ((Integer)field(field(game, "title"), "scrollY")).intValue();
		assertTrue(scrolled < 0);
		Input.setState(true, UP);
		frames(game, 40);
		Input.setState(false, UP);
		// Holding DOWN makes scrollY negative; holding UP for longer brings it back, and it stops
		// at 0.
		assertEquals(0, ((Integer)field(field(game, "title"), "scrollY")).intValue());
	}
}
