/*
 * Keeps fixed 7-double vectors keyed by double in an open-addressing table with linear probing,
 * made of key bit patterns, occupied flags and a flat value array that gives slot i the seven
 * cells starting at i*7. Every write goes through the scalar put, which probes from hash(bits) &
 * mask, overwrites in place or claims the first empty slot, and doubles the table through rehash
 * once size passes 60% of capacity. Reads can allocate a fresh array, copy into a caller's array,
 * or pass the seven values to a callback, so bulk scans need no allocation. There is no removal,
 * and close makes later table access fail.
 */
package org.ng.exocharts.desktop.exo_map;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * High-performance map with fixed 7-element double[] values.
 * <p>
 * Uses internal storage: long[] keys, boolean[] occupied, double[] flatVals (capacity*7).
 */
public class TurboMap7 implements IExoMap {
    /**
     * Sets the stride of one entry in flatVals and the required length of every value and output
     * array.
     */
    private static final int VALUE_SIZE = 7;

    long[] keys;
    /**
     * Kept apart from keys because bit pattern 0L is the genuine key 0.0 and cannot mark an empty
     * slot.
     */
    boolean[] occupied;
    double[] flatVals;

    private int mask;
    int size;
    /**
     * Set to 60% of the table length; staying at or under it keeps free slots, so every probe loop
     * ends.
     */
    private int maxFill;

    public TurboMap7(final int expectedSize) {
        // For example, expectedSize 10 needs ceil(16.67)=17 slots, rounded up to 32 with maxFill
        // 19; a small or zero size still gets 8 slots.
        final int n = tableSizeFor(Math.max(8, (int) Math.ceil(expectedSize / 0.6f)));
        keys = new long[n];
        occupied = new boolean[n];
        flatVals = new double[n * VALUE_SIZE];
        mask = n - 1;
        maxFill = (int) (n * 0.6f);
        size = 0;
    }

    private static int tableSizeFor(final int cap) {
        // Rounds cap up to a power of two so masking can replace modulo. For cap 17, cap-1=16 has
        // 27 leading zeros, -1>>>27 is 31, so the result is 32.
        final int n = -1 >>> Integer.numberOfLeadingZeros(cap - 1);
        return (n < 0) ? 1 : n + 1;
    }

    /**
     * Masking keeps only the low bits, so the high half of a double's bits, which holds the sign
     * and exponent, is mixed down by the xor and the multiply.
     */
    private static long hash(long x) {
        x ^= (x >>> 32);
        x *= 0x9E3779B97F4A7C15L;
        x ^= (x >>> 32);
        return x;
    }

    @Override
    public int size() { return size; }

    @Override
    public int valueSize() { return VALUE_SIZE; }

    @Override
    public double[] get(double key) {
        // Folds -0.0 into +0.0 so the two equal keys share one entry.
        if (key == 0.0) key = 0.0;
        final long k = Double.doubleToLongBits(key);
        int pos = (int) hash(k) & mask;
        // Stopping at the first empty slot is conclusive because entries are never removed.
        while (occupied[pos]) {
            if (keys[pos] == k) {
                // Copies into a new array, so the caller cannot change the stored values through
                // it.
                final int off = pos * VALUE_SIZE;
                return new double[] {
                        flatVals[off], flatVals[off + 1], flatVals[off + 2], flatVals[off + 3],
                        flatVals[off + 4], flatVals[off + 5], flatVals[off + 6]
                };
            }
            pos = (pos + 1) & mask;
        }
        return null;
    }

    @Override
    public boolean get(double key, double[] out) {
        if (out == null) {
            throw new IllegalArgumentException("Output array cannot be null");
        }
        if (out.length != VALUE_SIZE) {
            throw new IllegalArgumentException("Output array must have length " + VALUE_SIZE + ", got: " + out.length);
        }
        if (key == 0.0) key = 0.0;

        final long k = Double.doubleToLongBits(key);
        int pos = (int) hash(k) & mask;

        while (occupied[pos]) {
            if (keys[pos] == k) {
                final int off = pos * VALUE_SIZE;
                // Fills the caller's array instead of allocating; out stays unchanged when false
                // is returned.
                System.arraycopy(flatVals, off, out, 0, VALUE_SIZE);
                return true;
            }
            pos = (pos + 1) & mask;
        }
        return false;
    }

    @Override
    public void put(final double key, final double[] value) {
        if (value == null) {
            throw new IllegalArgumentException("Value array cannot be null");
        }
        if (value.length != VALUE_SIZE) {
            throw new IllegalArgumentException("Value array must have length " + VALUE_SIZE + ", got: " + value.length);
        }
        // Validation happens here because the scalar overload always receives exactly seven
        // values.
        put(key, value[0], value[1], value[2], value[3], value[4], value[5], value[6]);
    }

