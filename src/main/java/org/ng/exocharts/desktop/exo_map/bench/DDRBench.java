/*
 * Times three maps from double keys to double[] values against one another: DoubleToDoubleArr, the
 * HPPC ObjectObjectHashMap and java.util.HashMap. The workloads are put, get, interleaved put/get,
 * and iteration over keys then values, at each of four dataset sizes. main walks SIZES and, for
 * each size, runs the four scenario methods in a fixed order. Each scenario builds seeded test
 * data, calls one timing method per map and prints the three times. Each timing method first runs
 * its workload WARMUP_ITERATIONS times untimed. It then runs it BENCH_ITERATIONS times between two
 * wall-clock readings and returns the difference in milliseconds.
 */
package org.ng.exocharts.desktop.exo_map.bench;

import com.carrotsearch.hppc.ObjectObjectHashMap;
import com.carrotsearch.hppc.cursors.ObjectCursor;

import java.util.HashMap;
import java.util.Random;

import org.ng.exocharts.desktop.exo_map.DoubleToDoubleArr;

public class DDRBench {
    
    /**
     * Every timing method repeats its whole workload this many times before reading the clock, so
     * these runs never count toward the reported time.
     */
    private static final int WARMUP_ITERATIONS = 5;
    private static final int BENCH_ITERATIONS = 10;
    /**
     * Each size is a row count for generateTestData. At 500000, one put timing method inserts
     * 500000 entries into each of 15 fresh maps (5 warmup plus 10 timed).
     */
    private static final int[] SIZES = {1000, 10000, 100000, 500000};

    /**
     * Per size, output is a header, a dashed rule, four result blocks and a blank line, in the
     * order put, get, mixed, iteration.
     */
    public static void main(String[] args) {
        System.out.println("=== Double to double[] Map Benchmark ===\n");

        for (int size : SIZES) {
            System.out.println("Dataset size: " + size);
            System.out.println("-".repeat(60));

            benchmarkPut(size);
            benchmarkGet(size);
            benchmarkMixed(size);
            benchmarkIteration(size);

            System.out.println();
        }
    }

    /**
     * The put timers take only the data. Each builds its own map per iteration, so every run
     * measures filling an empty map from scratch, including any growth.
     */
    private static void benchmarkPut(int size) {
        double[][] testData = generateTestData(size);
        System.out.print("PUT operations:\n");

        long t1 = benchmarkDoubleToDoubleArrPut(testData);
        long t2 = benchmarkHPPCPut(testData);
        long t3 = benchmarkHashMapPut(testData);

        printResults(t1, t2, t3);
    }

    /**
     * Filling happens here, before any timing, so only lookups are measured. Every looked-up key
     * was inserted, which lets the timed loops treat a null result as an error.
     */
    private static void benchmarkGet(int size) {
        double[][] testData = generateTestData(size);
        DoubleToDoubleArr map1 = new DoubleToDoubleArr();
        ObjectObjectHashMap<Double, double[]> map2 = new ObjectObjectHashMap<>();
        HashMap<Double, double[]> map3 = new HashMap<>();

        // A separate one-element array is created for each map, so the three maps share no value
        // objects.
        for (int i = 0; i < testData.length; i++) {
            map1.put(testData[i][0], new double[]{testData[i][1]});
            map2.put(testData[i][0], new double[]{testData[i][1]});
            map3.put(testData[i][0], new double[]{testData[i][1]});
        }

        System.out.print("GET operations:\n");

        long t1 = benchmarkDoubleToDoubleArrGet(map1, testData);
        long t2 = benchmarkHPPCGet(map2, testData);
        long t3 = benchmarkHashMapGet(map3, testData);

        printResults(t1, t2, t3);
    }

    /**
     * Unlike get, the maps are created inside the timing methods, so each run starts empty and the
     * lookups run against a partly filled map.
     */
    private static void benchmarkMixed(int size) {
        double[][] testData = generateTestData(size);

        System.out.print("MIXED operations (50% put, 50% get):\n");

        long t1 = benchmarkDoubleToDoubleArrMixed(testData);
        long t2 = benchmarkHPPCMixed(testData);
        long t3 = benchmarkHashMapMixed(testData);

        printResults(t1, t2, t3);
    }

