/*
 * Runs a self-contained test harness over several IExoMap implementations, which map double keys
 * to fixed-length double arrays, and prints a pass or fail line for each case. main calls
 * testImplementation for each implementation name and value size. testImplementation first probes
 * whether the map can be built, then runs a fixed series of test methods. Each of those builds its
 * own map through createMap, runs its checks through test(), and closes the map in a finally
 * block. test() updates the shared static counters, which main reads for the summary and the exit
 * status.
 */
package org.ng.exocharts.desktop.exo_map.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.ng.exocharts.desktop.exo_map.BaselineMap;
import org.ng.exocharts.desktop.exo_map.DoubleBitsOpenHashMap;
import org.ng.exocharts.desktop.exo_map.HPPCMap;
import org.ng.exocharts.desktop.exo_map.IExoMap;
import org.ng.exocharts.desktop.exo_map.TurboAlignedSIMDMap;
import org.ng.exocharts.desktop.exo_map.TurboMap3;
import org.ng.exocharts.desktop.exo_map.TurboMap37;
import org.ng.exocharts.desktop.exo_map.TurboMap7;
import org.ng.exocharts.desktop.exo_map.TurboOnHeapMap;
import org.ng.exocharts.desktop.exo_map.TurboSIMDMap;

public class ExoMapTest {

    /**
     * Shared tallies across every test() call in the run. Only test() changes them, and main reads
     * them once all suites have finished.
     */
    private static int testsRun = 0;
    private static int testsPassed = 0;
    private static int testsFailed = 0;

    public static void main(String[] args) {
        System.out.println("╔════════════════════════════════════════════════════════════════════╗");
        System.out.println("║                     EXOMAP TEST SUITE                              ║");
        System.out.println("╚════════════════════════════════════════════════════════════════════╝");
        System.out.println();

        // Test each implementation
        testImplementation("BaselineMap", 3);
        testImplementation("BaselineMap", 7);

        // isMapAvailable already catches Throwable, so this catch is reached only when a
        // NoClassDefFoundError is raised later inside a test. test() does not catch Errors, so the
        // error escapes testImplementation. Because both calls share one try block, a failure in
        // the size-3 run also skips the size-7 run.
        try {
            testImplementation("HPPCMap", 3);
            testImplementation("HPPCMap", 7);
        } catch (NoClassDefFoundError e) {
            System.out.println("⚠ HPPCMap not available");
        }

        testImplementation("DoubleBitsOpenHashMap", 3);
        testImplementation("DoubleBitsOpenHashMap", 7);

        testImplementation("TurboOnHeapMap", 3);
        testImplementation("TurboOnHeapMap", 7);

        testImplementation("TurboAlignedMap", 3);
        testImplementation("TurboAlignedMap", 7);


        testImplementation("TurboMap3", 3);
        testImplementation("TurboMap7", 7);
        testImplementation("TurboMap37", 3);
        testImplementation("TurboMap37", 7);

        try {
            testImplementation("TurboASM", 3);
            testImplementation("TurboASM", 7);
        } catch (NoClassDefFoundError e) {
            System.out.println("⚠ TurboASM not available");
        } catch (Exception e) {
            System.out.println("⚠ TurboASM error: " + e.getMessage());
        }

        try {
            testImplementation("TurboSIMDMap", 3);
            testImplementation("TurboSIMDMap", 7);
        } catch (NoClassDefFoundError e) {
            System.out.println("⚠ TurboSIMDMap not available (Vector API not loaded)");
        }



        // Consistency tests
        testConsistency(3);
        testConsistency(7);

        // Summary
        System.out.println();
        System.out.println("═".repeat(70));
        System.out.println("TEST SUMMARY");
        System.out.println("═".repeat(70));
        System.out.printf("Total:  %d%n", testsRun);
        // Each consistency call always goes through test(), so testsRun is at least 2 here and the
        // percentages are real numbers.
        System.out.printf("Passed: %d (%.1f%%)%n", testsPassed, 100.0 * testsPassed / testsRun);
        System.out.printf("Failed: %d (%.1f%%)%n", testsFailed, 100.0 * testsFailed / testsRun);
        System.out.println("═".repeat(70));

        if (testsFailed == 0) {
            System.out.println("\n🎉 ALL TESTS PASSED! 🎉");
        } else {
            System.out.println("\n⚠️  SOME TESTS FAILED");
            // A non-zero exit status lets a script or build step see that the run failed. The
            // success branch ends normally with status 0.
            System.exit(1);
        }
    }

