/*
 * Walks the slots of a DoubleBitsOpenHashMap in index order and yields the key of each occupied
 * slot, rebuilt from its stored bits. idx always points at the next occupied slot, or at the table
 * length once the walk is done.
 */
package org.ng.exocharts.desktop.exo_map;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

class KeysIterator implements Iterator<Double> {
    final KeysView view;
    int idx;

    KeysIterator(final KeysView view) {
        this.view = Objects.requireNonNull(view);
        idx = -1;
        advance();
    }

    private void advance() {
        idx++;
        while (idx < view.map.keys.length && !view.map.occupied[idx]) idx++;
    }

    @Override public boolean hasNext() { return idx < view.map.keys.length; }
    @Override public Double next() {
        if (!hasNext()) throw new NoSuchElementException();
        Double k = Double.longBitsToDouble(view.map.keys[idx]);
        advance();
        return k;
    }
}
