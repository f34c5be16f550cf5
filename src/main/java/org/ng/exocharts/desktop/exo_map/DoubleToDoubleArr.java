/*
 * Maps double keys to double arrays held by reference, in an open-addressing table with linear
 * probing. A NaN in the keys array marks a free slot, so NaN keys can't be stored. Keys match by
 * raw bit pattern, so -0.0 and 0.0 are separate keys. The table doubles once assigned reaches
 * resizeAt. KeysContainer and ValuesContainer read the current arrays and count and walk the slots
 * in the same index order, so their elements pair up.
 */
package org.ng.exocharts.desktop.exo_map;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class DoubleToDoubleArr {

    private static final double FREE_KEY = Double.NaN;

    private double[] keys;
    private double[][] values;
    private int assigned;

    private int mask;
    private int resizeAt;
    private double loadFactor;

    public DoubleToDoubleArr() {
        this(16, 0.75);
    }

    public DoubleToDoubleArr(int expectedElements, double loadFactor) {
        this.loadFactor = loadFactor;
        // The defaults give ceil(16 / 0.75) = 22, which rounds up to 32 slots with resizeAt 24.
        // The floor of 4 keeps the table from being empty.
        int capacity = nextPowerOfTwo(Math.max(4, (int)Math.ceil(expectedElements / loadFactor)));
        keys = new double[capacity];
        values = new double[capacity][];
        mask = capacity - 1;
        resizeAt = (int)(capacity * loadFactor);
        assigned = 0;
        // Every slot must start as NaN, because a zero-filled double array would read as full of
        // 0.0 keys.
        for (int i = 0; i < capacity; i++) {
            keys[i] = FREE_KEY;
        }
    }

    // Insert key:double[] pair
    public void put(double key, double[] value) {
        if (Double.isNaN(key)) {
            throw new IllegalArgumentException("NaN keys not supported");
        }
        int slot = hashKey(key) & mask;
        // The probe covers at most one pass over the table. The 24th insert into 32 slots reaches
        // resizeAt and doubles the table to 64 slots with resizeAt 48.
        for (int probeCount = 0; probeCount <= mask; probeCount++) {
            double existing = keys[slot];
            if (Double.isNaN(existing)) {
                keys[slot] = key;
                // The array itself is kept, not a copy, so later changes by the caller show
                // through get.
                values[slot] = value;
                assigned++;
                if (assigned >= resizeAt) rehash();
                return;
            } else if (Double.doubleToRawLongBits(existing) == Double.doubleToRawLongBits(key)) {
                values[slot] = value;
                return;
            }
            slot = (slot + 1) & mask; // linear probing
        }
        throw new IllegalStateException("Hash table is full (this should never happen)");
    }

    // Get value (double[])
    public double[] get(double key) {
        if (Double.isNaN(key)) return null;
        int slot = hashKey(key) & mask;
        long keyBits = Double.doubleToRawLongBits(key);
        // The probe stops at the first free slot, which means the key is absent.
        while (true) {
            double existing = keys[slot];
            if (Double.isNaN(existing)) return null; // not found
            else if (Double.doubleToRawLongBits(existing) == keyBits) return values[slot];
            slot = (slot + 1) & mask;
        }
    }

    // Size
    public int size() {
        return assigned;
    }

    // KeysContainer (boxed Double elements)
    public KeysContainer keys() {
        return new KeysContainer();
    }

    // ValuesContainer (double[] elements)
    public ValuesContainer values() {
        return new ValuesContainer();
    }

    // INTERNAL

    private int hashKey(double key) {
        // Folds the 64 bits into 32, then folds the high 16 bits into the low 16, because only the
        // low bits survive & mask.
        long bits = Double.doubleToRawLongBits(key);
        int hash = (int)(bits ^ (bits >>> 32));
        hash ^= (hash >>> 16);
        return hash;
    }

    private void rehash() {
        double[] oldKeys = keys;
        double[][] oldValues = values;
        int newCapacity = keys.length * 2;
        keys = new double[newCapacity];
        values = new double[newCapacity][];
        mask = newCapacity - 1;
        resizeAt = (int)(newCapacity * loadFactor);
        // Reset to zero because put below counts every reinserted entry again.
        assigned = 0;
        for (int i = 0; i < newCapacity; i++) {
            keys[i] = FREE_KEY;
        }
        for (int i = 0; i < oldKeys.length; i++) {
            if (!Double.isNaN(oldKeys[i])) {
                put(oldKeys[i], oldValues[i]);
            }
        }
    }

    /**
     * Copies the highest set bit of v-1 into all lower bits, then adds one. For example, 22
     * becomes 21 (10101), then 31 (11111), then 32, while an exact power such as 32 stays the
     * same.
     */
    private static int nextPowerOfTwo(int v) {
        v--;
        v |= v >> 1;
        v |= v >> 2;
        v |= v >> 4;
        v |= v >> 8;
        v |= v >> 16;
        return v + 1;
    }

    // KeysContainer as a Java Set<Double> (for boxed usage)
    public class KeysContainer extends AbstractSet<Double> {
        public int size() {
            return assigned;
        }

        @Override
        public Iterator<Double> iterator() {
            return new Iterator<Double>() {
                private int ptr = 0;
                private int found = 0;

                // found counts the keys already returned, so iteration stops after assigned keys
                // without scanning the trailing free slots.
                public boolean hasNext() {
                    return found < assigned;
                }

                public Double next() {
                    if (found >= assigned) throw new NoSuchElementException();
                    // Each call resumes the scan at ptr and skips free NaN slots.
                    double[] k = keys;
                    while (ptr < k.length) {
                        double val = k[ptr++];
                        if (!Double.isNaN(val)) {
                            found++;
                            return val;
                        }
                    }
                    throw new NoSuchElementException();
                }
            };
        }

        // toArrayPrimitive for a double[] of keys
        public double[] toArrayPrimitive() {
            // Packs the keys in slot order into an array of exactly assigned entries.
            double[] result = new double[assigned];
            int idx = 0;
            for (int i = 0; i < keys.length; i++) {
                if (!Double.isNaN(keys[i])) result[idx++] = keys[i];
            }
            return result;
        }
    }

    // ValuesContainer as a collection of double[]
    public class ValuesContainer extends AbstractCollection<double[]> {
        public int size() {
            return assigned;
        }

        @Override
        public Iterator<double[]> iterator() {
            return new Iterator<double[]>() {
                private int ptr = 0;
                private int found = 0;

                public boolean hasNext() {
                    return found < assigned;
                }

                public double[] next() {
                    if (found >= assigned) throw new NoSuchElementException();
                    double[] k = keys;
                    double[][] v = values;
                    while (ptr < k.length) {
                        int currentIdx = ptr;
                        ptr++;
                        if (!Double.isNaN(k[currentIdx])) {
                            found++;
                            // Returns the stored array itself, not a copy.
                            return v[currentIdx];
                        }
                    }
                    throw new NoSuchElementException();
                }
            };
        }

        // toArrayRaw for a double[][] of values
        public double[][] toArrayRaw() {
            // Holds the value references in slot order, so result[i] pairs with
            // toArrayPrimitive()[i] while the map is unchanged.
            double[][] result = new double[assigned][];
            int idx = 0;
            for (int i = 0; i < keys.length; i++) {
                if (!Double.isNaN(keys[i])) {
                    result[idx++] = values[i];
                }
            }
            return result;
        }
    }
}