    /**
     * Filling is done up front as in benchmarkGet, so the timers measure only traversal of an
     * already populated map.
     */
    private static void benchmarkIteration(int size) {
        double[][] testData = generateTestData(size);
        DoubleToDoubleArr map1 = new DoubleToDoubleArr();
        ObjectObjectHashMap<Double, double[]> map2 = new ObjectObjectHashMap<>();
        HashMap<Double, double[]> map3 = new HashMap<>();

        for (int i = 0; i < testData.length; i++) {
            map1.put(testData[i][0], new double[]{testData[i][1]});
            map2.put(testData[i][0], new double[]{testData[i][1]});
            map3.put(testData[i][0], new double[]{testData[i][1]});
        }

        System.out.print("ITERATION (Keys + Values):\n");

        long t1 = benchmarkDoubleToDoubleArrIter(map1);
        long t2 = benchmarkHPPCIter(map2);
        long t3 = benchmarkHashMapIter(map3);

        printResults(t1, t2, t3);
    }

    /**
     * The sum makes the traversal produce a value that is then checked. Keys come from
     * nextDouble() * 1_000_000, so the sum is zero only if every key and value is exactly zero,
     * and the throw then fires.
     */
    private static long benchmarkDoubleToDoubleArrIter(DoubleToDoubleArr map) {
        for (int i = 0; i < WARMUP_ITERATIONS; i++) {
            double sum = 0;
            for (Double key : map.keys()) {
                sum += key;
            }
            for (double[] val : map.values()) {
                sum += val[0];
            }
            if (sum == 0) throw new RuntimeException();
        }
        // System.currentTimeMillis has millisecond granularity, so very short runs at the smaller
        // sizes can report 0.
        long start = System.currentTimeMillis();
        for (int i = 0; i < BENCH_ITERATIONS; i++) {
            double sum = 0;
            for (Double key : map.keys()) {
                sum += key;
            }
            for (double[] val : map.values()) {
                sum += val[0];
            }
            if (sum == 0) throw new RuntimeException();
        }
        return System.currentTimeMillis() - start;
    }

    /**
     * HPPC iterates with cursor objects, so keys and values are read through each cursor's value
     * field rather than handed back directly.
     */
    private static long benchmarkHPPCIter(ObjectObjectHashMap<Double, double[]> map) {
        for (int i = 0; i < WARMUP_ITERATIONS; i++) {
            double sum = 0;
            for (ObjectCursor<Double> key : map.keys()) {
                sum += key.value;
            }
            for (ObjectCursor<double[]> val : map.values()) {
                sum += val.value[0];
            }
            if (sum == 0) throw new RuntimeException();
        }
        long start = System.currentTimeMillis();
        for (int i = 0; i < BENCH_ITERATIONS; i++) {
            double sum = 0;
            for (ObjectCursor<Double> key : map.keys()) {
                sum += key.value;
            }
            for (ObjectCursor<double[]> val : map.values()) {
                sum += val.value[0];
            }
            if (sum == 0) throw new RuntimeException();
        }
        return System.currentTimeMillis() - start;
    }

    /**
     * keySet() and values() are separate views of the same HashMap, so the map is walked twice per
     * iteration.
     */
    private static long benchmarkHashMapIter(HashMap<Double, double[]> map) {
        for (int i = 0; i < WARMUP_ITERATIONS; i++) {
            double sum = 0;
            for (Double key : map.keySet()) {
                sum += key;
            }
            for (double[] val : map.values()) {
                sum += val[0];
            }
            if (sum == 0) throw new RuntimeException();
        }
        long start = System.currentTimeMillis();
        for (int i = 0; i < BENCH_ITERATIONS; i++) {
            double sum = 0;
            for (Double key : map.keySet()) {
                sum += key;
            }
            for (double[] val : map.values()) {
                sum += val[0];
            }
            if (sum == 0) throw new RuntimeException();
        }
        return System.currentTimeMillis() - start;
    }

