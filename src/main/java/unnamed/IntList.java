/*
 * Appends ints to a fixed array; size counts them and the capacity never grows.
 */
package unnamed;

public final class IntList {
	private int[] items;
	public int size;

	public IntList(int capacity) {
		this.items = new int[capacity];
	}

	public final void add(int item) {
		this.items[this.size++] = item;
	}

	public final int get(int index) {
		return this.items[index];
	}
}
