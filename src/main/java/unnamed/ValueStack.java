/*
 * An int stack on a fixed array. clear only resets size, and pop or peek on an empty stack throw
 * ArrayIndexOutOfBoundsException.
 */
package unnamed;

public final class ValueStack {
	private int[] values;
	private int size;

	public ValueStack(int capacity) {
		this.values = new int[capacity];
	}

	public final void push(int value) {
		this.values[this.size++] = value;
	}

	public final int pop() {
		return this.values[--this.size];
	}

	public final int peek() {
		return this.values[this.size - 1];
	}

	public final void clear() {
		this.size = 0;
	}
}