    /**
     * A new map per iteration means no run reuses capacity from an earlier one. The 10 timed runs
     * each do testData.length puts.
     */
    private static long benchmarkDoubleToDoubleArrPut(double[][] testData) {
        for (int i = 0; i < WARMUP_ITERATIONS; i++) {
            DoubleToDoubleArr map = new DoubleToDoubleArr();
            for (int j = 0; j < testData.length; j++) {
                map.put(testData[j][0], new double[]{testData[j][1]});
            }
        }

        long start = System.currentTimeMillis();
        for (int i = 0; i < BENCH_ITERATIONS; i++) {
            DoubleToDoubleArr map = new DoubleToDoubleArr();
            for (int j = 0; j < testData.length; j++) {
                map.put(testData[j][0], new double[]{testData[j][1]});
            }
        }
        return System.currentTimeMillis() - start;
    }

    private static long benchmarkHPPCPut(double[][] testData) {
        for (int i = 0; i < WARMUP_ITERATIONS; i++) {
            ObjectObjectHashMap<Double, double[]> map = new ObjectObjectHashMap<>();
            for (int j = 0; j < testData.length; j++){
                map.put(testData[j][0], new double[]{testData[j][1]});
            }
        }

        long start = System.currentTimeMillis();
        for (int i = 0; i < BENCH_ITERATIONS; i++) {
            ObjectObjectHashMap<Double, double[]> map = new ObjectObjectHashMap<>();
            for (int j = 0; j < testData.length; j++) {
                map.put(testData[j][0], new double[]{testData[j][1]});
            }
        }
        return System.currentTimeMillis() - start;
    }

    private static long benchmarkHashMapPut(double[][] testData) {
        for (int i = 0; i < WARMUP_ITERATIONS; i++) {
            HashMap<Double, double[]> map = new HashMap<>();
            for (int j = 0; j < testData.length; j++) {
                map.put(testData[j][0], new double[]{testData[j][1]});
            }
        }

        long start = System.currentTimeMillis();
        for (int i = 0; i < BENCH_ITERATIONS; i++) {
            HashMap<Double, double[]> map = new HashMap<>();
            for (int j = 0; j < testData.length; j++) {
                map.put(testData[j][0], new double[]{testData[j][1]});
            }
        }
        return System.currentTimeMillis() - start;
    }

    /**
     * The map is not changed by get, so the warmup and timed loops see the same contents. Only the
     * timed loop checks for null.
     */
    private static long benchmarkDoubleToDoubleArrGet(DoubleToDoubleArr map, double[][] testData) {
        for (int i = 0; i < WARMUP_ITERATIONS; i++) {
            for (int j = 0; j < testData.length; j++) {
                map.get(testData[j][0]);
            }
        }

        long start = System.currentTimeMillis();
        for (int i = 0; i < BENCH_ITERATIONS; i++) {
            for (int j = 0; j < testData.length; j++) {
                // A null here would mean a key inserted in benchmarkGet cannot be found, so the
                // run aborts rather than report a time.
                if (map.get(testData[j][0]) == null) throw new RuntimeException();
            }
        }
        return System.currentTimeMillis() - start;
    }

    private static long benchmarkHPPCGet(ObjectObjectHashMap<Double, double[]> map, double[][] testData) {
        for (int i = 0; i < WARMUP_ITERATIONS; i++) {
            for (int j = 0; j < testData.length; j++) {
                map.get(testData[j][0]);
            }
        }

        long start = System.currentTimeMillis();
        for (int i = 0; i < BENCH_ITERATIONS; i++) {
            for (int j = 0; j < testData.length; j++) {
                if (map.get(testData[j][0]) == null) throw new RuntimeException();
            }
        }
        return System.currentTimeMillis() - start;
    }

    private static long benchmarkHashMapGet(HashMap<Double, double[]> map, double[][] testData) {
        for (int i = 0; i < WARMUP_ITERATIONS; i++) {
            for (int j = 0; j < testData.length; j++) {
                map.get(testData[j][0]);
            }
        }

        long start = System.currentTimeMillis();
        for (int i = 0; i < BENCH_ITERATIONS; i++) {
            for (int j = 0; j < testData.length; j++) {
                if (map.get(testData[j][0]) == null) throw new RuntimeException();
            }
        }
        return System.currentTimeMillis() - start;
    }

