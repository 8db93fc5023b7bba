/*
 * Scans key pairs stored as two-short arrays for one equal to both numbers, returning the values
 * array on a match or null otherwise.
 */
package unnamed;

public final class PairTable {
    private Object[] keys;
    private Object[] values;

    public PairTable(Object[] keys, Object[] values) {
        this.keys = keys;
        this.values = values;
    }

    public final Object[] find(int key1, int key2) {
        for(int i = 0; i < this.keys.length; ++i) {
            short[] entry;
            if((entry = (short[])this.keys[i])[0] == key1 && entry[1] == key2) {
                return this.values;
            }
        }

        return null;
    }
}
