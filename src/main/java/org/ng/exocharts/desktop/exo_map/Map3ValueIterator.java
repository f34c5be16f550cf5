/*
 * Steps through a TurboMap3's occupied slots in array order, returning each slot's three values as
 * a new array.
 */
package org.ng.exocharts.desktop.exo_map;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

class Map3ValueIterator implements Iterator<double[]> {
    final Map3ValueCollection collection;
    int idx;

    // Iterators (Always create new arrays for safety in this case)
    Map3ValueIterator(final Map3ValueCollection collection) {
        this.collection = Objects.requireNonNull(collection);
        this.idx = 0;
        advance();
    }

    /**
     * Skips empty slots so idx rests on an occupied slot or on occupied.length; calling it from
     * the constructor makes hasNext correct for an empty map.
     */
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
        // Each slot owns three consecutive doubles, so slot 5 reads flatVals[15] to flatVals[17].
        int offset = idx * 3;
        double[] r = {
                collection.map.flatVals[offset],
                collection.map.flatVals[offset+1],
                collection.map.flatVals[offset+2]
        };
        idx++;
        advance();
        return r;
    }
}