    /**
     * Even j inserts row j, and odd j looks up row j / 2. For example, j = 1 reads row 0, inserted
     * at j = 0, while j = 3 reads row 1, which is never inserted. So lookups with even j / 2 hit
     * and those with odd j / 2 miss, about half of them. Results are ignored, so misses are not
     * errors.
     */
    private static long benchmarkDoubleToDoubleArrMixed(double[][] testData) {
        for (int i = 0; i < WARMUP_ITERATIONS; i++) {
            DoubleToDoubleArr map = new DoubleToDoubleArr();
            for (int j = 0; j < testData.length; j++) {
                if (j % 2 == 0) {
                    map.put(testData[j][0], new double[]{testData[j][1]});
                } else {
                    // Integer division floors, so j / 2 is always below j and stays inside the
                    // array.
                    map.get(testData[j / 2][0]);
                }
            }
        }

        long start = System.currentTimeMillis();
        for (int i = 0; i < BENCH_ITERATIONS; i++) {
            DoubleToDoubleArr map = new DoubleToDoubleArr();
            for (int j = 0; j < testData.length; j++) {
                if (j % 2 == 0) {
                    map.put(testData[j][0], new double[]{testData[j][1]});
                } else {
                    map.get(testData[j / 2][0]);
                }
            }
        }
        return System.currentTimeMillis() - start;
    }

    /**
     * Same even/odd interleave as benchmarkDoubleToDoubleArrMixed, so all three maps receive an
     * identical sequence of puts and lookups.
     */
    private static long benchmarkHPPCMixed(double[][] testData) {
        for (int i = 0; i < WARMUP_ITERATIONS; i++) {
            ObjectObjectHashMap<Double, double[]> map = new ObjectObjectHashMap<>();
            for (int j = 0; j < testData.length; j++) {
                if (j % 2 == 0) {
                    map.put(testData[j][0], new double[]{testData[j][1]});
                } else {
                    map.get(testData[j / 2][0]);
                }
            }
        }

        long start = System.currentTimeMillis();
        for (int i = 0; i < BENCH_ITERATIONS; i++) {
            ObjectObjectHashMap<Double, double[]> map = new ObjectObjectHashMap<>();
            for (int j = 0; j < testData.length; j++) {
                if (j % 2 == 0) {
                    map.put(testData[j][0], new double[]{testData[j][1]});
                } else {
                    map.get(testData[j / 2][0]);
                }
            }
        }
        return System.currentTimeMillis() - start;
    }

    private static long benchmarkHashMapMixed(double[][] testData) {
        for (int i = 0; i < WARMUP_ITERATIONS; i++) {
            HashMap<Double, double[]> map = new HashMap<>();
            for (int j = 0; j < testData.length; j++) {
                if (j % 2 == 0) {
                    map.put(testData[j][0], new double[]{testData[j][1]});
                } else {
                    map.get(testData[j / 2][0]);
                }
            }
        }

        long start = System.currentTimeMillis();
        for (int i = 0; i < BENCH_ITERATIONS; i++) {
            HashMap<Double, double[]> map = new HashMap<>();
            for (int j = 0; j < testData.length; j++) {
                if (j % 2 == 0) {
                    map.put(testData[j][0], new double[]{testData[j][1]});
                } else {
                    map.get(testData[j / 2][0]);
                }
            }
        }
        return System.currentTimeMillis() - start;
    }

    /**
     * Ratios are relative to DoubleToDoubleArr, whose own line always prints 1.00x. With t1 = 40
     * and t3 = 100, HashMap prints 2.50x. If t1 is 0, the double division gives Infinity, or NaN
     * when the other time is also 0.
     */
    private static void printResults(long t1, long t2, long t3) {
        System.out.printf("  DoubleToDoubleArr:     %8d ms  (%.2fx)\n", t1, 1.0);
        System.out.printf("  HPPC ObjectObjectMap:  %8d ms  (%.2fx)\n", t2, (double) t2 / t1);
        System.out.printf("  HashMap:               %8d ms  (%.2fx)\n", t3, (double) t3 / t1);
    }

    /**
     * The fixed seed makes every call with the same size return identical rows. A smaller size's
     * data is also the first rows of a larger one. Column 0 is a key in [0, 1000000) and column 1
     * a value in [0, 1).
     */
    private static double[][] generateTestData(int size) {
        Random rand = new Random(420);
        double[][] data = new double[size][2];
        for (int i = 0; i < size; i++) {
            data[i][0] = rand.nextDouble() * 1_000_000;
            data[i][1] = rand.nextDouble();
        }
        return data;
    }
}
