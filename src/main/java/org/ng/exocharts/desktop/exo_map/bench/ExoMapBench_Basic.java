/*
 * Times a set of IExoMap implementations on PUT, GET and full-iteration workloads for value sizes
 * 3 and 7 at three map sizes, then prints one table per configuration. For each configuration,
 * runBenchmark builds deterministic keys and values and a list of named map instances, and
 * benchmark measures each in turn. Warmup and PUT trials use fresh maps built by createMap from
 * the display name. On the last PUT trial the listed instance is also filled, and the GET and ITER
 * phases then read it. Each entry's map is closed once its result is recorded, and every timed
 * loop writes its sum to the shared sink.
 */
package org.ng.exocharts.desktop.exo_map.bench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.ng.exocharts.desktop.exo_map.BaselineMap;
import org.ng.exocharts.desktop.exo_map.DoubleBitsOpenHashMap;
import org.ng.exocharts.desktop.exo_map.HPPCMap;
import org.ng.exocharts.desktop.exo_map.IExoMap;
import org.ng.exocharts.desktop.exo_map.TurboMap3;
import org.ng.exocharts.desktop.exo_map.TurboMap37;
import org.ng.exocharts.desktop.exo_map.TurboMap7;
import org.ng.exocharts.desktop.exo_map.TurboOnHeapMap;
import org.ng.exocharts.desktop.exo_map.TurboSIMDMap;

/**
 * Basic ExoMap benchmark comparing all implementations.
 * Tests with various value sizes using median and worst-of-seven timings.
 */
public class ExoMapBench_Basic {
    
    /**
     * Each warmup and timed loop stores its accumulated total here so the JIT cannot drop the loop
     * as dead code; every write overwrites the last and the value is never read back.
     */
    private static volatile double sink;
    
    public static void main(String[] args) {
        System.out.println("╔════════════════════════════════════════════════════════════════════╗");
        System.out.println("║                    EXOMAP BENCHMARK SUITE                          ║");
        System.out.println("╚═════════════════════════════════════════════════════════════════════╝");
        System.out.println();
        System.out.println("JDK Version: " + Runtime.version());
        System.out.println("Available Processors: " + Runtime.getRuntime().availableProcessors());
        System.out.println();
        
        // Test configurations: [valueSize, mapSize]
        int[][] configs = {
            {3, 256},
            {3, 1024},
            {3, 5000},
            {7, 256},
            {7, 1024},
            {7, 5000},
        };
        
        // Each configuration builds its own data and map list from scratch, so results from
        // different configurations share no state beyond the sink.
        for (int[] config : configs) {
            int valueSize = config[0];
            int mapSize = config[1];
            
            System.out.println();
            System.out.println("═".repeat(70));
            System.out.printf("VALUE SIZE: %d | MAP SIZE: %,d%n", valueSize, mapSize);
            System.out.println("═".repeat(70));
            
            runBenchmark(valueSize, mapSize);
        }
        
        System.out.println();
        System.out.println("═".repeat(70));
        System.out.println("BENCHMARK COMPLETE");
        System.out.println("═".repeat(70));
    }
    
