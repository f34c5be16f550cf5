/*
 * Stores fixed-length double vectors of length 3 or 7 under double keys in an open-addressing hash
 * table with linear probing. Keys are kept as their bit patterns in keys, a parallel occupied flag
 * marks used slots, and each slot's values sit side by side in one flat double array starting at
 * slot*valueSize. put, both get overloads and rehash all follow the same probe path from
 * hash(bits) & mask, so they must agree on key normalization and masking. Entries are never
 * removed. The table doubles once size exceeds 60% of capacity, and close drops the arrays so
 * later table access fails.
 */
package org.ng.exocharts.desktop.exo_map;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * High-performance map for value arrays of allowed sizes 3 or 7 only.
 * Flat value storage.
 */
public class TurboMap37 implements IExoMap {

    /**
     * Serves as the stride of each slot in flatVals and picks between the 3- and 7-value helpers;
     * every stored vector has exactly this length.
     */
    final int valueSize;  // allowed: 3 or 7

    long[] keys;
    /**
     * Kept as a separate flag because bit pattern 0L is the real key 0.0, so no key value can mark
     * an empty slot.
     */
    boolean[] occupied;
    /**
     * Slot i owns indices i*valueSize up to i*valueSize+valueSize-1; with valueSize 7, slot 3
     * covers 21 through 27.
     */
    private double[] flatVals;

    /**
     * Equals the table length minus one; because the length is a power of two, h & mask equals h
     * modulo the length and also wraps probes past the end.
     */
    private int mask;
    int size;
    /**
     * When size exceeds this count, put doubles the table, which keeps the load at or below 60% so
     * every probe meets an empty slot.
     */
    private int maxFill;

    /**
     * @param valueSize must be 3 or 7
     * @param expectedSize expected number of entries (used to size internal table)
     */
    public TurboMap37(int valueSize, int expectedSize) {
        if (valueSize != 3 && valueSize != 7) {
            throw new IllegalArgumentException("TurboMap37 supports sizes 3 and 7 only. Got: " + valueSize);
        }
        this.valueSize = valueSize;
        // Sizes the table for 60% load with a floor of 8 slots. For example, expectedSize 100
        // gives ceil(166.7)=167, rounded up to 256 slots with maxFill 153.
        int n = tableSizeFor(Math.max(8, (int) Math.ceil(expectedSize / 0.6f)));
        keys = new long[n];
        occupied = new boolean[n];
        flatVals = new double[n * valueSize];
        mask = n - 1;
        maxFill = (int) (n * 0.6f);
        size = 0;
    }

    /**
     * Returns the smallest power of two at or above cap: for 167, cap-1=166 has 24 leading zeros,
     * -1>>>24 is 255, so the result is 256.
     */
    private static int tableSizeFor(int cap) {
        int n = -1 >>> Integer.numberOfLeadingZeros(cap - 1);
        return (n < 0) ? 1 : n + 1;
    }

    /**
     * Only the low bits survive the mask, while doubles that differ slightly often differ mainly
     * in their high bits. The xor folds and the multiply spread those high bits into the low ones.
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
    public int valueSize() { return valueSize; }

    @Override
    public double[] get(double key) {
        // Maps -0.0 to +0.0, since they compare equal but have different bits. All NaNs already
        // share one pattern through doubleToLongBits.
        if (key == 0.0) key = 0.0;
        final long k = Double.doubleToLongBits(key);
        int pos = (int) hash(k) & mask;
        // Walks forward from the home slot until it finds the key or an empty slot; with no
        // removals, an empty slot proves the key is absent.
        while (occupied[pos]) {
            if (keys[pos] == k) {
                // Returns a new array on each hit, so the caller can keep or change it without
                // touching the map.
                return (valueSize == 3) ? get3(pos) : get7(pos);
            }
            pos = (pos + 1) & mask;
        }
        return null;
    }

    @Override
    public boolean get(double key, double[] out) {
        // Copies into a caller-supplied array to avoid allocation; on a miss it returns false and
        // leaves out unchanged.
        if (out == null) {
            throw new IllegalArgumentException("Output array cannot be null");
        }
        if (out.length != valueSize) {
            throw new IllegalArgumentException("Output array must have length " + valueSize + ", got: " + out.length);
        }
        if (key == 0.0) key = 0.0;

        final long k = Double.doubleToLongBits(key);
        int pos = (int) hash(k) & mask;

        while (occupied[pos]) {
            if (keys[pos] == k) {
                if (valueSize == 3) {
                    get3Into(pos, out);
                } else {
                    get7Into(pos, out);
                }
                return true;
            }
            pos = (pos + 1) & mask;
        }
        return false;
    }

    @Override
    public void put(double key, double[] value) {
        if (value == null) {
            throw new IllegalArgumentException("Value array cannot be null");
        }
        if (value.length != valueSize) {
            throw new IllegalArgumentException("Value array must have length " + valueSize + ", got: " + value.length);
        }
        // Without this step a put with -0.0 would store bits that no normalized lookup could
        // reach.
        if (key == 0.0) key = 0.0;

        final long k = Double.doubleToLongBits(key);
        int pos = (int) hash(k) & mask;

        while (occupied[pos]) {
            if (keys[pos] == k) {
                if (valueSize == 3) put3(pos, value);
                else put7(pos, value);
                return;
            }
            pos = (pos + 1) & mask;
        }

        // pos is the first empty slot on this key's probe path, which is exactly where later
        // lookups stop.
        keys[pos] = k;
        occupied[pos] = true;
        if (valueSize == 3) put3(pos, value);
        else put7(pos, value);
        size++;
        // Checked after inserting: with 8 slots (maxFill 4), the fifth new key rebuilds the table
        // into 16 slots with maxFill 9.
        if (size > maxFill) rehash(keys.length << 1);
    }


    /**
     * Specialized forEach for 3-element values.
     * Avoids allocating double[] per entry.
     */
    @FunctionalInterface
    public interface ForEachCallback3 {
        void accept(double key, double v0, double v1, double v2);
    }