    /**
     * Comprehensive tests for a single implementation
     */
    private static void testImplementation(String name, int valueSize) {
        // The probe builds a map with capacity 1 and closes it again. Any Throwable, such as an
        // unloadable class or a name that createMap rejects, turns into a skip message and is
        // never counted as a failure.
        if (!isMapAvailable(name, valueSize)) {
            System.out.println("\n⚠ " + name + " not available - skipping tests");
            return;
        }

        System.out.println("\n" + "─".repeat(70));
        System.out.printf("Testing: %s (value size %d)%n", name, valueSize);
        System.out.println("─".repeat(70));

        // Each test method creates and closes its own map, so the order of these calls does not
        // change the results.
        testEmpty(name, valueSize);
        testSingleEntry(name, valueSize);
        testMultipleEntries(name, valueSize);
        testUpdate(name, valueSize);
        testNonExistent(name, valueSize);
        testSpecialDoubles(name, valueSize);
        testNaN(name, valueSize);
        testZeroKeys(name, valueSize);
        testLargeDataset(name, valueSize);
        testRehashing(name, valueSize);
        testInvalidInput(name, valueSize);
    }

    // ============================================================================
    // Individual Test Methods
    // ============================================================================

    private static void testEmpty(String impl, int valueSize) {
        // createMap is called outside test(), so a constructor failure here propagates out of
        // testImplementation instead of being counted as a failed test. The finally block closes
        // the map even when an Error escapes test().
        IExoMap map = createMap(impl, valueSize, 100);
        try {
            test(impl + ": empty size", () -> assertEquals(0, map.size()));
            test(impl + ": empty get", () -> assertNull(map.get(1.0)));
            test(impl + ": empty values", () -> assertEquals(0, map.values().size()));
            test(impl + ": empty keys", () -> assertEquals(0, map.keys().size()));
        } finally {
            map.close();
        }
    }

    private static void testSingleEntry(String impl, int valueSize) {
        IExoMap map = createMap(impl, valueSize, 100);
        try {
            test(impl + ": single put/get", () -> {
                // createValue is deterministic for a given seed, so later tests can rebuild the
                // expected array with a fresh call instead of keeping the original.
                double[] value = createValue(valueSize, 1);
                map.put(1.0, value);
                assertEquals(1, map.size());
                assertArrayEquals(value, map.get(1.0));
            });
        } finally {
            map.close();
        }
    }

    private static void testMultipleEntries(String impl, int valueSize) {
        IExoMap map = createMap(impl, valueSize, 100);
        try {
            test(impl + ": multiple entries", () -> {
                for (int i = 0; i < 10; i++) {
                    // The keys are 0.0, 1.5, 3.0 and so on up to 13.5: ten distinct keys,
                    // including 0.0.
                    map.put(i * 1.5, createValue(valueSize, i));
                }
                assertEquals(10, map.size());
                for (int i = 0; i < 10; i++) {
                    assertArrayEquals(createValue(valueSize, i), map.get(i * 1.5));
                }
            });
        } finally {
            map.close();
        }
    }

    private static void testUpdate(String impl, int valueSize) {
        IExoMap map = createMap(impl, valueSize, 100);
        try {
            test(impl + ": update existing key", () -> {
                double[] value1 = createValue(valueSize, 1);
                double[] value2 = createValue(valueSize, 2);
                map.put(42.0, value1);
                assertEquals(1, map.size());
                // The second put on the same key must replace the value in place. The size stays 1
                // and get returns value2, not value1.
                map.put(42.0, value2);
                assertEquals(1, map.size());
                assertArrayEquals(value2, map.get(42.0));
            });
        } finally {
            map.close();
        }
    }

    private static void testNonExistent(String impl, int valueSize) {
        IExoMap map = createMap(impl, valueSize, 100);
        try {
            test(impl + ": non-existent keys", () -> {
                map.put(1.0, createValue(valueSize, 1));
                map.put(2.0, createValue(valueSize, 2));
                // 0.0, 3.0 and 100.0 were never inserted, so get must return null for each of them
                // and not an empty or zeroed array.
                assertNull(map.get(0.0));
                assertNull(map.get(3.0));
                assertNull(map.get(100.0));
            });
        } finally {
            map.close();
        }
    }

