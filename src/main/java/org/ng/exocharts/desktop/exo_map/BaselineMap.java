/*
 * Implements IExoMap on a java.util.HashMap with boxed Double keys, and keeps the caller's value
 * arrays by reference rather than copying them. Every stored array must have exactly valueSize
 * elements.
 */
package org.ng.exocharts.desktop.exo_map;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class BaselineMap implements IExoMap {
    private final HashMap<Double, double[]> map = new HashMap<>();
    private final int valueSize;

    public BaselineMap(int valueSize) {
        if (valueSize <= 0) throw new IllegalArgumentException("Value size must be positive");
        this.valueSize = valueSize;
    }

    @Override
    public void put(double key, double[] value) {
        if (value.length != valueSize)
            throw new IllegalArgumentException("Value array must have length " + valueSize);
        // The test -0.0 == 0.0 is true, so this turns negative zero into positive zero.
        // Double.equals compares bits, so without this -0.0 and 0.0 would be separate keys.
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
        // The value is copied into the caller's array, so later writes to out leave the stored
        // value untouched.
        System.arraycopy(value, 0, out, 0, valueSize);
        return true;
    }

    @Override
    public Collection<double[]> values() {
        // Both this and keys() return the HashMap's live views, not copies.
        return map.values();
    }

    @Override
    public Set<Double> keys() {
        return map.keySet();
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
