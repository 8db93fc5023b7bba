package unnamed;

public final class UnitType {
	public String name;
	public int[] values;
	public short[] skills;
	public short[] extras;
	public short[] sounds;

	public UnitType(String name, int[] values, short[] skills, short[] extras, short[] sounds) {
		this.name = name;
		this.values = values;
		this.skills = skills;
		this.extras = extras;
		this.sounds = sounds;
	}
}
