/*
 * Measures the throughput and per-operation latency of TurboMap7 under a random mix in which about
 * 85% of operations are puts and the rest are gets. main runs three phases in order: runBenchmark
 * for each of the four pairings of array or seven-primitive put with array-returning or
 * reuse-buffer get, then analyzeLatency for two pairings, then sustainedThroughput for one. Each
 * driver gets a BenchmarkRunner method reference, calls it once as warmup and then repeatedly as
 * timed runs. Every runner call builds its own map, so no state carries from one run to the next,
 * and all results go to standard output.
 */
package org.ng.exocharts.desktop.exo_map.bench;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.ng.exocharts.desktop.exo_map.TurboMap7;

public class TurboMap7Benchmark {

    /**
     * Operations per warmup call; all three drivers discard the elapsed time the warmup returns.
     */
    private static final int WARMUP_OPS = 500_000;
    /**
     * Operations per timed run; every ns/op and ops/sec figure divides by this count.
     */
    private static final int BENCH_OPS = 2_000_000;
    /**
     * Passed to every TurboMap7 constructor here and also the upper bound of the key range, so
     * keys are doubles in [0, 50,000).
     */
    private static final int MAP_CAPACITY = 50_000;
    /**
     * Probability that an operation is a put; each loop compares a fresh nextDouble() against it,
     * so the split is random rather than exactly 85/15.
     */
    private static final double WRITE_RATIO = 0.85;

    public static void main(String[] args) {
        System.out.println("=== TurboMap7 HFT Benchmark Suite (Extended) ===");
        System.out.println("Warmup: " + String.format("%,d", WARMUP_OPS) + " ops");
        System.out.println("Benchmark: " + String.format("%,d", BENCH_OPS) + " ops per run");
        System.out.println("Map Capacity: " + String.format("%,d", MAP_CAPACITY));
        System.out.println("Write Ratio: " + (WRITE_RATIO * 100) + "%\n");

        runBenchmark("PUT_ARRAY + GET_ARRAY", TurboMap7Benchmark::benchPutArrayGetArray);
        runBenchmark("PUT_ARRAY + GET_REUSE", TurboMap7Benchmark::benchPutArrayGetReuse);
        runBenchmark("PUT_PRIMITIVES + GET_ARRAY", TurboMap7Benchmark::benchPutPrimGetArray);
        runBenchmark("PUT_PRIMITIVES + GET_REUSE", TurboMap7Benchmark::benchPutPrimGetReuse);

        System.out.println("\n=== Latency Distribution Analysis ===\n");
        analyzeLatency("PUT_PRIMITIVES + GET_REUSE (OPTIMAL)", TurboMap7Benchmark::benchPutPrimGetReuse, false, false);
        analyzeLatency("PUT_ARRAY + GET_ARRAY (BASELINE)", TurboMap7Benchmark::benchPutArrayGetArray, true, true);

        System.out.println("\n=== Sustained Throughput Test (10 runs) ===\n");
        sustainedThroughput("PUT_PRIMITIVES + GET_REUSE", TurboMap7Benchmark::benchPutPrimGetReuse);
    }

    /**
     * Runs one warmup call and ten timed runs, then reports average, median, min and max over the
     * ten elapsed totals.
     */
    private static void runBenchmark(String name, BenchmarkRunner runner) {
        System.out.println(">>> " + name);

        System.out.print("Warming up...");
        runner.run(WARMUP_OPS, true);
        // Requests a collection and pauses so that garbage from warmup is less likely to be
        // collected inside a timed run; System.gc is only a request.
        System.gc();
        try { Thread.sleep(200); } catch (InterruptedException e) {}
        System.out.println(" done");

        long[] times = new long[10];
        for (int i = 0; i < 10; i++) {
            System.out.print("  Run " + (i + 1) + "/10...");
            times[i] = runner.run(BENCH_OPS, false);
            System.out.printf(" %,d ns total\n", times[i]);

            System.gc();
            try { Thread.sleep(100); } catch (InterruptedException e) {}
        }

        // Sorting lets min, max and median be read by index; with ten entries the median is
        // times[5], the upper of the two middle values, not their mean.
        Arrays.sort(times);
        long min = times[0];
        long max = times[times.length - 1];
        long median = times[times.length / 2];
        long sum = 0;
        for (long t : times) sum += t;
        long avg = sum / times.length;

        System.out.printf("\n  RESULTS:\n");
        // ns/op uses long division and truncates, while ops/sec is computed in double: a total of
        // 45,000,000 ns gives 22 ns/op but 44,444,444 ops/sec, and a total under 2,000,000 ns
        // would print 0 ns/op.
        System.out.printf("    Avg:    %,10d ns/op  |  %,12d ops/sec\n", avg / BENCH_OPS, (long)(1_000_000_000.0 / (avg / (double)BENCH_OPS)));
        System.out.printf("    Median: %,10d ns/op  |  %,12d ops/sec\n", median / BENCH_OPS, (long)(1_000_000_000.0 / (median / (double)BENCH_OPS)));
        System.out.printf("    Min:    %,10d ns/op  |  %,12d ops/sec\n", min / BENCH_OPS, (long)(1_000_000_000.0 / (min / (double)BENCH_OPS)));
        System.out.printf("    Max:    %,10d ns/op  |  %,12d ops/sec\n\n", max / BENCH_OPS, (long)(1_000_000_000.0 / (max / (double)BENCH_OPS)));
    }

