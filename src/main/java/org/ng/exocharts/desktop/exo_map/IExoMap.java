/*
 * Defines a map from double keys to double arrays of a fixed length, with a lookup that copies
 * into a caller's array and a close that does nothing unless overridden.
 */
package org.ng.exocharts.desktop.exo_map;

import java.io.Closeable;
import java.util.Collection;
import java.util.Set;

public interface IExoMap extends Closeable {
    void put(double key, double[] value);
    double[] get(double key);
    boolean get(double key, double[] out);
    int size();
    int valueSize();
    Collection<double[]> values();
    Set<Double> keys();
    
    @Override
    default void close() {
        // No-op by default
    }
}
