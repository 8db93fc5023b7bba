/*
 * Checks the message box through showDialog: a long text that takes two confirms, a choice cursor
 * that stops at both ends and writes the pick to game.choice, and a centered message that closes
 * by itself.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

public class MessageBoxTest {
	@Test
	public void longTextPagesOnConfirm() throws Exception {
		BattleContext game = newGame();
		// The text spans two pages, so the first confirm only turns the page and the second closes
		// the box.
		game.showDialog(-1, 0, "\u5F88\u4E45\u5F88\u4E45\u4EE5\u524D\u5F88\u4E45\u5F88\u4E45\u4EE5\u524D\u5F88\u4E45\u5F88\u4E45\u4EE5\u524D\u5F88\u4E45\u5F88\u4E45\u4EE5\u524D", null, false);
		frames(game, 30);
		press(game, CONFIRM);
		assertFalse(game.messageBox.isClosed());
		frames(game, 30);
		press(game, CONFIRM);
		assertTrue(game.messageBox.isClosed());
		assertEquals(0, game.modalCount);
	}

	@Test
	public void choicesMoveAndStopAtTheEnds() throws Exception {
		BattleContext game = newGame();
		// Set to 9 first, so the last assert shows that the confirm wrote the pick.
		game.choice = 9;
		game.showDialog(1, 0, "\u54EA\u4E2A\uFF1F", "A|B|C", false);
		// Speaker 1 puts a name in parentheses before the text.
		assertEquals("(\u674E\u900D\uFF1A)\u54EA\u4E2A\uFF1F", field(game.messageBox, "text"));
		frames(game, 10);
		press(game, LEFT);
		assertEquals(0, field(game.messageBox, "selected"));
		press(game, RIGHT, 4);
		assertEquals(2, field(game.messageBox, "selected"));
		press(game, CONFIRM);
		assertEquals(2, game.choice);
	}

	@Test
	public void aCenteredMessageClosesByItself() throws Exception {
		BattleContext game = newGame();
		game.showDialog(-1, 0, "\u8BFB\u53D6\u6210\u529F", null, true);
		// A second show while a message is open does not replace it: the first text stays and
		// closes by itself on frame 23.
		game.messageBox.show("x", 0, "second", null, true);
		frames(game, 22);
		assertFalse(game.messageBox.isClosed());
		assertEquals("\u8BFB\u53D6\u6210\u529F", field(game.messageBox, "text"));
		frames(game, 1);
		assertTrue(game.messageBox.isClosed());
		assertEquals(0, game.busyCount);
	}
}
