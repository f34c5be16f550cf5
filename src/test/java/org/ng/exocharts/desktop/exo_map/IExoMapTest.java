/*
 * Runs the same contract tests against every IExoMap implementation, each at value widths 3 and 7.
 * A JUnit method source supplies a fresh map per case: put three keys, read them back into a
 * buffer, miss on an absent key, then compare the key and value views.
 */
package org.ng.exocharts.desktop.exo_map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Named;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class IExoMapTest {

    private static Arguments map(String name, Supplier<IExoMap> factory) {
        // Named gives each case a readable display name. The supplier builds a new map for each
        // invocation, so cases share no state.
        return Arguments.of(Named.of(name, factory));
    }

    static Stream<Arguments> allMaps() {
        // Joins the eight maps listed here with the eight from hashedMaps(), giving sixteen cases
        // for the first test.
        return Stream.concat(Stream.of(
                map("BaselineMap 3", () -> new BaselineMap(3)),
                map("BaselineMap 7", () -> new BaselineMap(7)),
                map("HPPCMap 3", () -> new HPPCMap(3, 4)),
                map("HPPCMap 7", () -> new HPPCMap(7, 4)),
                map("TurboMap3", () -> new TurboMap3(4)),
                map("TurboMap7", () -> new TurboMap7(4)),
                map("TurboMap37 3", () -> new TurboMap37(3, 4)),
                map("TurboMap37 7", () -> new TurboMap37(7, 4))), hashedMaps());
    }

    /** The four maps whose keys() looks a key up by hash. */
    static Stream<Arguments> hashedMaps() {
        return Stream.of(
                map("DoubleBitsOpenHashMap 3", () -> new DoubleBitsOpenHashMap(3, 4)),
                map("DoubleBitsOpenHashMap 7", () -> new DoubleBitsOpenHashMap(7, 4)),
                map("TurboOnHeapMap 3", () -> new TurboOnHeapMap(3, 4)),
                map("TurboOnHeapMap 7", () -> new TurboOnHeapMap(7, 4)),
                map("TurboSIMDMap 3", () -> new TurboSIMDMap(3, 4)),
                map("TurboSIMDMap 7", () -> new TurboSIMDMap(7, 4)),
                map("TurboAlignedSIMDMap 3", () -> new TurboAlignedSIMDMap(3, 4)),
                map("TurboAlignedSIMDMap 7", () -> new TurboAlignedSIMDMap(7, 4)));
    }

    private static double[] value(int size, double first) {
        double[] v = new double[size];
        // Builds consecutive components from first, e.g. value(3, 20) is [20, 21, 22].
        for (int i = 0; i < size; i++) v[i] = first + i;
        return v;
    }

    private static List<String> sorted(Iterable<double[]> values) {
        List<String> list = new ArrayList<>();
        for (double[] v : values) list.add(Arrays.toString(v));
        // Sorting by string order makes the comparison ignore the order in which the map iterates
        // its values.
        list.sort(null);
        return list;
    }

    @ParameterizedTest
    @MethodSource("allMaps")
    void getIntoBufferAndViewsYieldWhatWasPut(Supplier<IExoMap> factory) {
        IExoMap map = factory.get();
        int n = map.valueSize();
        // The key put is -0.0, yet the expected set below holds 0.0. Double.equals tells the two
        // zeros apart, so keys() must report this key as positive zero.
        map.put(-0.0, value(n, 10));
        map.put(1.5, value(n, 20));
        map.put(-2.5, value(n, 30));

        double[] out = new double[n];
        assertTrue(map.get(1.5, out));
        assertArrayEquals(value(n, 20), out);

        double[] untouched = value(n, -1);
        // A miss returns false and must leave the caller's buffer exactly as it was.
        assertFalse(map.get(99.0, untouched));
        assertArrayEquals(value(n, -1), untouched);

        assertEquals(Set.of(0.0, 1.5, -2.5), Set.copyOf(map.keys()));
        // Three distinct keys give a key view of size 3, with no duplicates.
        assertEquals(3, map.keys().size());
        assertEquals(sorted(List.of(value(n, 10), value(n, 20), value(n, 30))), sorted(map.values()));
    }

    @ParameterizedTest
    @MethodSource("hashedMaps")
    void keysContainsNegativeZeroForStoredZero(Supplier<IExoMap> factory) {
        IExoMap map = factory.get();
        map.put(0.0, value(map.valueSize(), 1));
        // For these maps a lookup through keys() treats -0.0 as the stored 0.0.
        assertTrue(map.keys().contains(-0.0));
        assertFalse(map.keys().contains(1.0));
    }
}