    private static void runBenchmark(int valueSize, int mapSize) {
        // Generate test data (deterministic)
        Random rand = new Random(123);
        double[] keys = new double[mapSize];
        double[][] values = new double[mapSize][valueSize];
        
        for (int i = 0; i < mapSize; i++) {
            // Keys fall in [0, mapSize * 10); for mapSize 256 that is [0, 2560), so the key range
            // grows with the map.
            keys[i] = rand.nextDouble() * mapSize * 10;
            for (int j = 0; j < valueSize; j++) {
                values[i][j] = rand.nextDouble();
            }
        }
        
        // Build list of maps to test
        List<MapConfig> maps = new ArrayList<>();
        
        // Always add these
        maps.add(new MapConfig("BaselineMap", new BaselineMap(valueSize)));
        
        // HPPC (if available)
        try {
            // If constructing the map throws NoClassDefFoundError, the entry is left out and the
            // rest of the suite still runs.
            maps.add(new MapConfig("HPPCMap", new HPPCMap(valueSize, mapSize)));
        } catch (NoClassDefFoundError e) {
            // HPPC not available
        }
        
        maps.add(new MapConfig("DoubleBitsOpenHashMap", new DoubleBitsOpenHashMap(valueSize, mapSize)));
        maps.add(new MapConfig("TurboOnHeapMap", new TurboOnHeapMap(valueSize, mapSize)));
        
        // Specialized maps for 3 or 7 value sizes
        if (valueSize == 3) {
            // The three TurboMap3 entries are separate instances that differ only by name;
            // benchmark reads the name suffix to choose the plain, primitive or forEach API.
            maps.add(new MapConfig("TurboMap3", new TurboMap3(mapSize)));
            // Add a special entry for primitive benchmarking
            maps.add(new MapConfig("TurboMap3 (primitives)", new TurboMap3(mapSize)));
            maps.add(new MapConfig("TurboMap3 (forEach)", new TurboMap3(mapSize)));
        } else if (valueSize == 7) {
            maps.add(new MapConfig("TurboMap7", new TurboMap7(mapSize)));
            maps.add(new MapConfig("TurboMap7 (primitives)", new TurboMap7(mapSize)));
            maps.add(new MapConfig("TurboMap7 (forEach)", new TurboMap7(mapSize)));
        }
        
        // TurboMap37 applicable for both 3 and 7 value sizes
        if (valueSize == 3 || valueSize == 7) {
            // Added for both sizes; createMap passes valueSize through so the map knows whether it
            // holds 3 or 7 values.
            maps.add(new MapConfig("TurboMap37", new TurboMap37(valueSize, mapSize)));
            maps.add(new MapConfig("TurboMap37 (forEach)", new TurboMap37(valueSize, mapSize)));
        }
        
        // SIMD map
        try {
            maps.add(new MapConfig("TurboSIMDMap", new TurboSIMDMap(valueSize, mapSize)));
        } catch (NoClassDefFoundError e) {
            // SIMD support not available
        }
        
        // Run benchmarks
        List<BenchResult> results = new ArrayList<>();
        
        // All listed maps are created before any is measured, and each is closed right after its
        // own benchmark.
        for (MapConfig config : maps) {
            results.add(benchmark(config.name, config.map, keys, values));
            config.map.close();
        }
        
        // Print results table
        printResultsTable(results);
    }
    
