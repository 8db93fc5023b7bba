package unnamed;

/**
 * A menu row: its label and the list it opens (-1 for none).
 */
public final class Choice {
	public String label;
	public int target;

	public Choice(String label, int target) {
		this.label = label;
		this.target = target;
	}
}
