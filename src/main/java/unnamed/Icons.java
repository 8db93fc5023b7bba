/*
 * Caches portrait sprites in a static table keyed by IntKey, and unloadAll empties it so later
 * requests load the files again.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Portraits, loaded once from /icon/<id>.png.
 */
public final class Icons {
	private static Hashtable icons = new Hashtable();

	public static Sprite get(int id) {
		IntKey key = new IntKey(id);
		Sprite icon = (Sprite)icons.get(key);
		if (icon == null) {
			Text.loadResource("/icon/" + id + ".png", null);
			// Reads the shared loaded image before releaseResource clears it.
			icon = new Sprite(Text.loadedImages, Text.loadedFrames);
			Text.releaseResource();
			icons.put(key, icon);
		}
		return icon;
	}

	public static void unloadAll() {
		icons.clear();
	}
}
