package unnamed;

/**
 * A unit's template. Its sounds are read from the data, but nothing plays them.
 */
public final class UnitType {
	public String name;
	public int[] values;
	public short[] skills;
	public short[] drops;

	public UnitType(String name, int[] values, short[] skills, short[] drops, short[] sounds) {
		this.name = name;
		this.values = values;
		this.skills = skills;
		this.drops = drops;
	}
}
