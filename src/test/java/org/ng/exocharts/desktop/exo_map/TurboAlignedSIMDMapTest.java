/*
 * Checks that the aligned map keeps every component of wide values through put, lookup by copy and
 * by buffer, growth and the values view.
 */
package org.ng.exocharts.desktop.exo_map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TurboAlignedSIMDMapTest {

    private static double[] value(int key, int size) {
        double[] v = new double[size];
        // The key is encoded in each component, e.g. key 3 at width 10 gives 301 through 310.
        for (int i = 0; i < size; i++) v[i] = key * 100 + i + 1;
        return v;
    }

    /** Values wider than one vector keep every component through put, get and growth. */
    @ParameterizedTest
    @ValueSource(ints = {10, 17})
    void wideValuesSurviveGetAndRehash(int valueSize) {
        // A starting capacity of 2 makes the 50 puts rehash several times.
        TurboAlignedSIMDMap map = new TurboAlignedSIMDMap(valueSize, 2);
        for (int k = 0; k < 50; k++) map.put(k, value(k, valueSize));

        double[] out = new double[valueSize];
        for (int k = 0; k < 50; k++) {
            assertArrayEquals(value(k, valueSize), map.get(k));
            assertTrue(map.get(k, out));
            assertArrayEquals(value(k, valueSize), out);
        }
        Set<Integer> keysSeen = new HashSet<>();
        for (double[] v : map.values()) {
            // The cast applies to (v[0] - 1) and the division by 100 is then integer division,
            // e.g. 301 gives 300 / 100 = 3.
            int k = (int) (v[0] - 1) / 100;
            assertArrayEquals(value(k, valueSize), v);
            keysSeen.add(k);
        }
        // Fifty distinct recovered keys show that every stored key appears in values().
        assertEquals(50, keysSeen.size());
    }
}
