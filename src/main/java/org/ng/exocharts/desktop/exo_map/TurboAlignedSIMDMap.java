/*
 * Hash map from double keys to fixed-length double arrays, using open addressing with linear
 * probing and storing each value in a padded slot of flatVals so reads, writes and rehash copies
 * move whole Vector API vectors. Keys are held as normalized bit patterns, occupied marks used
 * slots, and slot i's value starts at i * paddedSize. put doubles the table once entries pass 60%
 * of capacity, and the key and value views read keys, occupied, size and readAligned directly.
 */
package org.ng.exocharts.desktop.exo_map;

import java.util.Collection;
import java.util.Set;

import jdk.incubator.vector.DoubleVector;
import jdk.incubator.vector.VectorSpecies;

public class TurboAlignedSIMDMap implements IExoMap {
    private static final VectorSpecies<Double> SPECIES_PREFERRED = DoubleVector.SPECIES_PREFERRED;

    private final int actualValueSize; // The logical size data
    private final int paddedSize; // The size used for stride alignment (power of 2)

    // Vector components for SIMD operations
    private final VectorSpecies<Double> species;

    long[] keys;
    boolean[] occupied;
    private double[] flatVals;

    private int mask;
    int size;
    private int maxFill;

    public TurboAlignedSIMDMap(int valueSize, int expectedSize) {

        if (valueSize <= 0) {
            throw new IllegalArgumentException("Value size must be positive");
        }

        this.actualValueSize = valueSize;
        int padded = nextPowerOfTwo(valueSize);

        // valueSize 1 rounds to 1 and gets the 2-lane SPECIES_128, so paddedSize is 2; valueSize 3
        // rounds to 4 and gets a 4-lane species, leaving one zero lane per slot.
        this.species = selectSpecies(padded);
        // The stride must cover a full vector so loads/stores never touch a neighbouring slot
        this.paddedSize = Math.max(padded, species.length());

        // expectedSize 100 gives ceil(100 / 0.6) = 167, rounded up to 256 slots with maxFill 153;
        // small or zero requests still get 16 slots.
        int n = tableSizeFor(Math.max(16, (int) Math.ceil(expectedSize / 0.6f)));
        this.keys = new long[n];
        this.occupied = new boolean[n];
        // Each slot in flatVals is now 'paddedSize' wide
        this.flatVals = new double[n * paddedSize];
        this.mask = n - 1;
        this.maxFill = (int) (n * 0.6f);
        this.size = 0;
    }

    /**
     * Picks a species whose lanes cover paddedSize: up to 2 doubles takes 128 bits, up to 4 takes
     * 256 bits, and up to 8 takes 512 bits when that species has 8 lanes; anything wider takes
     * SPECIES_MAX.
     */
    private static VectorSpecies<Double> selectSpecies(int paddedSize) {
        if (paddedSize <= 2) return DoubleVector.SPECIES_128;
        if (paddedSize <= 4) {
            return (DoubleVector.SPECIES_256.length() >= 4) ? DoubleVector.SPECIES_256 : SPECIES_PREFERRED;
        }
        if (paddedSize <= 8) {
            if (DoubleVector.SPECIES_512.length() >= 8) return DoubleVector.SPECIES_512;
            if (DoubleVector.SPECIES_256.length() >= 4) return DoubleVector.SPECIES_256;
            return SPECIES_PREFERRED;
        }
        return DoubleVector.SPECIES_MAX;
    }

    /**
     * For 5 this gives 1 << (32 - nlz(4)) = 8; for 1 it gives 1 << 0 = 1, since nlz(0) is 32.
     */
    private static int nextPowerOfTwo(int val) {
        return 1 << (32 - Integer.numberOfLeadingZeros(val - 1));
    }

    /**
     * Fills every bit below the top bit of cap - 1 and adds one: 167 becomes 166, filled to 255,
     * then 256.
     */
    private static int tableSizeFor(int cap) {
        int n = -1 >>> Integer.numberOfLeadingZeros(cap - 1);
        return (n < 0) ? 1 : n + 1;
    }

    /**
     * Folds the high half into the low half around a multiply by an odd constant, so the masked
     * low bits that pick a slot depend on every key bit.
     */
    private static long hash(long x) {
        x ^= x >>> 32;
        x *= 0x9e3779b97f4a7c15L;
        x ^= x >>> 32;
        return x;
    }

    @Override
    public void put(double key, double[] value) {
        if (value.length != actualValueSize) {
            throw new IllegalArgumentException("Value array must have length " + actualValueSize);
        }
        // Normalize 0.0 to +0.0 so that -0.0 and +0.0 share a single slot
        if (key == 0.0) key = 0.0;
        // doubleToLongBits also maps every NaN to one canonical pattern, so all NaN keys share a
        // slot.
        long kBits = Double.doubleToLongBits(key);
        int pos = (int) hash(kBits) & mask;

        if (occupied[pos] && keys[pos] == kBits) {
            writeAligned(pos, value);
            return;
        }

        // Walks forward, wrapping through mask, until the key or an empty slot appears; put
        // rehashes as soon as size passes maxFill, so an empty slot always exists and every probe
        // loop ends.
        while (occupied[pos]) {
            if (keys[pos] == kBits) {
                writeAligned(pos, value);
                return;
            }
            pos = (pos + 1) & mask;
        }

        keys[pos] = kBits;
        occupied[pos] = true;
        writeAligned(pos, value);
        // With 16 slots maxFill is 9, so the tenth distinct key grows the table to 32 slots after
        // its value is already stored.
        if (++size > maxFill) {
            rehash(keys.length << 1);
        }
    }

