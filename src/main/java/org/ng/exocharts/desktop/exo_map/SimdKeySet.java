/*
 * Set view over a TurboAlignedSIMDMap's keys, sized from the map and iterated with
 * SimdKeyIterator.
 */
package org.ng.exocharts.desktop.exo_map;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Objects;

class SimdKeySet extends AbstractSet<Double> {
    final TurboAlignedSIMDMap map;

    SimdKeySet(final TurboAlignedSIMDMap map) {
        this.map = Objects.requireNonNull(map);
    }

    @Override
    public int size() {
        return map.size;
    }

    /**
     * Answers membership with the map's hash probe rather than a walk over the slots; an object
     * that is not a Double is never contained.
     */
    @Override
    public boolean contains(Object o) {
        return o instanceof Double && map.containsKey((Double) o);
    }

    @Override
    public Iterator<Double> iterator() {
        return new SimdKeyIterator(this);
    }
}