    public void put(double key, final double v0, final double v1, final double v2, final double v3, final double v4, final double v5, final double v6) {
        if (key == 0.0) key = 0.0;
        final long k = Double.doubleToLongBits(key);
        int pos = (int) hash(k) & mask;

        // Uses the same probe path as get; an equal key means an overwrite, and size does not
        // grow.
        while (occupied[pos]) {
            if (keys[pos] == k) {
                writeScalars(pos, v0, v1, v2, v3, v4, v5, v6);
                return;
            }
            pos = (pos + 1) & mask;
        }

        // Claims the first empty slot on the probe path, so a lookup for this key reaches it
        // before any gap.
        keys[pos] = k;
        occupied[pos] = true;
        writeScalars(pos, v0, v1, v2, v3, v4, v5, v6);
        size++;
        // Grows after the insert: at 32 slots maxFill is 19, so the 20th key rebuilds the table
        // into 64 slots with maxFill 38.
        if (size > maxFill) rehash(keys.length << 1);
    }

    private void writeScalars(final int pos, final double v0, final double v1, final double v2, final double v3, final double v4, final double v5, final double v6) {
        final int offset = pos * VALUE_SIZE;
        flatVals[offset] = v0;
        flatVals[offset + 1] = v1;
        flatVals[offset + 2] = v2;
        flatVals[offset + 3] = v3;
        flatVals[offset + 4] = v4;
        flatVals[offset + 5] = v5;
        flatVals[offset + 6] = v6;
    }

    /**
     * Reinserts every occupied slot into fresh arrays, because a key's home slot depends on mask.
     * The keys are distinct, so only a free slot is sought and no equality check is made.
     */
    private void rehash(final int newN) {
        final long[] oldK = keys;
        final boolean[] oldOcc = occupied;
        final double[] oldV = flatVals;

        keys = new long[newN];
        occupied = new boolean[newN];
        flatVals = new double[newN * VALUE_SIZE];

        mask = newN - 1;
        maxFill = (int) (newN * 0.6f);

        for (int i = 0; i < oldK.length; i++) {
            if (oldOcc[i]) {
                final long k = oldK[i];
                int pos = (int) hash(k) & mask;
                while (occupied[pos]) pos = (pos + 1) & mask;
                keys[pos] = k;
                occupied[pos] = true;
                System.arraycopy(oldV, i * VALUE_SIZE, flatVals, pos * VALUE_SIZE, VALUE_SIZE);
            }
        }
    }

    @FunctionalInterface
    public interface SeptupleDoubleConsumer {
        void accept(double key, double v0, double v1, double v2, double v3, double v4, double v5, double v6);
    }

    /**
     * Walks the slot arrays directly, in hash order rather than insertion order, and passes values
     * as scalars so no array is created per entry.
     */
    public void forEach(final SeptupleDoubleConsumer consumer) {
        for (int i = 0; i < occupied.length; i++) {
            if (occupied[i]) {
                final int off = i * VALUE_SIZE;
                consumer.accept(
                        Double.longBitsToDouble(keys[i]),
                        flatVals[off], flatVals[off + 1], flatVals[off + 2], flatVals[off + 3],
                        flatVals[off + 4], flatVals[off + 5], flatVals[off + 6]);
            }
        }
    }

    @Override
    public Collection<double[]> values() {
        return new AbstractCollection<double[]>() {
            @Override
            public int size() { return size; }
            @Override
            public Iterator<double[]> iterator() {
                return new Iterator<double[]>() {
                    int idx = 0;
                    {
                        // Positions idx on the first occupied slot up front, so hasNext is correct
                        // before the first next.
                        advance();
                    }
                    private void advance() {
                        while (idx < occupied.length && !occupied[idx]) idx++;
                    }
                    @Override
                    public boolean hasNext() { return idx < occupied.length; }
                    @Override
                    public double[] next() {
                        if (!hasNext()) throw new NoSuchElementException();
                        // Copies the seven values at idx, then skips empty slots so idx again
                        // points at the next entry or the end.
                        final int off = idx * VALUE_SIZE;
                        final double[] r = {
                                flatVals[off], flatVals[off + 1], flatVals[off + 2], flatVals[off + 3],
                                flatVals[off + 4], flatVals[off + 5], flatVals[off + 6]
                        };
                        idx++;
                        advance();
                        return r;
                    }
                };
            }
        };
    }

    @Override
    public Set<Double> keys() {
        return new AbstractSet<Double>() {
            @Override
            public int size() { return size; }
            @Override
            public Iterator<Double> iterator() {
                return new Iterator<Double>() {
                    int idx = 0;
                    {
                        advance();
                    }
                    private void advance() {
                        while (idx < occupied.length && !occupied[idx]) idx++;
                    }
                    @Override
                    public boolean hasNext() { return idx < occupied.length; }
                    @Override
                    public Double next() {
                        if (!hasNext()) throw new NoSuchElementException();
                        // Rebuilds the key from its bits; a key stored as -0.0 comes back as 0.0.
                        final Double k = Double.longBitsToDouble(keys[idx]);
                        idx++;
                        advance();
                        return k;
                    }
                };
            }
        };
    }

    @Override
    public void close() {
        // Afterwards only size and valueSize work; get, put, forEach and the view iterators throw
        // NullPointerException.
        keys = null;
        occupied = null;
        flatVals = null;
    }
}