    /**
     * Walks the slot one vector at a time. A slot wider than the species (valueSize above 8 takes
     * SPECIES_MAX, whose lane count depends on the CPU) takes several steps.
     */
    private void writeAligned(int pos, double[] value) {
        int offset = pos * paddedSize;
        for (int i = 0; i < actualValueSize; i += species.length()) {
            // Load only the lanes that hold data, zero others
            DoubleVector vec = DoubleVector.fromArray(species, value, i, species.indexInRange(i, actualValueSize));
            // Store the full vector into the aligned slot; padding lanes receive zeros
            vec.intoArray(flatVals, offset + i);
        }
    }

    @Override
    public double[] get(double key) {
        if (key == 0.0) key = 0.0;
        long kBits = Double.doubleToLongBits(key);
        int pos = (int) hash(kBits) & mask;

        // No method here empties a single slot, so an empty home slot proves the key is absent.
        if (!occupied[pos]) return null;
        if (keys[pos] == kBits) return readAligned(pos);

        pos = (pos + 1) & mask;
        while (occupied[pos]) {
            if (keys[pos] == kBits) return readAligned(pos);
            pos = (pos + 1) & mask;
        }
        return null;
    }

    @Override
    public boolean get(double key, double[] out) {
        if (out.length != actualValueSize) throw new IllegalArgumentException("Output array must have length " + actualValueSize);
        if (key == 0.0) key = 0.0;
        long kBits = Double.doubleToLongBits(key);
        int pos = (int) hash(kBits) & mask;

        if (!occupied[pos]) return false;
        if (keys[pos] == kBits) {
            readAlignedInto(pos, out);
            return true;
        }

        pos = (pos + 1) & mask;
        while (occupied[pos]) {
            if (keys[pos] == kBits) {
                readAlignedInto(pos, out);
                return true;
            }
            pos = (pos + 1) & mask;
        }
        return false;
    }

    /**
     * Package-visible for SimdValueIterator; each call allocates a new array of actualValueSize
     * doubles.
     */
    final double[] readAligned(int pos) {
        double[] result = new double[actualValueSize];
        readAlignedInto(pos, result);
        return result;
    }

    private void readAlignedInto(int pos, double[] out) {
        int offset = pos * paddedSize;
        // Load full vectors but only store back actual data.
        // This effectively "drops" the padding result without a branch.
        for (int i = 0; i < actualValueSize; i += species.length()) {
            // With valueSize 3, one 4-lane load reads the whole slot and the mask stores only
            // lanes 0 to 2 into out.
            DoubleVector vec = DoubleVector.fromArray(species, flatVals, offset + i);
            vec.intoArray(out, i, species.indexInRange(i, actualValueSize));
        }
    }

    private void rehash(int newN) {
        // Keys in the old table are distinct, so each is reinserted at the first empty slot of its
        // new probe run with no key comparison.
        long[] oldK = keys;
        boolean[] oldOcc = occupied;
        double[] oldV = flatVals;

        keys = new long[newN];
        occupied = new boolean[newN];
        flatVals = new double[newN * paddedSize];
        mask = newN - 1;
        maxFill = (int) (newN * 0.6f);

        for (int i = 0; i < oldK.length; i++) {
            if (oldOcc[i]) {
                long k = oldK[i];
                int pos = (int) hash(k) & mask;
                while (occupied[pos]) pos = (pos + 1) & mask;
                keys[pos] = k;
                occupied[pos] = true;

                // Vector-copy from old aligned slot to new aligned slot
                for (int j = 0; j < actualValueSize; j += species.length()) {
                    DoubleVector vec = DoubleVector.fromArray(species, oldV, i * paddedSize + j);
                    vec.intoArray(flatVals, pos * paddedSize + j);
                }
            }
        }
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public int valueSize() {
        return actualValueSize;
    }

    @Override
    public Collection<double[]> values() {
        return new SimdValueCollection(this);
    }

    public boolean containsKey(double key) {
        if (key == 0.0) key = 0.0;
        long kBits = Double.doubleToLongBits(key);
        int pos = (int) hash(kBits) & mask;
        if (!occupied[pos]) return false;
        if (keys[pos] == kBits) return true;
        pos = (pos + 1) & mask;
        while (occupied[pos]) {
            if (keys[pos] == kBits) return true;
            pos = (pos + 1) & mask;
        }
        return false;
    }

    @Override
    public Set<Double> keys() {
        return new SimdKeySet(this);
    }

    @Override
    public void close() {
        keys = null;
        occupied = null;
        flatVals = null;
    }
}
