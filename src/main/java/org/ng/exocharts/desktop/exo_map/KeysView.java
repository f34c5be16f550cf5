/*
 * Presents the keys of a DoubleBitsOpenHashMap as a read-through Set: size and membership query
 * the map directly, and iteration goes through KeysIterator.
 */
package org.ng.exocharts.desktop.exo_map;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Objects;

class KeysView extends AbstractSet<Double> {
    final DoubleBitsOpenHashMap map;

    KeysView(final DoubleBitsOpenHashMap map) { this.map = Objects.requireNonNull(map); }

    @Override public int size() { return map.size; }
    @Override public boolean contains(Object o) { return (o instanceof Double d) && map.containsKey(d); }
    @Override public Iterator<Double> iterator() { return new KeysIterator(this); }
}
