/*
 * Read-through Collection over a DoubleBitsOpenHashMap's values: size comes from the map, and each
 * iteration yields fresh copies through ValuesIterator.
 */
package org.ng.exocharts.desktop.exo_map;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Objects;

class ValuesView extends AbstractCollection<double[]> {
    final DoubleBitsOpenHashMap map;

    ValuesView(final DoubleBitsOpenHashMap map) { this.map = Objects.requireNonNull(map); }

    @Override public int size() { return map.size; }
    @Override public Iterator<double[]> iterator() { return new ValuesIterator(this); }
}