    /**
     * Runs five warmups, then seven timed trials each for PUT, GET and ITER, keeping the median
     * (sorted index 3) and the slowest (index 6). The name must resolve in createMap once its
     * suffix is removed, or the first warmup throws.
     */
    private static BenchResult benchmark(String name, IExoMap map, double[] keys, double[][] values) {
        boolean usePrimitives = name.contains("primitives");
        boolean useForEach = name.contains("forEach");
        
        // Warmup: 5 iterations
        for (int w = 0; w < 5; w++) {
            // Warmups build throwaway maps so the measured instance stays empty until the last PUT
            // trial fills it.
            IExoMap warmupMap = createMap(name, map.valueSize(), keys.length);
            for (int i = 0; i < keys.length; i++) {
                warmupMap.put(keys[i], values[i]);
            }
            double warmupSink = 0;
            // With the configured sizes of at most 5000 keys, the 10000 cap is never reached, so
            // every key is looked up.
            for (int i = 0; i < Math.min(10000, keys.length); i++) {
                double[] result = warmupMap.get(keys[i]);
                if (result != null) warmupSink += result[0];
            }
            // Write to shared sink for all implementations
            // to prevent JIT dead code elimination across all benchmark variants
            sink = warmupSink;
            warmupMap.close();
        }
        
        // Actual benchmark: 7 trials with median
        BenchResult result = new BenchResult(name);
        
        // PUT benchmark
        long[] putTrials = new long[7];
        for (int trial = 0; trial < 7; trial++) {
            IExoMap trialMap = createMap(name, map.valueSize(), keys.length);
            // The clock starts after createMap, so only the inserts are timed, not construction.
            long start = System.nanoTime();
            
            // Only entries named with "primitives" take this branch, and runBenchmark gives that
            // suffix only to TurboMap3 and TurboMap7 instances.
            if (usePrimitives) {
                // Use primitive API for TurboMap3/7
                if (trialMap instanceof TurboMap3) {
                    TurboMap3 tm3 = (TurboMap3) trialMap;
                    for (int i = 0; i < keys.length; i++) {
                        // Reads indices 0 to 2 of each value row, which holds because this path
                        // runs only when valueSize is 3.
                        tm3.put(keys[i], values[i][0], values[i][1], values[i][2]);
                    }
                } else if (trialMap instanceof TurboMap7) {
                    TurboMap7 tm7 = (TurboMap7) trialMap;
                    for (int i = 0; i < keys.length; i++) {
                        tm7.put(keys[i], values[i][0], values[i][1], values[i][2], values[i][3], 
                               values[i][4], values[i][5], values[i][6]);
                    }
                }
            } else {
                // Use standard IExoMap API
                for (int i = 0; i < keys.length; i++) {
                    trialMap.put(keys[i], values[i]);
                }
            }
            
            putTrials[trial] = System.nanoTime() - start;
            
            // The fill runs after putTrials[6] is recorded, so loading the measured map is not
            // counted in any PUT time.
            if (trial == 6) {
                // Fill the main map for GET/ITER tests
                for (int i = 0; i < keys.length; i++) {
                    map.put(keys[i], values[i]);
                }
            }
            trialMap.close();
        }
        // After sorting seven samples, index 3 is the median and index 6 the maximum; the p99
        // fields therefore hold the worst of seven.
        Arrays.sort(putTrials);
        result.putP50 = putTrials[3];  // median
        result.putP99 = putTrials[6];  // worst
        
        // GET benchmark: up to 1M hits
        final int GET_OPS = Math.min(1_000_000, keys.length * 200);
        long[] getTrials = new long[7];
        for (int trial = 0; trial < 7; trial++) {
            double getSink = 0;  // Local variable for each trial
            long start = System.nanoTime();
            for (int i = 0; i < GET_OPS; i++) {
                // The multiplier 31 shares no factor with 256, 1024 or 5000, so any run of
                // keys.length consecutive i visits every index exactly once, in a strided rather
                // than sequential order.
                int idx = (i * 31) % keys.length;  // Deterministic access pattern
                double[] resultIn = map.get(keys[idx]);
                // A null result adds nothing, so lookups that miss are still timed but do not
                // contribute to the sum.
                if (resultIn != null) getSink += resultIn[0];
            }
            getTrials[trial] = System.nanoTime() - start;
            sink = getSink;  // Write to shared sink after each trial to prevent JIT elimination
        }
        Arrays.sort(getTrials);
        result.getP50 = getTrials[3];
        result.getP99 = getTrials[6];
        result.getOps = GET_OPS;
        
        // ITERATION benchmark
        final int ITER_OPS = Math.min(100, 10000 / keys.length);
        long[] iterTrials = new long[7];
        
        if (useForEach) {
            // Use forEach API for TurboMap3/7/37
            for (int trial = 0; trial < 7; trial++) {
                // A lambda cannot assign to a captured local, so a one-element array holds the
                // running total.
                double[] sinkHolder = new double[] { 0.0 };  // Local array instead of volatile
                long start = System.nanoTime();
                
                if (map instanceof TurboMap3) {
                    TurboMap3 tm3 = (TurboMap3) map;
                    for (int i = 0; i < ITER_OPS; i++) {
                        tm3.forEach((k, v0, v1, v2) -> sinkHolder[0] += v0);
                    }
                } else if (map instanceof TurboMap7) {
                    TurboMap7 tm7 = (TurboMap7) map;
                    for (int i = 0; i < ITER_OPS; i++) {
                        tm7.forEach((k, v0, v1, v2, v3, v4, v5, v6) -> 
                                   sinkHolder[0] += v0);
                    }
                } else if (map instanceof TurboMap37) {
                    TurboMap37 tm37 = (TurboMap37) map;
                    // The forEach overload is chosen by the map's runtime value size; the lambda's
                    // arity, four or eight parameters, must match the callback for that size.
                    int size = tm37.valueSize();
                    if (size == 3) {
                        for (int i = 0; i < ITER_OPS; i++) {
                            tm37.forEach((k, v0, v1, v2) -> sinkHolder[0] += v0);
                        }
                    } else if (size == 7) {
                        for (int i = 0; i < ITER_OPS; i++) {
                            tm37.forEach((k, v0, v1, v2, v3, v4, v5, v6) -> 
                                       sinkHolder[0] += v0);
                        }
                    }
                }
                
                iterTrials[trial] = System.nanoTime() - start;
                sink = sinkHolder[0];  // Write once after benchmark
            }
        } else {
            // Use standard values() iterator for other maps
            for (int trial = 0; trial < 7; trial++) {
                double iterSink = 0;  // Local variable
                long start = System.nanoTime();
                for (int i = 0; i < ITER_OPS; i++) {
                    // Each pass walks the whole values() view once, so timing includes whatever
                    // the implementation does to produce the view and its iterator.
                    for (double[] val : map.values()) {
                        iterSink += val[0];
                    }
                }
                iterTrials[trial] = System.nanoTime() - start;
                sink = iterSink;  // Write to shared sink to prevent DCE
            }
        }
        Arrays.sort(iterTrials);
        result.iterP50 = iterTrials[3];
        result.iterP99 = iterTrials[6];
        result.iterOps = ITER_OPS;
        
        return result;
    }
    
