/*
 * Checks that a double-keyed map of double arrays keeps its key and value views in step while it
 * grows, hands back the very array it stored, rejects NaN keys and stores 0.0 and -0.0 as separate
 * keys.
 */
package org.ng.exocharts.desktop.exo_map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DoubleToDoubleArrTest {

    @Test
    void keysAndValuesArraysLineUp() {
        // A starting capacity of 2 makes the 50 puts go through several rounds of growth.
        DoubleToDoubleArr map = new DoubleToDoubleArr(2, 0.75);
        for (int i = 0; i < 50; i++) map.put(i * 1.5, new double[] {i * 1.5});

        double[] keys = map.keys().toArrayPrimitive();
        double[][] values = map.values().toArrayRaw();
        assertEquals(50, keys.length);
        assertEquals(50, values.length);
        for (int i = 0; i < keys.length; i++) {
            // Entry i of both views must belong to the same key, and assertSame shows the view
            // holds the stored array itself, not a copy.
            assertEquals(keys[i], values[i][0]);
            assertSame(map.get(keys[i]), values[i]);
        }
    }

    @Test
    void nanIsRejectedAndZerosAreTwoKeys() {
        DoubleToDoubleArr map = new DoubleToDoubleArr();
        // A NaN key is refused with an exception, and looking NaN up then finds nothing.
        assertThrows(IllegalArgumentException.class, () -> map.put(Double.NaN, new double[] {1}));
        assertNull(map.get(Double.NaN));

        double[] plus = {1};
        double[] minus = {2};
        map.put(0.0, plus);
        map.put(-0.0, minus);
        // The two zeros count as two entries, each with its own value.
        assertEquals(2, map.size());
        assertSame(plus, map.get(0.0));
        assertSame(minus, map.get(-0.0));
    }
}