    private static void testSpecialDoubles(String impl, int valueSize) {
        IExoMap map1 = createMap(impl, valueSize, 100);
        try {
            test(impl + ": infinity values", () -> {
                double[] val1 = createValue(valueSize, 1);
                double[] val2 = createValue(valueSize, 2);
                // The two infinities have different bit patterns and must be stored as two
                // separate keys.
                map1.put(Double.POSITIVE_INFINITY, val1);
                map1.put(Double.NEGATIVE_INFINITY, val2);
                assertArrayEquals(val1, map1.get(Double.POSITIVE_INFINITY));
                assertArrayEquals(val2, map1.get(Double.NEGATIVE_INFINITY));
            });
        } finally {
            map1.close();
        }

        IExoMap map2 = createMap(impl, valueSize, 100);
        try {
            test(impl + ": extreme values", () -> {
                double[] val1 = createValue(valueSize, 1);
                double[] val2 = createValue(valueSize, 2);
                map2.put(Double.MAX_VALUE, val1);
                // Double.MIN_VALUE is the smallest positive subnormal, not the most negative
                // double. The key is close to 0.0 but must still be kept apart from it.
                map2.put(Double.MIN_VALUE, val2);
                assertArrayEquals(val1, map2.get(Double.MAX_VALUE));
                assertArrayEquals(val2, map2.get(Double.MIN_VALUE));
            });
        } finally {
            map2.close();
        }
    }

    private static void testNaN(String impl, int valueSize) {
        IExoMap map = createMap(impl, valueSize, 100);
        try {
            test(impl + ": NaN handling", () -> {
                double[] val1 = createValue(valueSize, 1);
                double[] val2 = createValue(valueSize, 2);

                // Test that NaN key can be inserted
                map.put(Double.NaN, val1);

                // Verify we can retrieve it with NaN
                double[] retrieved = map.get(Double.NaN);
                assertArrayEquals(val1, retrieved);

                // Different NaN representations are expected to map to the same key
                double customNaN = Double.longBitsToDouble(0x7FF8000000000001L);
                map.put(customNaN, val2);

                // Should still be 1 entry because both NaNs map to same key
                assertEquals(1, map.size());
            });
        } finally {
            map.close();
        }
    }

    private static void testZeroKeys(String impl, int valueSize) {
        IExoMap map = createMap(impl, valueSize, 100);
        try {
            test(impl + ": zero keys normalized", () -> {
                double[] val1 = createValue(valueSize, 1);
                double[] val2 = createValue(valueSize, 2);

                // Test +0.0 vs -0.0 canonicalization
                map.put(-0.0, val1);
                assertEquals(1, map.size());

                // Both +0.0 and -0.0 should map to the same key
                assertArrayEquals(val1, map.get(0.0));
                assertArrayEquals(val1, map.get(-0.0));

                // Updating with +0.0 should affect -0.0
                map.put(0.0, val2);
                assertEquals(1, map.size());
                assertArrayEquals(val2, map.get(0.0));
                assertArrayEquals(val2, map.get(-0.0));
            });
        } finally {
            map.close();
        }
    }

    private static void testLargeDataset(String impl, int valueSize) {
        IExoMap map = createMap(impl, valueSize, 1000);
        try {
            test(impl + ": large dataset (1000 entries)", () -> {
                for (int i = 0; i < 1000; i++) {
                    // i * 1.1 grows by about 1.1 per step, far more than one ulp, so all 1000 keys
                    // are distinct.
                    map.put(i * 1.1, createValue(valueSize, i));
                }
                assertEquals(1000, map.size());

                // Random sampling
                Random rand = new Random(42);
                for (int i = 0; i < 50; i++) {
                    int idx = rand.nextInt(1000);
                    double key = idx * 1.1;
                    assertArrayEquals(createValue(valueSize, idx), map.get(key));
                }
            });
        } finally {
            map.close();
        }
    }