    /**
     * PUT columns are total nanoseconds to insert every key. GET columns are divided by getOps to
     * give nanoseconds per lookup. ITER columns are divided by iterOps to give nanoseconds per
     * full pass over the map.
     */
    private static void printResultsTable(List<BenchResult> results) {
        System.out.println();
        System.out.printf("%-35s %15s %15s %15s %15s %15s %15s%n", 
            "Implementation", "PUT p50", "PUT p99", "GET p50", "GET p99", "ITER p50", "ITER p99");
        System.out.println("-".repeat(140));
        
        // Find winners
        BenchResult putWinner = results.stream()
            .min(Comparator.comparingLong(r -> r.putP50))
            .orElse(null);
        BenchResult getWinner = results.stream()
            .min(Comparator.comparingLong(r -> r.getP50))
            .orElse(null);
        BenchResult iterWinner = results.stream()
            .min(Comparator.comparingLong(r -> r.iterP50))
            .orElse(null);
        
        // Print results
        for (BenchResult r : results) {
            System.out.printf("%-35s %,15d %,15d %,15d %,15d %,15d %,15d%n",
                r.name,
                r.putP50, r.putP99,
                r.getP50 / r.getOps, r.getP99 / r.getOps,
                r.iterP50 / r.iterOps, r.iterP99 / r.iterOps);
        }
        
        // Print winners
        System.out.println();
        System.out.println("🏆 WINNERS:");
        if (putWinner != null) System.out.printf("   PUT:  %s%n", putWinner.name);
        if (getWinner != null) System.out.printf("   GET:  %s%n", getWinner.name);
        if (iterWinner != null) System.out.printf("   ITER: %s%n", iterWinner.name);
    }
    
    /**
     * Rebuilds a map from its display name by stripping the " (forEach)" and " (primitives)"
     * suffixes. TurboMap3 and TurboMap7 ignore valueSize, and any other name throws
     * IllegalArgumentException.
     */
    private static IExoMap createMap(String name, int valueSize, int expectedSize) {
        // Strip test suffix for map creation
        String baseName = name.replace(" (forEach)", "").replace(" (primitives)", "");
        switch (baseName) {
            case "BaselineMap":
                return new BaselineMap(valueSize);
            case "HPPCMap":
                return new HPPCMap(valueSize, expectedSize);
            case "DoubleBitsOpenHashMap":
                return new DoubleBitsOpenHashMap(valueSize, expectedSize);
            case "TurboOnHeapMap":
                return new TurboOnHeapMap(valueSize, expectedSize);
            case "TurboMap3":
                return new TurboMap3(expectedSize);
            case "TurboMap7":
                return new TurboMap7(expectedSize);
            case "TurboMap37":
                return new TurboMap37(valueSize, expectedSize);
            case "TurboSIMDMap":
                return new TurboSIMDMap(valueSize, expectedSize);
            default:
                throw new IllegalArgumentException("Unknown map: " + name);
        }
    }
    
    /**
     * Pairs a display name, which also selects the API path in benchmark, with the instance that
     * is filled and read during the GET and ITER phases.
     */
    static class MapConfig {
        String name;
        IExoMap map;
        
        MapConfig(String name, IExoMap map) {
            this.name = name;
            this.map = map;
        }
    }
    
    /**
     * Holds nanosecond timings per phase: the P50 fields are the median of seven trials and the
     * P99 fields the slowest. getOps and iterOps are the divisors used when printing.
     */
    static class BenchResult {
        String name;
        long putP50, putP99;
        long getP50, getP99;
        int getOps;
        long iterP50, iterP99;
        int iterOps;
        
        BenchResult(String name) {
            this.name = name;
        }
    }
}
