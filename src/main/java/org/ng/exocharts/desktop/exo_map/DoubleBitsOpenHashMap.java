/*
 * Stores double keys as their 64-bit patterns in an open-addressing table with linear probing. All
 * values live in one flat array, where slot i owns positions i*valueSize up to (i+1)*valueSize-1.
 * put copies the caller's array in and both get overloads copy values out, so callers never share
 * storage with the map. Lookups hash the key bits with mix64, mask the result to a slot and step
 * forward until they reach the key or an empty slot. KeysView and ValuesView read the
 * package-private arrays and size directly.
 */
package org.ng.exocharts.desktop.exo_map;

import java.util.Collection;
import java.util.Set;

public class DoubleBitsOpenHashMap implements IExoMap {
    long[] keys;                 // raw bits of double keys
    /**
     * occupied[i] marks slot i as in use; a zero bit pattern is a valid key (0.0), so the key bits
     * alone can't mark a slot empty.
     */
    boolean[] occupied;
    double[] flatVals;           // values of all slots in one flat array

    final int valueSize;
    private int mask;
    /**
     * This is the largest size allowed before the table doubles. Because loadFactor is below 1 it
     * stays under the table length, so at least one slot is always empty and every probe loop
     * ends.
     */
    private int maxFill;
    private final float loadFactor;
    int size;

    public DoubleBitsOpenHashMap(int valueSize, int expectedSize) {
        this(valueSize, expectedSize, 0.66f);
    }

    public DoubleBitsOpenHashMap(int valueSize, int expectedSize, float loadFactor) {
        if (loadFactor <= 0 || loadFactor >= 1)
            throw new IllegalArgumentException("Load factor must be in (0,1)");
        this.valueSize = valueSize;
        this.loadFactor = loadFactor;
        // For example, expectedSize 100 at 0.66 needs ceil(151.5) = 152 slots, which rounds up to
        // 256, so maxFill is 168.
        int n = tableSizeFor(Math.max(8, (int) Math.ceil(expectedSize / loadFactor)));
        keys = new long[n];
        occupied = new boolean[n];
        flatVals = new double[n * valueSize];
        mask = n - 1;
        maxFill = (int)(n * loadFactor);
        size = 0;
    }

    private static int tableSizeFor(int cap) {
        int n = 1;
        while (n < cap) n <<= 1;
        return n;
    }

    /**
     * Spreads the key bits so that the low bits depend on all 64. The raw bits of 1.0 and 2.0 have
     * all low 52 bits zero and would collide under the mask.
     */
    private static long mix64(long z) {
        z ^= (z >>> 33);
        z *= 0xff51afd7ed558ccdL;
        z ^= (z >>> 33);
        z *= 0xc4ceb9fe1a85ec53L;
        z ^= (z >>> 33);
        return z;
    }

    /**
     * Returns the slot holding kbits or, if the key is absent, the empty slot where it would go.
     * Stopping at the first empty slot works because no slot is emptied while the table is in use.
     */
    private int findPos(long kbits) {
        int pos = (int) mix64(kbits) & mask;
        while (occupied[pos] && keys[pos] != kbits) {
            pos = (pos + 1) & mask;
        }
        return pos;
    }

    private void rehash(int newN) {
        long[] oldK = keys;
        boolean[] oldOcc = occupied;
        double[] oldV = flatVals;
        int oldLen = keys.length;

        keys = new long[newN];
        occupied = new boolean[newN];
        flatVals = new double[newN * valueSize];
        mask = newN - 1;
        maxFill = (int)(newN * loadFactor);

        for (int i = 0; i < oldLen; i++) {
            if (oldOcc[i]) {
                long k = oldK[i];
                int pos = (int) mix64(k) & mask;
                while (occupied[pos]) pos = (pos + 1) & mask;
                keys[pos] = k;
                occupied[pos] = true;
                System.arraycopy(oldV, i * valueSize, flatVals, pos * valueSize, valueSize);
            }
        }
    }

    @Override public int size() { return size; }
    @Override public int valueSize() { return valueSize; }

    @Override
    public double[] get(double key) {
        // Turns -0.0 into 0.0, since their bit patterns differ, so both zeros find the same entry.
        if (key == 0.0) key = 0.0;
        long k = Double.doubleToLongBits(key);
        int pos = (int) mix64(k) & mask;
        while (occupied[pos]) {
            if (keys[pos] == k) {
                double[] result = new double[valueSize];
                System.arraycopy(flatVals, pos * valueSize, result, 0, valueSize);
                return result;
            }
            pos = (pos + 1) & mask;
        }
        return null;
    }

    @Override
    public boolean get(double key, double[] out) {
        // An out array of the wrong length yields false, the same result as a missing key, rather
        // than an exception.
        if (out.length != valueSize) return false;
        if (key == 0.0) key = 0.0;
        long k = Double.doubleToLongBits(key);
        int pos = (int) mix64(k) & mask;
        while (occupied[pos]) {
            if (keys[pos] == k) {
                System.arraycopy(flatVals, pos * valueSize, out, 0, valueSize);
                return true;
            }
            pos = (pos + 1) & mask;
        }
        return false;
    }

    @Override
    public void put(double key, double[] value) {
        if (value.length != valueSize)
            throw new IllegalArgumentException("Value array must have length " + valueSize);
        if (key == 0.0) key = 0.0;
        long k = Double.doubleToLongBits(key);
        int pos = findPos(k);
        // findPos returns either the key's own slot or an empty one, so this branch inserts into
        // an empty slot.
        if (!occupied[pos] || keys[pos] != k) {
            keys[pos] = k;
            occupied[pos] = true;
            System.arraycopy(value, 0, flatVals, pos * valueSize, valueSize);
            // size is raised first so the check counts the new entry. With 256 slots at 0.66, the
            // 169th insert doubles the table to 512.
            if (++size > maxFill) {
                rehash(keys.length << 1);
            }
        } else {
            // overwrite existing
            System.arraycopy(value, 0, flatVals, pos * valueSize, valueSize);
        }
    }

    @Override
    public Collection<double[]> values() {
        return new ValuesView(this);
    }

    public boolean containsKey(double key) {
        if (key == 0.0) key = 0.0;
        long k = Double.doubleToLongBits(key);
        int pos = (int) mix64(k) & mask;
        while (occupied[pos]) {
            if (keys[pos] == k) return true;
            pos = (pos + 1) & mask;
        }
        return false;
    }

    @Override
    public Set<Double> keys() {
        return new KeysView(this);
    }

    @Override public void close() { keys = null; occupied = null; flatVals = null; }
}
