/*
 * Walks the slots of a DoubleBitsOpenHashMap in index order and returns a new array copied from
 * each occupied slot's stretch of flatVals. It scans slots the same way KeysIterator does, so the
 * n-th value matches the n-th key of an unchanged map.
 */
package org.ng.exocharts.desktop.exo_map;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

class ValuesIterator implements Iterator<double[]> {
    final ValuesView view;
    int idx;

    ValuesIterator(final ValuesView view) {
        this.view = Objects.requireNonNull(view);
        idx = -1;
        advance();
    }

    private void advance() {
        idx++;
        while (idx < view.map.occupied.length && !view.map.occupied[idx]) idx++;
    }

    @Override public boolean hasNext() { return idx < view.map.occupied.length; }
    @Override public double[] next() {
        if (!hasNext()) throw new NoSuchElementException();
        double[] result = new double[view.map.valueSize];
        System.arraycopy(view.map.flatVals, idx * view.map.valueSize, result, 0, view.map.valueSize);
        advance();
        return result;
    }
}
