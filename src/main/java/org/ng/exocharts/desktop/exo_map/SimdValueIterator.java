/*
 * Returns the values of a TurboAlignedSIMDMap's occupied slots in slot order, each copied out of
 * the padded storage into a new array of the logical value size.
 */
package org.ng.exocharts.desktop.exo_map;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

class SimdValueIterator implements Iterator<double[]> {
    final SimdValueCollection collection;
    int idx;

    // Optimized Iterator for SIMD storage
    SimdValueIterator(final SimdValueCollection collection) {
        this.collection = Objects.requireNonNull(collection);
        this.idx = 0;
        advance();
    }

    private void advance() {
        while (idx < collection.map.occupied.length && !collection.map.occupied[idx]) {
            idx++;
        }
    }

    @Override
    public boolean hasNext() {
        return idx < collection.map.occupied.length;
    }

    @Override
    public double[] next() {
        if (!hasNext()) throw new NoSuchElementException();
        // readAligned allocates a fresh array per slot and drops the padding lanes; idx is bumped
        // before advance looks for the next occupied slot.
        double[] val = collection.map.readAligned(idx++);
        advance();
        return val;
    }
}
