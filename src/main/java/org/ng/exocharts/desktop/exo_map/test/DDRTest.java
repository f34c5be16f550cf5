/*
 * Checks DoubleToDoubleArr through a fixed sequence of scenarios run from main: put and get,
 * overwrite, many entries, small constructor arguments, absent keys, key and value views, a seeded
 * random dataset, signed zero, extreme doubles and array identity. Each test builds its own map
 * and reports through assertTrue or assertEquals, which print a check or cross mark and increment
 * the shared static passed and failed counters. All tests run inside a single try block, so an
 * exception stops every later test and counts as one failure. The final summary prints both
 * counters.
 */
package org.ng.exocharts.desktop.exo_map.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.ng.exocharts.desktop.exo_map.DoubleToDoubleArr;

public class DDRTest {

    /**
     * Shared by every test through the two assert helpers and never reset, so the summary covers
     * one run of main.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        System.out.println("Running DoubleToDoubleArr Test Suite...");
        try {
            testBasicPutGet();
            testOverwrite();
            testMultipleEntries();
            testCollisions();
            testResize();
            testNullGet();
            testKeysContainer();
            testValuesContainer();
            testLargeDataset();
            testNegativeZeroHandling();
            testSpecialDoubles();
            testArrayEquality();
        } catch (Exception e) {
            e.printStackTrace();
            failed++;
            System.out.println("CRITICAL FAILURE: Exception thrown during tests.");
        }
        System.out.println("\n=== Test Summary ===");
        System.out.println("Passed: " + passed);
        System.out.println("Failed: " + failed);
        System.out.println(failed == 0 ? "ALL TESTS PASSED" : "SOME TESTS FAILED");
    }

    private static void testBasicPutGet() {
        DoubleToDoubleArr map = new DoubleToDoubleArr();
        double[] value = {1.0, 2.0, 3.0};
        map.put(42.0, value);

        // Arrays.equals compares contents, so this passes whether get returns the stored array or
        // a copy; identity is checked in testArrayEquality.
        double[] retrieved = map.get(42.0);
        assertTrue("Basic put/get", Arrays.equals(value, retrieved));
        assertEquals("Size after put", 1, map.size());
    }

    private static void testOverwrite() {
        DoubleToDoubleArr map = new DoubleToDoubleArr();
        double[] value1 = {1.0, 2.0};
        double[] value2 = {3.0, 4.0, 5.0};

        map.put(10.0, value1);
        // The second put on the same key has a longer array; size must stay 1, so a repeated key
        // replaces its entry rather than adding one.
        map.put(10.0, value2);

        double[] retrieved = map.get(10.0);
        assertTrue("Overwrite value", Arrays.equals(value2, retrieved));
        assertEquals("Size after overwrite", 1, map.size());
    }

    private static void testMultipleEntries() {
        DoubleToDoubleArr map = new DoubleToDoubleArr();
        for (int i = 0; i < 100; i++) {
            double[] value = {i, i * 2.0};
            // int i widens to a double key, so the keys are 0.0 through 99.0.
            map.put(i, value);
        }
        assertEquals("Size with 100 entries", 100, map.size());

        for (int i = 0; i < 100; i++) {
            double[] retrieved = map.get(i);
            assertTrue("Entry " + i, retrieved != null && retrieved[0] == i && retrieved[1] == i * 2.0);
        }
    }

    private static void testCollisions() {
        // With arguments 4 and 0.7, five keys are more entries than the first argument, and all
        // five must still be found and counted.
        DoubleToDoubleArr map = new DoubleToDoubleArr(4, 0.7);
        double[] keys = {1.0, 2.0, 3.0, 4.0, 5.0};
        for (int i = 0; i < keys.length; i++) {
            double[] value = {keys[i] * 10.0};
            map.put(keys[i], value);
        }
        for (int i = 0; i < keys.length; i++) {
            double[] retrieved = map.get(keys[i]);
            assertTrue("Collision key " + keys[i], retrieved != null && retrieved[0] == keys[i] * 10.0);
        }
        assertEquals("Size after collisions", 5, map.size());
    }

    private static void testResize() {
        // Starting from arguments 2 and 0.7, a thousand puts go far beyond the first argument, so
        // every lookup afterwards must still find its key.
        DoubleToDoubleArr map = new DoubleToDoubleArr(2, 0.7);
        for (int i = 0; i < 1000; i++) {
            double[] value = {i};
            map.put(i, value);
        }
        assertEquals("Size after resize", 1000, map.size());

        // 关键：resize 必须保留数据
        for (int i = 0; i < 1000; i++) {
            double[] retrieved = map.get(i);
            assertTrue("After resize key " + i, retrieved != null && retrieved[0] == i);
        }
    }

    private static void testNullGet() {
        DoubleToDoubleArr map = new DoubleToDoubleArr();
        double[] value = {1.0};
        map.put(10.0, value);

        // 99.0 was never put; an absent key must give null, not an empty array.
        double[] retrieved = map.get(99.0);
        assertTrue("Non-existent key returns null", retrieved == null);
    }

    private static void testKeysContainer() {
        DoubleToDoubleArr map = new DoubleToDoubleArr();
        double[] expectedKeys = {1.0, 2.0, 3.0, 4.0, 5.0};
        for (double key : expectedKeys) {
            map.put(key, new double[]{key});
        }

        DoubleToDoubleArr.KeysContainer keys = map.keys();
        assertEquals("Keys size", 5, keys.size());

        // Passing KeysContainer to the TreeSet constructor requires it to be a Collection of
        // Double; the set sorts and drops duplicates, so size 5 also shows the view yields five
        // distinct keys.
        SortedSet<Double> sortedKeys = new TreeSet<>(keys);
        assertEquals("TreeSet size from KeysContainer", 5, sortedKeys.size());

        int idx = 0;
        boolean contentMatch = true;
        for (Double k : sortedKeys) {
            // Compares in ascending order against expectedKeys, which is already sorted, with a
            // tolerance of 0.0001.
            if (Math.abs(k - expectedKeys[idx++]) > 0.0001) {
                contentMatch = false;
                break;
            }
        }
        assertTrue("Keys content correct via Iterator", contentMatch);
    }

    private static void testValuesContainer() {
        DoubleToDoubleArr map = new DoubleToDoubleArr();
        for (int i = 1; i <= 5; i++) {
            map.put(i, new double[]{i * 10});
        }

        DoubleToDoubleArr.ValuesContainer values = map.values();
        assertEquals("Values size", 5, values.size());

        // 遍历顺序不固定，我们将所有值收集后排序比较
        ArrayList<Double> flattened = new ArrayList<>();
        // The enhanced for loop requires ValuesContainer to be Iterable of double[]; only element
        // 0 of each array is collected.
        for (double[] valArr : values) {
            flattened.add(valArr[0]);
        }
        Collections.sort(flattened);

        boolean allPresent = true;
        for (int i = 0; i < 5; i++) {
            // A Double compared with an int is unboxed and compared numerically, so 10.0 matches
            // 10 here.
            if (flattened.get(i) != (i + 1) * 10) {
                allPresent = false;
                break;
            }
        }
        assertTrue("Values iteration working", allPresent);
    }

    private static void testLargeDataset() {
        DoubleToDoubleArr map = new DoubleToDoubleArr();
        // The fixed seed 12345 makes the key set the same on every run.
        Random rand = new Random(12345);
        int n = 10000;
        double[] testKeys = new double[n];

        for (int i = 0; i < n; i++) {
            double key = rand.nextDouble() * 100000;
            testKeys[i] = key;
            double[] value = {key, key * 2, key * 3};
            map.put(key, value);
        }

        // Expecting size n assumes the 10,000 drawn keys are all distinct; a repeated key would
        // overwrite an entry and lower the size.
        assertEquals("Large dataset size", n, map.size());

        int verified = 0;
        for (int i = 0; i < n; i++) {
            double[] retrieved = map.get(testKeys[i]);
            // Each value stores its key as element 0, so this checks that the lookup returned the
            // entry for this exact key.
            if (retrieved != null && retrieved[0] == testKeys[i]) {
                verified++;
            }
        }
        assertEquals("Large dataset verification", n, verified);
    }

    private static void testNegativeZeroHandling() {
        DoubleToDoubleArr map = new DoubleToDoubleArr();
        map.put(0.0, new double[]{1.0});
        map.put(-0.0, new double[]{2.0});

        double[] v1 = map.get(0.0);
        double[] v2 = map.get(-0.0);

        // Only requires both lookups to find something; it does not decide whether 0.0 and -0.0
        // are one key or two, and size is not checked.
        assertTrue("Zero handling", v1 != null && v2 != null);
    }

    private static void testSpecialDoubles() {
        DoubleToDoubleArr map = new DoubleToDoubleArr();
        double[] specialKeys = {
                Double.MIN_VALUE, Double.MAX_VALUE,
                Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
                Math.PI, Math.E, -1.0, 1e-10, 1e10
        };

        for (int i = 0; i < specialKeys.length; i++) {
            map.put(specialKeys[i], new double[]{i});
        }
        // Nine keys must give size 9, so each special value must be stored as a distinct key.
        assertEquals("Special doubles size", specialKeys.length, map.size());

        for (int i = 0; i < specialKeys.length; i++) {
            double[] retrieved = map.get(specialKeys[i]);
            // retrieved[0] == i compares the stored index, widened to double.
            assertTrue("Special double " + specialKeys[i], retrieved != null && retrieved[0] == i);
        }
    }

    private static void testArrayEquality() {
        DoubleToDoubleArr map = new DoubleToDoubleArr();
        double[] original = {1.0, 2.0, 3.0, 4.0, 5.0};
        map.put(123.456, original);

        double[] retrieved = map.get(123.456);
        // Reference comparison: passes only if get returns the very array given to put, not a
        // copy.
        assertTrue("Array reference equality", retrieved == original);

        // 测试数组内容的直接修改
        original[2] = 999.0;
        retrieved = map.get(123.456);
        // Writing into the caller's array after put must show up through the map, since the map
        // holds that same array.
        assertTrue("Array mutation reflected", retrieved[2] == 999.0);
    }

    private static void assertTrue(String testName, boolean condition) {
        if (condition) {
            System.out.println("✓ " + testName);
            passed++;
        } else {
            System.out.println("✗ " + testName);
            failed++;
        }
    }

    /**
     * Compares ints only; on failure it prints both the expected and the actual value.
     */
    private static void assertEquals(String testName, int expected, int actual) {
        if (expected == actual) {
            System.out.println("✓ " + testName);
            passed++;
        } else {
            System.out.println("✗ " + testName + " (expected: " + expected + ", got: " + actual + ")");
            failed++;
        }
    }
}
