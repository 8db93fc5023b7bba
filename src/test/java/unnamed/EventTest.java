/*
 * Takes a new game to the hub, follows two nested choices back to the hub's question, then picks
 * the title entry and checks that it clears the party and the gold.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

public class EventTest {
	@Test
	public void hubLinesBranchOnTheChoiceAndTitleRestoresTheStart() throws Exception {
		BattleContext game = newGame();
		hub(game);
		assertEquals(3, game.party.size());
		game.gold = 50;
		choose(game, 3);
		awaitMessage(game);
		assertEquals("\u5176\u4ED6\u4E8B\u60C5\uFF1F", field(game.messageBox, "text"));
		choose(game, 2);
		awaitMessage(game);
		assertEquals("\u8981\u505A\u4EC0\u4E48\uFF1F", field(game.messageBox, "text"));
		// No save record exists yet, since newGame deletes every record store.
		assertNull(Text.loadRecord("record1"));
		choose(game, 3);
		choose(game, 1);
		frames(game, 2);
		assertSame(field(game, "title"), field(game, "top"));
		assertEquals(0, game.party.size());
		assertEquals(0, game.gold);
	}
}
