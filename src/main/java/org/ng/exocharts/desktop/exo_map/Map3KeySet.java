/*
 * Set view of a TurboMap3's keys that reports the map's live entry count and hands out a fresh
 * Map3KeyIterator for each traversal.
 */
package org.ng.exocharts.desktop.exo_map;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Objects;

class Map3KeySet extends AbstractSet<Double> {
    final TurboMap3 map;

    Map3KeySet(final TurboMap3 map) {
        this.map = Objects.requireNonNull(map);
    }

    @Override
    public int size() {
        return map.size;
    }

    @Override
    public Iterator<Double> iterator() {
        return new Map3KeyIterator(this);
    }
}
