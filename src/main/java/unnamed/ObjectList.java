package unnamed;

/**
 * A list that is also read as a queue: poll takes from the front.
 */
public final class ObjectList {
	private Object[] items;
	public int size;

	public ObjectList(int capacity) {
		this.items = new Object[capacity];
	}

	public final void add(Object item) {
		this.items[this.size++] = item;
	}

	public final Object get(int index) {
		return this.items[index];
	}

	public final Object poll() {
		Object first = this.items[0];
		System.arraycopy(this.items, 1, this.items, 0, --this.size);
		this.items[this.size] = null;
		return first;
	}

	public final void clear() {
		while (this.size > 0) {
			this.items[--this.size] = null;
		}
	}
}
