/*
 * Wraps an int so that equal values hash and compare equal as Hashtable keys.
 */
package unnamed;

/**
 * A Hashtable key compared by value.
 */
public final class IntKey {
	public int value;

	public IntKey() {
	}

	public IntKey(int value) {
		this.value = value;
	}

	public boolean equals(Object other) {
		return other instanceof IntKey && ((IntKey)other).value == this.value;
	}

	public int hashCode() {
		return this.value;
	}
}
