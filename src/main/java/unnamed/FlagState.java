package unnamed;

/**
 * A story flag. data holds the lines of the event it starts, each a String[] of words.
 */
public final class FlagState {
	public int id;
	public boolean active;
	public boolean toggles;
	public Object[] data;

	public FlagState(int id, boolean active, boolean toggles, Object[] data) {
		this.id = id;
		this.active = active;
		this.toggles = toggles;
		this.data = data;
	}
}