    private static void testRehashing(String impl, int valueSize) {
        // Starting at capacity 8 and inserting 100 keys forces the map to grow several times.
        // Every entry must still be found after the table is rebuilt.
        IExoMap map = createMap(impl, valueSize, 8); // Small initial capacity
        try {
            test(impl + ": rehashing", () -> {
                for (int i = 0; i < 100; i++) {
                    map.put(i * 1.0, createValue(valueSize, i));
                }
                assertEquals(100, map.size());

                for (int i = 0; i < 100; i++) {
                    assertArrayEquals(createValue(valueSize, i), map.get(i * 1.0));
                }
            });
        } finally {
            map.close();
        }
    }

    private static void testInvalidInput(String impl, int valueSize) {
        IExoMap map1 = createMap(impl, valueSize, 100);
        try {
            test(impl + ": reject wrong size", () -> {
                boolean caught = false;
                try {
                    // For example, with valueSize 3 this passes a 4-element array.
                    double[] wrongSize = new double[valueSize + 1];
                    map1.put(1.0, wrongSize);
                } catch (IllegalArgumentException e) {
                    caught = true;
                }
                // Only IllegalArgumentException sets the flag. Any other exception escapes the
                // lambda, and test() records it as a failure using that exception's message.
                assertTrue(caught, impl + " Should reject wrong array size");
            });
        } finally {
            map1.close();
        }

        IExoMap map2 = createMap(impl, valueSize, 100);
        try {
            test(impl + ": reject null", () -> {
                boolean caught = false;
                try {
                    map2.put(1.0, null);
                } catch (Exception e) {
                    caught = true;
                }
                assertTrue(caught, impl + " Should reject null array");
            });
        } finally {
            map2.close();
        }

    }

    // ============================================================================
    // Consistency Tests
    // ============================================================================

    private static void testConsistency(int valueSize) {
        System.out.println("\n" + "─".repeat(70));
        System.out.printf("Consistency Tests (value size %d)%n", valueSize);
        System.out.println("─".repeat(70));

        // The list is declared outside the lambda so that the finally block can close every map
        // created before an assertion failed.
        List<IExoMap> maps = new ArrayList<>();

        try {
            test("Consistency: all implementations agree", () -> {
                // Create the implementations to compare
                maps.add(createMap("BaselineMap", valueSize, 100));
                maps.add(createMap("DoubleBitsOpenHashMap", valueSize, 100));
                maps.add(createMap("TurboOnHeapMap", valueSize, 100));
                maps.add(createMap("TurboAlignedMap", valueSize, 100));

                // Add the specialized version matching the value size
                if (valueSize == 3) {
                    maps.add(createMap("TurboMap3", valueSize, 100));
                } else if (valueSize == 7) {
                    maps.add(createMap("TurboMap7", valueSize, 100));
                }
                maps.add(createMap("TurboMap37", valueSize, 100));




                // Generate same random data
                Random rand = new Random(42);
                double[] keys = new double[100];
                double[][] values = new double[100][valueSize];

                for (int i = 0; i < 100; i++) {
                    // Keys fall in [0, 1000). The size assertion below expects the 100 draws to
                    // contain no duplicates.
                    keys[i] = rand.nextDouble() * 1000;
                    values[i] = createValue(valueSize, i);

                    // Insert into all maps
                    for (IExoMap map : maps) {
                        // The same array instance is passed to every map.
                        map.put(keys[i], values[i]);
                    }
                }

                // All maps should have same size
                for (IExoMap map : maps) {
                    assertEquals(100, map.size());
                }

                // All maps should return same values
                for (int i = 0; i < 100; i++) {
                    double key = keys[i];
                    double[] expected = values[i];

                    for (IExoMap map : maps) {
                        assertArrayEquals(expected, map.get(key));
                    }
                }
            });
        } finally {
            // Clean up resources
            maps.forEach(IExoMap::close);
        }
    }

    // ============================================================================
    // Test Framework (JUnit-like)
    // ============================================================================

    private static void test(String name, Runnable testCode) {
        // Counted before running, so a test that throws is still included in the total.
        testsRun++;
        try {
            testCode.run();
            testsPassed++;
            System.out.printf("✓ %s%n", name);
        } catch (AssertionError | Exception e) {
            testsFailed++;
            System.out.printf("✗ %s%n", name);
            System.out.println("FAIL: " + name);
            // getMessage can be null, for example for some NullPointerExceptions, and then prints
            // as "null".
            System.out.printf("  Error: %s%n", e.getMessage());
            if (e.getCause() != null) {
                System.out.printf("  Cause: %s%n", e.getCause().getMessage());
            }
        }
    }

