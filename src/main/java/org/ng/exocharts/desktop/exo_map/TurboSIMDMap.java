/*
 * Maps double keys to fixed-length rows of doubles in an open-addressing table with linear
 * probing. Slot i holds its key bits in keys[i], its flag in occupied[i] and its row at flatVals[i
 * * valueSize]. Lookups and inserts normalize the key, hash its bits, mask to a slot and walk
 * forward to the key or an empty slot, and nothing is ever removed. Row copies into and out of
 * flatVals go through the incubating Vector API (the jdk.incubator.vector module must be added) in
 * lane-width chunks with a scalar tail, while rehash moves rows with System.arraycopy. keys() and
 * values() are live views over the arrays in slot order.
 */
package org.ng.exocharts.desktop.exo_map;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import jdk.incubator.vector.DoubleVector;
import jdk.incubator.vector.VectorSpecies;

public class TurboSIMDMap implements IExoMap {

    // Open addressing configuration
    private static final float LOAD_FACTOR = 0.66f;

    // SIMD specs
    private static final VectorSpecies<Double> SPECIES = DoubleVector.SPECIES_PREFERRED;

    /**
     * Lanes per vector for the preferred species, fixed by the platform at run time; every vector
     * copy loop steps by it.
     */
    private static final int VECTOR_LENGTH = SPECIES.length();
    /**
     * Every row is exactly this many doubles; put and get(key, out) reject arrays of any other
     * length.
     */
    private final int valueSize;

    // Key array
    long[] keys;

    // Value array: contiguous primitive array
    private double[] flatVals;

    // Occupied flags
    boolean[] occupied;

    // Metadata
    private int mask;
    int size;
    /**
     * Set to (int)(capacity * 0.66), always below capacity, so an empty slot always remains and
     * every probe loop ends.
     */
    private int maxFill;

    public TurboSIMDMap(int valueSize, int expectedSize) {
        if (valueSize <= 0) throw new IllegalArgumentException("Value size must be positive");
        this.valueSize = valueSize;

        // expectedSize 10 gives ceil(15.15) = 16 slots and maxFill (int)10.56 = 10; expectedSize 0
        // still gets the floor of 8 slots.
        int n = tableSizeFor(Math.max(8, (int) Math.ceil(expectedSize / LOAD_FACTOR)));
        this.keys = new long[n];
        this.occupied = new boolean[n];
        this.flatVals = new double[n * valueSize];
        this.mask = n - 1;
        this.maxFill = (int) (n * LOAD_FACTOR);
        this.size = 0;
    }

    private static int tableSizeFor(int cap) {
        // cap 16 gives numberOfLeadingZeros(15) = 28 and -1 >>> 28 = 15, so 16: an exact power of
        // two is kept, anything else rounds up.
        int n = -1 >>> Integer.numberOfLeadingZeros(cap - 1);
        return (n < 0) ? 1 : n + 1;
    }

    private static long hash(long x) {
        // Folds the high half into the low half, multiplies by an odd constant and folds again, so
        // the low bits kept by the int cast and mask depend on the whole key.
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
        // -0.0 == 0.0 holds, so negative zero is stored and found as positive zero;
        // doubleToLongBits gives every NaN the same bits, so NaN works as one key.
        if (key == 0.0) key = 0.0;
        long k = Double.doubleToLongBits(key);
        int pos = (int) hash(k) & mask;
        // The first probe is unrolled; the loop then steps one slot at a time, wrapping via the
        // mask, until an empty slot proves the key absent.
        if (occupied[pos]) {
            if (keys[pos] == k) return extractValuesSIMD(pos);
            pos = (pos + 1) & mask;
            while (occupied[pos]) {
                if (keys[pos] == k) return extractValuesSIMD(pos);
                pos = (pos + 1) & mask;
            }
        }
        return null;
    }

    @Override
    public boolean get(double key, double[] out) {
        // Copies into the caller's buffer to avoid allocation; on a miss out is left as it was and
        // false is returned.
        if (out.length != valueSize) throw new IllegalArgumentException("Output array must have length " + valueSize);
        if (key == 0.0) key = 0.0;
        long k = Double.doubleToLongBits(key);
        int pos = (int) hash(k) & mask;
        if (occupied[pos]) {
            if (keys[pos] == k) { extractValuesSIMDInto(pos, out); return true; }
            pos = (pos + 1) & mask;
            while (occupied[pos]) {
                if (keys[pos] == k) { extractValuesSIMDInto(pos, out); return true; }
                pos = (pos + 1) & mask;
            }
        }
        return false;
    }