    /**
     * Visits entries in slot order, which follows hash values rather than insertion order and
     * changes after a rehash.
     */
    public void forEach(ForEachCallback3 callback) {
        if (valueSize != 3) {
            throw new IllegalStateException("forEach3 requires valueSize=3, got: " + valueSize);
        }
        for (int i = 0; i < occupied.length; i++) {
            if (occupied[i]) {
                int off = i * 3;
                callback.accept(Double.longBitsToDouble(keys[i]), flatVals[off], flatVals[off + 1], flatVals[off + 2]);
            }
        }
    }

    /**
     * Specialized forEach for 7-element values.
     * Avoids allocating double[] per entry.
     */
    @FunctionalInterface
    public interface ForEachCallback7 {
        void accept(double key, double v0, double v1, double v2, double v3, double v4, double v5, double v6);
    }

    public void forEach(ForEachCallback7 callback) {
        if (valueSize != 7) {
            throw new IllegalStateException("forEach7 requires valueSize=7, got: " + valueSize);
        }
        for (int i = 0; i < occupied.length; i++) {
            if (occupied[i]) {
                int off = i * 7;
                callback.accept(Double.longBitsToDouble(keys[i]),
                        flatVals[off], flatVals[off + 1], flatVals[off + 2], flatVals[off + 3],
                        flatVals[off + 4], flatVals[off + 5], flatVals[off + 6]);
            }
        }
    }

    // ---- 3 values (unrolled) ----

    final double[] get3(int pos) {
        int off = pos * 3;
        return new double[] { flatVals[off], flatVals[off + 1], flatVals[off + 2] };
    }

    private void get3Into(int pos, double[] out) {
        int off = pos * 3;
        out[0] = flatVals[off];
        out[1] = flatVals[off + 1];
        out[2] = flatVals[off + 2];
    }

    private void put3(int pos, double[] val) {
        int off = pos * 3;
        flatVals[off] = val[0];
        flatVals[off + 1] = val[1];
        flatVals[off + 2] = val[2];
    }

    // ---- 7 values ----

    final double[] get7(int pos) {
        int off = pos * 7;
        return new double[] {
                flatVals[off], flatVals[off + 1], flatVals[off + 2], flatVals[off + 3],
                flatVals[off + 4], flatVals[off + 5], flatVals[off + 6]
        };
    }

    private void get7Into(int pos, double[] out) {
        int off = pos * 7;
        System.arraycopy(flatVals, off, out, 0, 7);
    }

    private void put7(int pos, double[] val) {
        int off = pos * 7;
        System.arraycopy(val, 0, flatVals, off, 7);
    }

    // ---- rehash ----

    private void rehash(int newN) {
        // Every position depends on mask, so all entries are reinserted into new arrays at the new
        // size.
        long[] oldK = keys;
        boolean[] oldOcc = occupied;
        double[] oldV = flatVals;

        keys = new long[newN];
        occupied = new boolean[newN];
        flatVals = new double[newN * valueSize];

        mask = newN - 1;
        maxFill = (int) (newN * 0.6f);

        for (int i = 0; i < oldK.length; i++) {
            if (oldOcc[i]) {
                long k = oldK[i];
                // Old keys are already distinct, so reinsertion only looks for a free slot and
                // skips the equality check.
                int pos = (int) hash(k) & mask;
                while (occupied[pos]) pos = (pos + 1) & mask;
                keys[pos] = k;
                occupied[pos] = true;
                System.arraycopy(oldV, i * valueSize, flatVals, pos * valueSize, valueSize);
            }
        }
    }

    // ---- views ----

    @Override
    public Collection<double[]> values() {
        return new AbstractCollection<double[]>() {
            public int size() { return size; }
            public Iterator<double[]> iterator() {
                return new Iterator<double[]>() {
                    int idx = 0;
                    {
                        // Moves idx to the first occupied slot before any hasNext call, so an
                        // empty map reports no elements at once.
                        advance();
                    }
                    private void advance() {
                        while (idx < occupied.length && !occupied[idx]) idx++;
                    }
                    public boolean hasNext() { return idx < occupied.length; }
                    public double[] next() {
                        if (!hasNext()) throw new NoSuchElementException();
                        double[] v = (valueSize == 3) ? get3(idx) : get7(idx);
                        idx++;
                        advance();
                        return v;
                    }
                };
            }
        };
    }

    @Override
    public Set<Double> keys() {
        return new AbstractSet<Double>() {
            public int size() { return size; }
            public Iterator<Double> iterator() {
                return new Iterator<Double>() {
                    int idx = 0;
                    {
                        advance();
                    }
                    private void advance() {
                        while (idx < occupied.length && !occupied[idx]) idx++;
                    }
                    public boolean hasNext() { return idx < occupied.length; }
                    public Double next() {
                        if (!hasNext()) throw new NoSuchElementException();
                        Double k = Double.longBitsToDouble(keys[idx]);
                        idx++;
                        advance();
                        return k;
                    }
                };
            }
        };
    }

    @Override
    public void close(){
        // After this only size and valueSize still work; lookups, put, forEach and the view
        // iterators throw NullPointerException.
        keys=null;
        occupied=null;
        flatVals=null;
    }
}