    /**
     * Both arguments are boxed, so an int compared with an int becomes Integer.equals and matches
     * by value.
     */
    private static void assertEquals(Object expected, Object actual) {
        if (!Objects.equals(expected, actual)) {
            throw new AssertionError("Expected: " + expected + ", Got: " + actual);
        }
    }

    private static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    private static void assertNull(Object obj) {
        if (obj != null) {
            throw new AssertionError("Expected null, got: " + obj);
        }
    }

    private static void assertArrayEquals(double[] expected, double[] actual) {
        // Arrays.equals compares doubles by bits, so NaN elements match each other while 0.0 and
        // -0.0 do not. A null result from get never equals a real array, and Arrays.toString
        // prints it as "null".
        if (!Arrays.equals(expected, actual)) {
            throw new AssertionError("Arrays not equal: " +
                    Arrays.toString(expected) + " vs " + Arrays.toString(actual));
        }
    }

    // ============================================================================
    // Helper Methods
    // ============================================================================

    private static double[] createValue(int size, int seed) {
        double[] value = new double[size];
        // A new Random seeded with the argument yields the same sequence on every call. For
        // example, createValue(3, 1) always returns the same three values, each in [0, 1000).
        Random rand = new Random(seed);
        for (int i = 0; i < size; i++) {
            value[i] = rand.nextDouble() * 1000;
        }
        return value;
    }

    /**
     * Catches Throwable, which is wider than what test() catches, so a missing class is also
     * treated as unavailable.
     */
    private static boolean isMapAvailable(String name, int valueSize) {
        try {
            IExoMap map = createMap(name, valueSize, 1);
            map.close(); // Clean up
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Adds to both lists only after construction succeeds, which keeps maps and names
     * index-aligned. A failing implementation leaves both lists unchanged.
     */
    private static void tryAdd(List<IExoMap> maps, List<String> names, String impl, int valueSize, int expectedSize) {
        try {
            maps.add(createMap(impl, valueSize, expectedSize));
            names.add(impl);
        } catch (Throwable e) {
            // Skip unavailable implementations
        }
    }

    /**
     * Translates a label into a concrete map. expectedSize goes to each constructor that takes a
     * capacity; BaselineMap receives only the value size.
     */
    private static IExoMap createMap(String name, int valueSize, int expectedSize) {

        IExoMap map;
        switch (name) {
            case "BaselineMap":
                map = new BaselineMap(valueSize);
                break;

            case "HPPCMap":
                map = new HPPCMap(valueSize, expectedSize);
                break;

            case "DoubleBitsOpenHashMap":
                map = new DoubleBitsOpenHashMap(valueSize, expectedSize);
                break;

            case "TurboOnHeapMap":
                map = new TurboOnHeapMap(valueSize, expectedSize);
                break;

            // The label "TurboAlignedMap" builds TurboAlignedSIMDMap.
            case "TurboAlignedMap":
                map = new TurboAlignedSIMDMap(valueSize, expectedSize);
                break;
            case "TurboMap3":
                // The size check runs before construction, so a mismatch throws
                // IllegalArgumentException. isMapAvailable turns that into a skip.
                if (valueSize != 3) {
                    throw new IllegalArgumentException("TurboMap3 requires valueSize=3, got: " + valueSize);
                }
                map = new TurboMap3(expectedSize);
                break;

            case "TurboMap7":
                if (valueSize != 7) {
                    throw new IllegalArgumentException("TurboMap7 requires valueSize=7, got: " + valueSize);
                }
                map = new TurboMap7(expectedSize);
                break;

            case "TurboMap37":
                map = new TurboMap37(valueSize, expectedSize);
                break;

            case "TurboSIMDMap":
                map = new TurboSIMDMap(valueSize, expectedSize);
                break;

            // Any label without a case throws here. During the availability probe this shows up as
            // a skip message, not a failed test.
            default:
                throw new IllegalArgumentException("Unknown map: " + name);
        }
        return map;
    }



}
