package org.ng.exocharts.desktop.exo_map;

import java.util.Collection;
import java.util.Set;

/**
 * Optimized implementation of {@link IExoMap} for value sizes of exactly 3.
 * <p>
 * This implementation eliminates loop overhead by manually
 * expanding the 3 value components into the flat storage array.
 */
public class TurboMap3 implements IExoMap {
    /**
     * Each slot owns three consecutive entries in flatVals, starting at pos * 3.
     */
    private static final int VALUE_SIZE = 3;

    /**
     * Key bits stored after -0.0 is folded into 0.0. occupied, not the bits, marks a live slot.
     */
    long[] keys; // Stored as bits
    boolean[] occupied;

    // Value Storage: 3 slots for every row
    double[] flatVals;

    private int mask;
    int size;
    private int maxFill;

    /**
     * The table never has fewer than 8 slots. Example: expectedSize 10 gives ceil(16.67) = 17, a
     * table of 32 and maxFill 19.
     */
    public TurboMap3(int expectedSize) {
        int n = tableSizeFor(Math.max(8, (int) Math.ceil(expectedSize / 0.6f)));
        this.keys = new long[n];
        this.occupied = new boolean[n];
        this.flatVals = new double[n * VALUE_SIZE];
        this.mask = n - 1;
        this.maxFill = (int) (n * 0.6f);
        this.size = 0;
    }

    private static int tableSizeFor(int cap) {
        int n = -1 >>> Integer.numberOfLeadingZeros(cap - 1);
        return (n < 0) ? 1 : n + 1;
    }

