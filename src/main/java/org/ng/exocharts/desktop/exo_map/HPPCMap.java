/*
 * Implements IExoMap on an HPPC ObjectObjectHashMap with boxed Double keys, and keeps the caller's
 * value arrays by reference. Length checks and zero handling match BaselineMap. values() and
 * keys() build fresh collections from the map's cursors instead of returning views.
 */
package org.ng.exocharts.desktop.exo_map;

import com.carrotsearch.hppc.ObjectObjectHashMap;
import com.carrotsearch.hppc.cursors.ObjectCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HPPCMap implements IExoMap {
    private final ObjectObjectHashMap<Double, double[]> map;
    private final int valueSize;

    public HPPCMap(int valueSize, int expectedSize) {
        if (valueSize <= 0) throw new IllegalArgumentException("Value size must be positive");
        this.valueSize = valueSize;
        // expectedSize is passed to HPPC as the number of entries to hold before its table grows.
        this.map = new ObjectObjectHashMap<>(expectedSize);
    }

    @Override
    public void put(double key, double[] value) {
        if (value.length != valueSize)
            throw new IllegalArgumentException("Value array must have length " + valueSize);
        // Turns -0.0 into 0.0 so both zeros share one entry, since Double.equals would otherwise
        // treat them as different keys.
        if (key == 0.0) key = 0.0;
        map.put(key, value);
    }

    @Override
    public double[] get(double key) {
        if (key == 0.0) key = 0.0;
        return map.get(key);
    }
    
    @Override
    public boolean get(double key, double[] out) {
        if (out.length != valueSize)
            throw new IllegalArgumentException("Output array must have length " + valueSize);
        if (key == 0.0) key = 0.0;
        double[] value = map.get(key);
        if (value == null) return false;
        System.arraycopy(value, 0, out, 0, valueSize);
        return true;
    }

    @Override
    public Collection<double[]> values() {
        // The list is a snapshot in the map's iteration order, so later puts don't show in it.
        List<double[]> list = new ArrayList<>(map.size());
        for (ObjectCursor<double[]> c : map.values()) list.add(c.value);
        return list;
    }

    @Override
    public Set<Double> keys() {
        // This is also a snapshot, and as a HashSet its order need not match values().
        Set<Double> keySet = new HashSet<>(map.size());
        for (ObjectCursor<Double> c : map.keys()) keySet.add(c.value);
        return keySet;
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public int valueSize() {
        return valueSize;
    }

    @Override
    public void close() {
        map.clear();
    }
}
