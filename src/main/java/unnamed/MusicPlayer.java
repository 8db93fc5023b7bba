/*
 * Keeps one shared player. play closes any current player, then creates, realizes, sets the loop
 * count on and starts a new one from the named resource, and applies the stored volume. The volume
 * is kept even while there is no player, so the next track starts at it.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one MIDI resource at a time. A player the device cannot make is skipped.
 */
public final class MusicPlayer {
	private static MusicPlayer instance;
	public String currentTrack;
	private Player player;
	private int volume = 100;

	public static MusicPlayer getInstance() {
		if (instance == null) {
			instance = new MusicPlayer();
		}
		return instance;
	}

	/**
	 * loops is the play count, -1 for ever.
	 */
	public final void play(String name, int loops) {
		stop();
		this.currentTrack = name;
		try {
			this.player = Manager.createPlayer(getClass().getResourceAsStream("/" + name), "audio/midi");
			this.player.realize();
			this.player.setLoopCount(loops);
			// This follows realize, because a player's controls can only be fetched once it is
			// realized.
			setVolume(this.volume);
			this.player.start();
		} catch (Exception e) {
			// With no player left, stop and setVolume skip it until the next play.
			this.player = null;
		}
	}

	public final void stop() {
		if (this.player != null) {
			try {
				this.player.close();
			} catch (Exception ignored) {}
			this.player = null;
		}
	}

	public final void setVolume(int volume) {
		this.volume = volume;
		if (this.player != null) {
			VolumeControl control = (VolumeControl)this.player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
		}
	}
}