    /**
     * Returns a new array, so callers can change it without touching the stored row.
     */
    final double[] extractValuesSIMD(int pos) {
        int offset = pos * valueSize;
        double[] result = new double[valueSize];

        // Loop bound for vectorization
        int vectorLoopBound = SPECIES.loopBound(valueSize);

        int i = 0;
        for (; i < vectorLoopBound; i += VECTOR_LENGTH) {
            // SIMD load -> SIMD store
            DoubleVector vec = DoubleVector.fromArray(SPECIES, flatVals, offset + i);
            vec.intoArray(result, i);
        }

        // Tail loop for remaining elements
        for (; i < valueSize; i++) {
            result[i] = flatVals[offset + i];
        }

        return result;
    }

    /**
     * Same chunking as extractValuesSIMD, but it writes into the caller's array, whose length get
     * has already checked against valueSize.
     */
    private void extractValuesSIMDInto(int pos, double[] out) {
        int offset = pos * valueSize;
        // Loop bound for vectorization
        int vectorLoopBound = SPECIES.loopBound(valueSize);
        int i = 0;
        for (; i < vectorLoopBound; i += VECTOR_LENGTH) {
            // SIMD load -> SIMD store
            DoubleVector vec = DoubleVector.fromArray(SPECIES, flatVals, offset + i);
            vec.intoArray(out, i);
        }
        // Tail loop for remaining elements
        for (; i < valueSize; i++) {
            out[i] = flatVals[offset + i];
        }
    }

    @Override
    public void put(double key, double[] value) {
        if (value.length != valueSize) {
            throw new IllegalArgumentException("Value array must have length " + valueSize);
        }
        if (key == 0.0) key = 0.0;
        long k = Double.doubleToLongBits(key);
        int pos = (int) hash(k) & mask;
        while (occupied[pos]) {
            if (keys[pos] == k) {
                // A matching key has its row overwritten in place; size is unchanged.
                storeValuesSIMD(pos, value);
                return;
            }
            pos = (pos + 1) & mask;
        }
        keys[pos] = k;
        occupied[pos] = true;
        storeValuesSIMD(pos, value);
        // The count rises only for a new key and is tested after the row is stored: with 16 slots
        // the eleventh key makes size 11 > 10 and the table grows to 32.
        if (++size > maxFill) {
            rehash(keys.length << 1);
        }
    }

    /**
     * Writes value into the row at slot pos with vector chunks and a scalar tail; put has checked
     * value.length, so every read of value stays in bounds.
     */
    private void storeValuesSIMD(int pos, double[] value) {
        int offset = pos * valueSize;
        int vectorLoopBound = SPECIES.loopBound(valueSize);
        int i = 0;
        for (; i < vectorLoopBound; i += VECTOR_LENGTH) {
            DoubleVector vec = DoubleVector.fromArray(SPECIES, value, i);
            vec.intoArray(flatVals, offset + i);
        }
        // Tail loop
        for (; i < valueSize; i++) {
            flatVals[offset + i] = value[i];
        }
    }

    /**
     * Builds empty arrays of newN slots and reinserts every occupied old slot by its hash under
     * the wider mask. Keys are already unique, so it only probes for a free slot and never
     * compares keys.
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
        for (int i = 0; i < oldK.length; i++) {
            if (oldOcc[i]) {
                long k = oldK[i];
                int pos = (int) hash(k) & mask;
                while (occupied[pos]) {
                    pos = (pos + 1) & mask;
                }
                keys[pos] = k;
                occupied[pos] = true;
                int srcOffset = i * valueSize;
                int dstOffset = pos * valueSize;
                // Rows are moved with a bulk copy instead of the vector loops.
                System.arraycopy(oldV, srcOffset, flatVals, dstOffset, valueSize);
            }
        }
    }

    @Override
    public Collection<double[]> values() {
        // A live view: size and iteration read the map's current fields, not a snapshot taken when
        // values() was called.
        return new AbstractCollection<>() {
            @Override
            public int size() { return size; }

            @Override
            public Iterator<double[]> iterator() {
                return new Iterator<>() {
                    int idx = 0;
                    { advance(); }

                    // Skips empty slots; run once by the initializer block so idx starts on the
                    // first entry, and afterwards idx either points at an occupied slot or equals
                    // the length.
                    private void advance() {
                        while (idx < occupied.length && !occupied[idx]) idx++;
                    }

                    @Override
                    public boolean hasNext() { return idx < occupied.length; }

                    @Override
                    public double[] next() {
                        if (!hasNext()) throw new NoSuchElementException();
                        // Each value is a fresh copy, and entries come out in slot order, not
                        // insertion order.
                        double[] result = extractValuesSIMD(idx++);
                        advance();
                        return result;
                    }
                };
            }
        };
    }

    /**
     * Same probe as get, answering presence without copying the row.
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
                // Non-Double arguments, null included, fail the instanceof test and return false
                // before unboxing.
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
                        // The key is rebuilt from its stored bits, so a key put as -0.0 is
                        // reported as 0.0.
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
     * Afterwards get, put, containsKey and iteration throw NullPointerException, while size()
     * still reports the last count.
     */
    @Override
    public void close() {
        this.keys = null;
        this.occupied = null;
        this.flatVals = null;
    }
}
