/*
 * Walks a TurboAlignedSIMDMap's slots in array order and yields each occupied slot's key, rebuilt
 * from its stored bits; a -0.0 that was put comes back as 0.0.
 */
package org.ng.exocharts.desktop.exo_map;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

class SimdKeyIterator implements Iterator<Double> {
    final SimdKeySet keySet;
    int idx;

    SimdKeyIterator(final SimdKeySet keySet) {
        this.keySet = Objects.requireNonNull(keySet);
        this.idx = 0;
        advance();
    }

    /**
     * Leaves idx on the next occupied slot or at occupied.length, the end marker hasNext checks.
     */
    private void advance() {
        while (idx < keySet.map.occupied.length && !keySet.map.occupied[idx]) {
            idx++;
        }
    }

    @Override
    public boolean hasNext() {
        return idx < keySet.map.occupied.length;
    }

    @Override
    public Double next() {
        if (!hasNext()) throw new NoSuchElementException();
        Double k = Double.longBitsToDouble(keySet.map.keys[idx]);
        idx++;
        advance();
        return k;
    }
}