    /**
     * Folds the high half into the low half so the bits picked by mask depend on the whole key.
     */
    private static long hash(long x) {
        x ^= x >>> 32;
        x *= 0x9e3779b97f4a7c15L;
        x ^= x >>> 32;
        return x;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public int valueSize() {
        return VALUE_SIZE;
    }

    /**
     * Returns a new array containing the values for the specified key.
     *
     * @param key The double key to look up.
     * @return A double array of length {@code VALUE_SIZE} containing the values,
     *         or null if the key is not found.
     */
    @Override
    public double[] get(double key) {
        // -0.0 == 0.0 is true, so -0.0 is rewritten as +0.0. Without this the two keys would have
        // different bits and separate slots.
        if (key == 0.0) key = 0.0;
        long k = Double.doubleToLongBits(key);
        int pos = (int) hash(k) & mask;

        if (occupied[pos] && keys[pos] == k) {
            int offset = pos * VALUE_SIZE;
            return new double[] { flatVals[offset], flatVals[offset+1], flatVals[offset+2] };
        }

        // Nothing is ever removed, so an empty home slot means the key is absent.
        if (!occupied[pos]) return null;

        pos = (pos + 1) & mask;
        while (occupied[pos]) {
            if (keys[pos] == k) {
                int offset = pos * VALUE_SIZE;
                return new double[] { flatVals[offset], flatVals[offset+1], flatVals[offset+2] };
            }
            pos = (pos + 1) & mask;
        }
        return null;
    }

    /**
     * Looks up the value for the specified key and populates the provided buffer.
     *
     * @param key The double key to look up.
     * @param out The destination buffer to store the values. Must have length {@code >= VALUE_SIZE}.
     * @return {@code true} if the key was found and values copied; {@code false} otherwise.
     * @throws ArrayIndexOutOfBoundsException if {@code out.length} is less than {@code VALUE_SIZE}.
     */
    @Override
    public boolean get(double key, double[] out) {
        // The length of out is not checked. Entries from index 3 onward in a longer array are left
        // untouched.
        if (key == 0.0) key = 0.0;
        long k = Double.doubleToLongBits(key);
        int pos = (int) hash(k) & mask;

        if (occupied[pos] && keys[pos] == k) {
            int offset = pos * VALUE_SIZE;
            out[0] = flatVals[offset];
            out[1] = flatVals[offset+1];
            out[2] = flatVals[offset+2];
            return true;
        }

        if (!occupied[pos]) return false;

        pos = (pos + 1) & mask;
        while (occupied[pos]) {
            if (keys[pos] == k) {
                int offset = pos * VALUE_SIZE;
                out[0] = flatVals[offset];
                out[1] = flatVals[offset+1];
                out[2] = flatVals[offset+2];
                return true;
            }
            pos = (pos + 1) & mask;
        }

        return false;
    }

    @Override
    public void put(double key, double[] value) {
        if(value.length != VALUE_SIZE) {
            throw new IllegalArgumentException("Len!="+VALUE_SIZE);
        }
        // The length is checked before unpacking, so a short array fails with
        // IllegalArgumentException rather than an index error.
        put(key, value[0], value[1], value[2]);
    }

    /**
     * specialized put for arity 3, avoids the overhead of array allocation
     * from the generic interface.
     */
    public void put(double key, double v0, double v1, double v2) {
        if (key == 0.0) key = 0.0;
        long k = Double.doubleToLongBits(key);
        int pos = (int) hash(k) & mask;

        if (occupied[pos] && keys[pos] == k) {
            int offset = pos * VALUE_SIZE;
            flatVals[offset] = v0;
            flatVals[offset+1] = v1;
            flatVals[offset+2] = v2;
            return;
        }

        // The probe always ends because size stays at or below maxFill, which is below table
        // length, leaving a free slot.
        while (occupied[pos]) {
            if (keys[pos] == k) {
                int offset = pos * VALUE_SIZE;
                flatVals[offset] = v0;
                flatVals[offset+1] = v1;
                flatVals[offset+2] = v2;
                return;
            }
            pos = (pos + 1) & mask;
        }

        keys[pos] = k;
        occupied[pos] = true;

        int offset = pos * VALUE_SIZE;
        flatVals[offset] = v0;
        flatVals[offset+1] = v1;
        flatVals[offset+2] = v2;

        // Only new keys grow size. Doubling keeps the length a power of two, so mask stays valid.
        if (++size > maxFill) {
            rehash(keys.length << 1);
        }
    }

    /**
     * specialized set method to update a single component of an existing key.
     */
    public boolean set(double key, int index, double value) {
        if (index < 0 || index >= VALUE_SIZE) throw new IndexOutOfBoundsException();
        if (key == 0.0) key = 0.0;
        long k = Double.doubleToLongBits(key);
        int pos = (int) hash(k) & mask;

        while (occupied[pos]) {
            if (keys[pos] == k) {
                flatVals[pos * VALUE_SIZE + index] = value;
                return true;
            }
            pos = (pos + 1) & mask;
        }
        return false;
    }

    /**
     * Keys are already distinct, so each goes to the first free slot from its new home with no key
     * comparison.
     */
    private void rehash(int newN) {
        long[] oldK = keys;
        boolean[] oldOcc = occupied;
        double[] oldV = flatVals;
        keys = new long[newN];
        occupied = new boolean[newN];
        flatVals = new double[newN * VALUE_SIZE];
        mask = newN - 1;
        maxFill = (int) (newN * 0.6f);

        for (int i = 0; i < oldK.length; i++) {
            if (oldOcc[i]) {
                long k = oldK[i];
                int pos = (int) hash(k) & mask;
                while (occupied[pos]) pos = (pos + 1) & mask;

                keys[pos] = k;
                occupied[pos] = true;

                int oldOffset = i * VALUE_SIZE;
                int newOffset = pos * VALUE_SIZE;

                flatVals[newOffset] = oldV[oldOffset];
                flatVals[newOffset + 1] = oldV[oldOffset + 1];
                flatVals[newOffset + 2] = oldV[oldOffset + 2];
            }
        }
    }

    // Specialized Iterator Visitor
    /**
     * Performs the given action for each valid key-value triplet in the map.
     */
    public void forEach(TriDoubleConsumer consumer) {
        for(int i=0; i<occupied.length; i++) {
            if(occupied[i]) {
                int offset = i * VALUE_SIZE;
                consumer.accept(Double.longBitsToDouble(keys[i]),
                        flatVals[offset],
                        flatVals[offset+1],
                        flatVals[offset+2]);
            }
        }
    }

    @Override
    public Collection<double[]> values() {
        return new Map3ValueCollection(this);
    }

    @Override
    public Set<Double> keys() {
        return new Map3KeySet(this);
    }

    @Override
    public void close() {
        // After this, any call that touches the arrays throws NullPointerException.
        keys = null;
        occupied = null;
        flatVals = null;
    }

    /**
     * Represents an operation that accepts a double key and three double values.
     * <p>
     * This is optimized for primitive 3-arity operations to avoid boxing/unboxing overhead.
     */
    @FunctionalInterface
    public interface TriDoubleConsumer {
        /**
         * Performs this operation on the given arguments.
         *
         * @param key The double key.
         * @param v0 The first value component.
         * @param v1 The second value component.
         * @param v2 The third value component.
         */
        void accept(double key, double v0, double v1, double v2);
    }
}