    /**
     * Unlike runBenchmark, the timed runs here are separated only by 10 ms sleeps with no GC
     * request, to show throughput over back-to-back runs.
     */
    private static void sustainedThroughput(String name, BenchmarkRunner runner) {
        System.out.println(">>> " + name);
        System.out.println("Running 10 consecutive runs with minimal pauses...\n");

        // 预热
        runner.run(WARMUP_OPS, true);
        System.gc();
        try { Thread.sleep(200); } catch (InterruptedException e) {}

        // totalTime sums only the intervals the runner measures, while overallStart brackets the
        // whole loop, including the sleeps and the printing.
        long totalOps = 0;
        long totalTime = 0;
        long overallStart = System.nanoTime();

        for (int i = 0; i < 10; i++) {
            long time = runner.run(BENCH_OPS, false);
            totalOps += BENCH_OPS;
            totalTime += time;
            System.out.printf("  Run %2d: %,d ops/sec\n", i + 1, (long)(1_000_000_000.0 / (time / (double)BENCH_OPS)));

            // 极短暂停
            try { Thread.sleep(10); } catch (InterruptedException e) {}
        }

        long overallElapsed = System.nanoTime() - overallStart;

        System.out.printf("\n  Total Operations: %,d\n", totalOps);
        System.out.printf("  Cumulative Time:  %,d ms\n", totalTime / 1_000_000);
        System.out.printf("  Wall Clock Time:  %,d ms\n", overallElapsed / 1_000_000);
        // Example: 20,000,000 ops over 400,000,000 ns of timed work gives 50,000,000 ops/sec; the
        // wall-clock figure is lower because its denominator also holds at least 100 ms of sleeps.
        System.out.printf("  Average Throughput: %,d ops/sec\n", (long)(totalOps * 1_000_000_000.0 / totalTime));
        System.out.printf("  Wall Clock Throughput: %,d ops/sec\n", (long)(totalOps * 1_000_000_000.0 / overallElapsed));
    }

    /**
     * Times each operation on its own. The key is drawn before the clock starts. Each sample
     * covers the read/write choice, value generation and the map call. putArray and getArray pick
     * the same put and get forms as the runner.
     */
    private static void analyzeLatency(String name, BenchmarkRunner runner, boolean putArray, boolean getArray) {
        System.out.println(">>> " + name);

        // Warmup goes through the runner whose put and get forms match the flags that main passes;
        // the sampling loop below then uses its own fresh map.
        runner.run(WARMUP_OPS, true);
        System.gc();
        try { Thread.sleep(200); } catch (InterruptedException e) {}

        int samples = 100_000;
        long[] latencies = new long[samples];

        TurboMap7 map = new TurboMap7(MAP_CAPACITY);
        Random rnd = ThreadLocalRandom.current();
        // reuse takes reads in the buffer form and writeArr is refilled in place before each array
        // put, so the loop itself allocates no new arrays.
        double[] reuse = new double[7];
        double[] writeArr = new double[7];

        System.out.print("  Collecting " + String.format("%,d", samples) + " latency samples...");
        for (int i = 0; i < latencies.length; i++) {
            double key = rnd.nextDouble() * MAP_CAPACITY;

            long start = System.nanoTime();
            if (rnd.nextDouble() < WRITE_RATIO) {
                fillRandom(writeArr, rnd);
                if (putArray) map.put(key, writeArr);
                else map.put(key, writeArr[0], writeArr[1], writeArr[2], writeArr[3], writeArr[4], writeArr[5], writeArr[6]);
            } else if (getArray) {
                map.get(key);
            } else {
                map.get(key, reuse); // 优化：利用 Reuse 模式
            }
            latencies[i] = System.nanoTime() - start;
        }

        System.out.println(" done\n");

        Arrays.sort(latencies);

        System.out.printf("  p50:   %,6d ns\n", latencies[latencies.length / 2]);
        // Each index is the length times the fraction, truncated by the cast; for example 100,000
        // * 0.90 gives index 90,000, and p50 above is index 50,000.
        System.out.printf("  p75:   %,6d ns\n", latencies[(int)(latencies.length * 0.75)]);
        System.out.printf("  p90:   %,6d ns\n", latencies[(int)(latencies.length * 0.90)]);
        System.out.printf("  p95:   %,6d ns\n", latencies[(int)(latencies.length * 0.95)]);
        System.out.printf("  p99:   %,6d ns\n", latencies[(int)(latencies.length * 0.99)]);
        System.out.printf("  p99.9: %,6d ns\n", latencies[(int)(latencies.length * 0.999)]);
        System.out.printf("  max:   %,6d ns\n\n", latencies[latencies.length - 1]);
    }

    // ==================== Benchmark Methods ====================

