/*
 * Maps double keys to fixed-length rows of doubles using one open-addressing table with linear
 * probing. Slot i holds its key bits in keys[i], its presence flag in occupied[i] and its row in
 * flatVals starting at i * valueSize. Every lookup and insert normalizes the key, hashes its bit
 * pattern, masks it to a slot and walks forward until it meets the key or an empty slot. Nothing
 * is ever removed, so an empty slot always ends a search. put doubles the table once size passes
 * maxFill, and the keys() and values() views walk the live arrays in slot order.
 */
package org.ng.exocharts.desktop.exo_map;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class TurboOnHeapMap implements IExoMap {

    // Open addressing configuration
    private static final float LOAD_FACTOR = 0.66f;
    /**
     * Every row is exactly this many doubles; put and get(key, out) reject arrays of any other
     * length.
     */
    private final int valueSize;

    // The key array (raw longs, no objects)
    // We store raw double bits as long
    long[] keys;

    // Value array: contiguous primitive array for all values
    // size = (capacity * valueSize)
    private double[] flatVals;

    // Flag array to know if slot is occupied
    boolean[] occupied;

    // Metadata
    private int mask; // capacity - 1
    int size;      // current elements
    /**
     * Set to (int)(capacity * 0.66), which stays below capacity, so at least one slot is always
     * empty and every probe loop terminates.
     */
    private int maxFill; // trigger for resize

    public TurboOnHeapMap(int valueSize, int expectedSize) {
        if (valueSize <= 0) throw new IllegalArgumentException("Value size must be positive");
        this.valueSize = valueSize;

        // Sizes for the expected count at 0.66 load, with a floor of 8, rounded up to a power of
        // two: expectedSize 100 gives ceil(151.5) = 152, then 256 slots and maxFill 168;
        // expectedSize 0 gives 8 slots and maxFill 5.
        int n = tableSizeFor(Math.max(8, (int) Math.ceil(expectedSize / LOAD_FACTOR)));
        this.keys = new long[n];
        this.occupied = new boolean[n];
        this.flatVals = new double[n * valueSize];
        this.mask = n - 1;
        this.maxFill = (int) (n * LOAD_FACTOR);
        this.size = 0;
    }

    private static int tableSizeFor(int cap) {
        // Smallest power of two not below cap, for cap of 2 or more: cap 152 gives
        // numberOfLeadingZeros(151) = 24, -1 >>> 24 = 255, so 256.
        int n = -1 >>> Integer.numberOfLeadingZeros(cap - 1);
        return (n < 0) ? 1 : n + 1;
    }

    private static long hash(long x) {
        // Folds the high 32 bits into the low ones, multiplies by an odd 64-bit constant to spread
        // them, and folds again, because callers keep only the low bits after the int cast and the
        // mask.
        x ^= x >>> 32;
        x *= 0x9e3779b97f4a7c15L;
        x ^= x >>> 32;
        return x;
    }

    @Override
    public int size() { return size; }

    @Override
    public int valueSize() { return valueSize; }

    @Override
    public double[] get(double key) {
        // -0.0 == 0.0 is true, so negative zero is rewritten to positive zero and both find the
        // same entry; doubleToLongBits also collapses every NaN to one bit pattern, so NaN keys
        // match each other.
        if (key == 0.0) key = 0.0;
        long k = Double.doubleToLongBits(key);
        int pos = (int) hash(k) & mask;
        // The first probe is unrolled; the loop below continues linearly, wrapping through the
        // mask, and stops at the first empty slot.
        if (occupied[pos]) {
            if (keys[pos] == k) return extractValues(pos);
            pos = (pos + 1) & mask;
            while (occupied[pos]) {
                if (keys[pos] == k) return extractValues(pos);
                pos = (pos + 1) & mask;
            }
        }
        return null;
    }

    @Override
    public boolean get(double key, double[] out) {
        // Fills the caller's buffer instead of allocating; on a miss it returns false and leaves
        // out unchanged.
        if (out.length != valueSize) throw new IllegalArgumentException("Output array must have length " + valueSize);
        if (key == 0.0) key = 0.0;
        long k = Double.doubleToLongBits(key);
        int pos = (int) hash(k) & mask;
        if (occupied[pos]) {
            if (keys[pos] == k) { extractValuesInto(pos, out); return true; }
            pos = (pos + 1) & mask;
            while (occupied[pos]) {
                if (keys[pos] == k) { extractValuesInto(pos, out); return true; }
                pos = (pos + 1) & mask;
            }
        }
        return false;
    }

    /**
     * Returns a fresh copy of the row, so changing the result does not change the map.
     */
    final double[] extractValues(int pos) {
        int offset = pos * valueSize;
        double[] result = new double[valueSize];
        for (int i = 0; i < valueSize; i++) result[i] = flatVals[offset + i];
        return result;
    }

    /** Extracts values into the provided output array (iterative implementation). */
    private void extractValuesInto(int pos, double[] out) {
        int offset = pos * valueSize;
        for (int i = 0; i < valueSize; i++) out[i] = flatVals[offset + i];
    }

    @Override
    public void put(double key, double[] value) {
        if (value.length != valueSize) {
            throw new IllegalArgumentException("Value array must have length " + valueSize);
        }
        if (key == 0.0) key = 0.0;
        long k = Double.doubleToLongBits(key);
        int pos = (int) hash(k) & mask;
        // Iterative probing loop
        while (occupied[pos]) {
            // A matching key overwrites its row in place and size stays the same.
            if (keys[pos] == k) {
                // Update existing
                int offset = pos * valueSize;
                for (int i = 0; i < valueSize; i++) {
                    flatVals[offset + i] = value[i];
                }
                return;
            }
            pos = (pos + 1) & mask;
        }
        // Insert new
        keys[pos] = k;
        occupied[pos] = true;
        int offset = pos * valueSize;
        for (int i = 0; i < valueSize; i++) {
            flatVals[offset + i] = value[i];
        }
        // size is counted after the new entry is stored: with 8 slots the sixth insert makes size
        // 6 > 5 and the table grows to 16 slots.
        if (++size > maxFill) {
            rehash(keys.length << 1);
        }
    }

    /**
     * Rebuilds the arrays at newN slots and reinserts each occupied slot. Old keys are already
     * distinct, so it only probes for an empty slot and never compares keys.
     */
    private void rehash(int newN) {
        long[] oldK = keys;
        boolean[] oldOcc = occupied;
        double[] oldV = flatVals;
        keys = new long[newN];
        occupied = new boolean[newN];
        flatVals = new double[newN * valueSize];
        mask = newN - 1;
        maxFill = (int) (newN * LOAD_FACTOR);
        // Re-hash iteratively
        for (int i = 0; i < oldK.length; i++) {
            if (oldOcc[i]) {
                long k = oldK[i];
                int pos = (int) hash(k) & mask;
                // Probe to find a free slot
                while (occupied[pos]) {
                    pos = (pos + 1) & mask;
                }
                keys[pos] = k;
                occupied[pos] = true;
                System.arraycopy(oldV, i * valueSize, flatVals, pos * valueSize, valueSize);
            }
        }
    }

    @Override
    public Collection<double[]> values() {
        // A live view: size and iteration read the map's current fields on each call rather than a
        // snapshot.
        return new AbstractCollection<>() {
            @Override
            public int size() { return size; }

            @Override
            public Iterator<double[]> iterator() {
                return new Iterator<>() {
                    int idx = 0;
                    { advance(); }

                    // Moves idx to the next occupied slot or to occupied.length; the initializer
                    // block runs it once so idx starts on the first entry, which is why hasNext
                    // only compares idx with the length.
                    private void advance() {
                        while (idx < occupied.length && !occupied[idx]) idx++;
                    }

                    @Override
                    public boolean hasNext() { return idx < occupied.length; }

                    @Override
                    public double[] next() {
                        if (!hasNext()) throw new NoSuchElementException();
                        // Each value is a copy from extractValues, returned in slot order, not
                        // insertion order.
                        double[] result = extractValues(idx++);
                        advance();
                        return result;
                    }
                };
            }
        };
    }

    /**
     * Same probe as get, without copying the row.
     */
    public boolean containsKey(double key) {
        if (key == 0.0) key = 0.0;
        long k = Double.doubleToLongBits(key);
        int pos = (int) hash(k) & mask;
        if (!occupied[pos]) return false;
        if (keys[pos] == k) return true;
        pos = (pos + 1) & mask;
        while (occupied[pos]) {
            if (keys[pos] == k) return true;
            pos = (pos + 1) & mask;
        }
        return false;
    }

    @Override
    public Set<Double> keys() {
        return new AbstractSet<>() {
            @Override
            public int size() { return size; }

            @Override
            public boolean contains(Object o) {
                // Non-Double objects, null included, fail the instanceof test before any unboxing.
                return o instanceof Double && containsKey((Double) o);
            }

            @Override
            public Iterator<Double> iterator() {
                return new Iterator<>() {
                    int idx = 0;
                    { advance(); }

                    private void advance() {
                        while (idx < occupied.length && !occupied[idx]) idx++;
                    }

                    @Override
                    public boolean hasNext() { return idx < occupied.length; }

                    @Override
                    public Double next() {
                        if (!hasNext()) throw new NoSuchElementException();
                        // Keys are rebuilt from stored bits, so a key put as -0.0 comes back as
                        // 0.0.
                        Double k = Double.longBitsToDouble(keys[idx]);
                        idx++;
                        advance();
                        return k;
                    }
                };
            }
        };
    }

    /**
     * After this any later call that touches the arrays, such as get, put or iteration, throws
     * NullPointerException; size() still returns the old count.
     */
    @Override
    public void close() {
        // Just null it out
        keys = null;
        occupied = null;
        flatVals = null;
    }
}
