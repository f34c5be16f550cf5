/*
 * Collection view of a TurboMap3's three-component values; size comes from the map, and each
 * iterator call starts a new Map3ValueIterator over its slots.
 */
package org.ng.exocharts.desktop.exo_map;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Objects;

class Map3ValueCollection extends AbstractCollection<double[]> {
    final TurboMap3 map;

    Map3ValueCollection(final TurboMap3 map) {
        this.map = Objects.requireNonNull(map);
    }

    @Override
    public int size() {
        return map.size;
    }

    @Override
    public Iterator<double[]> iterator() {
        return new Map3ValueIterator(this);
    }
}
