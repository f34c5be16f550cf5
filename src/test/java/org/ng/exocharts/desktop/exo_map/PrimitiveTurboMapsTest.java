/*
 * Exercises the primitive entry points of the fixed-width maps: put with separate components, set
 * on a single component, and forEach callbacks that take the key plus one argument per component.
 * Each map starts at capacity 2, so the 20 puts force it to grow.
 */
package org.ng.exocharts.desktop.exo_map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PrimitiveTurboMapsTest {

    @Test
    void turboMap3PrimitivePutSetAndForEach() {
        TurboMap3 map = new TurboMap3(2);
        for (int i = 0; i < 20; i++) map.put(i, i, i + 0.1, i + 0.2);
        // Key 0 is already present, so putting -0.0 overwrites it. The map still holds 20 entries,
        // and forEach later reports the key as 0.0 with {7, 8, 9}.
        map.put(-0.0, 7, 8, 9);

        // set(key, index, value) replaces one component and returns true only when the key exists.
        // An index of 3 is past a width of 3 and throws.
        assertTrue(map.set(5.0, 1, 55.0));
        assertFalse(map.set(99.0, 1, 1.0));
        assertThrows(IndexOutOfBoundsException.class, () -> map.set(5.0, 3, 1.0));
        // Only component 1 changed: key 5 was put as {5, 5.1, 5.2} and now reads {5, 55.0, 5.2}.
        assertArrayEquals(new double[] {5, 55.0, 5.2}, map.get(5.0));

        Map<Double, double[]> seen = new HashMap<>();
        map.forEach((k, v0, v1, v2) -> seen.put(k, new double[] {v0, v1, v2}));
        assertEquals(20, seen.size());
        assertArrayEquals(new double[] {7, 8, 9}, seen.get(0.0));
        assertArrayEquals(new double[] {5, 55.0, 5.2}, seen.get(5.0));
        assertArrayEquals(new double[] {19, 19.1, 19.2}, seen.get(19.0));
    }

    @Test
    void turboMap7PrimitivePutAndForEach() {
        TurboMap7 map = new TurboMap7(2);
        for (int i = 0; i < 20; i++) map.put(i, i, 1, 2, 3, 4, 5, 6);
        // A second put of key 3.0 replaces its components, so the count stays at 20.
        map.put(3.0, 30, 31, 32, 33, 34, 35, 36);

        Map<Double, double[]> seen = new HashMap<>();
        map.forEach((k, v0, v1, v2, v3, v4, v5, v6) -> seen.put(k, new double[] {v0, v1, v2, v3, v4, v5, v6}));
        assertEquals(20, seen.size());
        assertArrayEquals(new double[] {30, 31, 32, 33, 34, 35, 36}, seen.get(3.0));
        assertArrayEquals(new double[] {19, 1, 2, 3, 4, 5, 6}, seen.get(19.0));
        // get must return the same components that forEach reported for this key.
        assertArrayEquals(seen.get(3.0), map.get(3.0));
    }

    @Test
    void turboMap37ForEachMatchesItsWidth() {
        // TurboMap37 chooses its width when it is built, and the test uses one map of each width.
        TurboMap37 map3 = new TurboMap37(3, 2);
        TurboMap37 map7 = new TurboMap37(7, 2);
        for (int i = 0; i < 20; i++) {
            map3.put(i, new double[] {i, 1, 2});
            map7.put(i, new double[] {i, 1, 2, 3, 4, 5, 6});
        }

        Map<Double, Double> seen3 = new HashMap<>();
        map3.forEach((k, v0, v1, v2) -> seen3.put(k, v0 + v1 + v2));
        Map<Double, Double> seen7 = new HashMap<>();
        map7.forEach((k, v0, v1, v2, v3, v4, v5, v6) -> seen7.put(k, v0 + v1 + v2 + v3 + v4 + v5 + v6));
        assertEquals(20, seen3.size());
        assertEquals(20, seen7.size());
        for (int i = 0; i < 20; i++) {
            // For width 3 the sum is i + 1 + 2 = i + 3. For width 7 it is i + 1 + ... + 6 = i +
            // 21.
            assertEquals(i + 3.0, seen3.get((double) i));
            assertEquals(i + 21.0, seen7.get((double) i));
        }

        // A forEach callback whose arity does not match the map's width is refused with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> map3.forEach((k, v0, v1, v2, v3, v4, v5, v6) -> { }));
        assertThrows(IllegalStateException.class, () -> map7.forEach((k, v0, v1, v2) -> { }));
    }
}