    private static long benchPutArrayGetArray(int ops, boolean warmup) {
        // Each runner builds its map before the clock starts, so construction is outside the
        // measured interval and the map starts empty on every call.
        TurboMap7 map = new TurboMap7(MAP_CAPACITY);
        Random rnd = ThreadLocalRandom.current();
        double[] writeArr = new double[7];
        // dummy sums the integer part of element 0 of each read that finds a value, so read
        // results are used; it is printed only on warmup, where its digits land on the "Warming
        // up..." line.
        long dummy = 0;

        // The timed interval covers the random draws and fillRandom as well as the map calls, so
        // per-op figures include random-number cost.
        long start = System.nanoTime();
        for (int i = 0; i < ops; i++) {
            double key = rnd.nextDouble() * MAP_CAPACITY;
            if (rnd.nextDouble() < WRITE_RATIO) {
                fillRandom(writeArr, rnd);
                // The same writeArr goes to every put, refilled in place just before.
                map.put(key, writeArr);
            } else {
                // A null result means nothing was found, and dummy is left unchanged.
                double[] readResult = map.get(key);
                if (readResult != null) dummy += (long) readResult[0];
            }
        }
        long elapsed = System.nanoTime() - start;

        if (warmup) System.out.print(dummy);
        return elapsed;
    }

    /**
     * Same loop as benchPutArrayGetArray, but reads fill one preallocated buffer; get returns a
     * boolean, and only a true result adds reuse[0].
     */
    private static long benchPutArrayGetReuse(int ops, boolean warmup) {
        TurboMap7 map = new TurboMap7(MAP_CAPACITY);
        Random rnd = ThreadLocalRandom.current();
        double[] writeArr = new double[7];
        double[] reuse = new double[7];
        long dummy = 0;

        long start = System.nanoTime();
        for (int i = 0; i < ops; i++) {
            double key = rnd.nextDouble() * MAP_CAPACITY;
            if (rnd.nextDouble() < WRITE_RATIO) {
                fillRandom(writeArr, rnd);
                map.put(key, writeArr);
            } else {
                if (map.get(key, reuse)) dummy += (long) reuse[0];
            }
        }
        long elapsed = System.nanoTime() - start;

        if (warmup) System.out.print(dummy);
        return elapsed;
    }

    /**
     * Puts pass seven freshly drawn values in [0, 1000) directly as arguments, so no write array
     * exists, while gets return arrays as in the baseline.
     */
    private static long benchPutPrimGetArray(int ops, boolean warmup) {
        TurboMap7 map = new TurboMap7(MAP_CAPACITY);
        Random rnd = ThreadLocalRandom.current();
        long dummy = 0;

        long start = System.nanoTime();
        for (int i = 0; i < ops; i++) {
            double key = rnd.nextDouble() * MAP_CAPACITY;
            if (rnd.nextDouble() < WRITE_RATIO) {
                map.put(key,
                        rnd.nextDouble() * 1000, rnd.nextDouble() * 1000, rnd.nextDouble() * 1000,
                        rnd.nextDouble() * 1000, rnd.nextDouble() * 1000, rnd.nextDouble() * 1000,
                        rnd.nextDouble() * 1000);
            } else {
                double[] readResult = map.get(key);
                if (readResult != null) dummy += (long) readResult[0];
            }
        }
        long elapsed = System.nanoTime() - start;

        if (warmup) System.out.print(dummy);
        return elapsed;
    }

    /**
     * The pairing main labels optimal: primitive puts and buffer gets, so the benchmark code
     * allocates nothing per operation.
     */
    private static long benchPutPrimGetReuse(int ops, boolean warmup) {
        TurboMap7 map = new TurboMap7(MAP_CAPACITY);
        Random rnd = ThreadLocalRandom.current();
        double[] reuse = new double[7];
        long dummy = 0;

        long start = System.nanoTime();
        for (int i = 0; i < ops; i++) {
            double key = rnd.nextDouble() * MAP_CAPACITY;
            if (rnd.nextDouble() < WRITE_RATIO) {
                map.put(key,
                        rnd.nextDouble() * 1000, rnd.nextDouble() * 1000, rnd.nextDouble() * 1000,
                        rnd.nextDouble() * 1000, rnd.nextDouble() * 1000, rnd.nextDouble() * 1000,
                        rnd.nextDouble() * 1000);
            } else {
                if (map.get(key, reuse)) dummy += (long) reuse[0];
            }
        }
        long elapsed = System.nanoTime() - start;

        if (warmup) System.out.print(dummy);
        return elapsed;
    }

    /**
     * Overwrites every slot with a value in [0, 1000), the same range the primitive-put runners
     * draw; the array length sets how many values are drawn.
     */
    private static void fillRandom(double[] arr, Random rnd) {
        for (int i = 0; i < arr.length; i++) arr[i] = rnd.nextDouble() * 1000;
    }

    /**
     * Shape shared by the four bench methods: run ops operations on a new map and return the
     * elapsed nanoseconds; warmup true makes the method print its dummy sum.
     */
    @FunctionalInterface
    interface BenchmarkRunner {
        long run(int ops, boolean warmup);
    }
}
