/*
 * Collection view of a TurboAlignedSIMDMap's values: size mirrors the map's entry count, and every
 * iteration builds a new SimdValueIterator that reads the map's arrays directly.
 */
package org.ng.exocharts.desktop.exo_map;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Objects;

class SimdValueCollection extends AbstractCollection<double[]> {
    final TurboAlignedSIMDMap map;

    // Collection view for iterating over all values in the Map
    SimdValueCollection(final TurboAlignedSIMDMap map) {
        this.map = Objects.requireNonNull(map);
    }

    @Override
    public int size() {
        return map.size;
    }

    @Override
    public Iterator<double[]> iterator() {
        return new SimdValueIterator(this);
    }
}
