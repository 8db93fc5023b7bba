package unnamed;

/**
 * An item, a piece of equipment or a skill. targetType picks who it reaches (see BattleScreen),
 * count is how many are owned and state how many of those are equipped.
 */
public final class Item {
	public int id;
	public byte targetType;
	public String name;
	public String description;
	public short price;
	public short[] statusChanges;
	public short[] params;
	public byte menuList;
	public byte count;
	public byte state;

	public Item(int id, byte targetType, String name, String description, short price, short[] statusChanges, short[] params) {
		this.id = id;
		this.targetType = targetType;
		this.name = name;
		this.description = description;
		this.price = price;
		this.statusChanges = statusChanges;
		this.params = params;
	}
}
