/*
 * Brings back the sound prompt on a new game and checks that confirming it starts the game at
 * sound level 1, with volume 40 and track 0.mid.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void soundPromptOpensTheTitleMenuWithTheVolumeSet() throws Exception {
		BattleContext game = Emulator.newGame();
		SettingsScreen.gameStarted = false;
		GameCanvas.soundLevel = 0;
		Emulator.frames(game, 2);
		assertFalse(SettingsScreen.gameStarted);
		Emulator.press(game, Emulator.CONFIRM);
		Emulator.frames(game, 2);
		assertTrue(SettingsScreen.gameStarted);
		assertEquals(1, GameCanvas.soundLevel);
		assertEquals(40, Emulator.field(MusicPlayer.getInstance(), "volume"));
		assertEquals("0.mid", MusicPlayer.getInstance().currentTrack);
	}
}
