/*
 * Benchmarks several IExoMap implementations under simulated trading workloads. For each value
 * size and workload, runSession builds seeded keys and values and a pre-generated tape of GET, PUT
 * and SCAN operations. It then loads each competitor, warms it up for 300 ms and measures it with
 * performDutyCycle for TEST_DURATION_MS. Each result is printed as a row and appended to the
 * static history list. printExecutiveSummary reads that list only after every session has run.
 */
package org.ng.exocharts.desktop.exo_map.bench;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.ng.exocharts.desktop.exo_map.BaselineMap;
import org.ng.exocharts.desktop.exo_map.IExoMap;
import org.ng.exocharts.desktop.exo_map.TurboMap3;
import org.ng.exocharts.desktop.exo_map.TurboMap37;
import org.ng.exocharts.desktop.exo_map.TurboMap7;
import org.ng.exocharts.desktop.exo_map.TurboOnHeapMap;

public class ExoMapBench_HFT_Basic {

    /**
     * Sets the length of each measured run and is also the divisor when performDutyCycle converts
     * the op count into ops per second.
     */
    private static final long TEST_DURATION_MS = 2000; // 2 seconds per run
    /**
     * Runs that outlast the tape wrap to its start, so long runs replay the same sequence again.
     */
    private static final int TAPE_SIZE = 1_000_000;    // Pre-generated operation tape

    /**
     * Shared across all sessions and never cleared; printExecutiveSummary groups it by value size
     * and workload.
     */
    private static final List<BenchRecord> history = new ArrayList<>();

    // --- SCENARIOS ---
    enum Workload {
        /**
         * Each pair of read and write ratios sums to 0.99, so about 1% of tape entries become
         * scans, which the "1% Scan" header text assumes.
         */
        MAKER_PASSIVE("Market Maker (Read-Heavy)", 0.85, 0.14),
        TAKER_ACTIVE ("Taker (Write-Heavy)", 0.15, 0.84);

        final String label;
        final double readRatio;
        final double writeRatio;
        Workload(String label, double r, double w) {
            this.label = label; this.readRatio = r; this.writeRatio = w;
        }
    }

    public static void main(String[] args) {
        System.out.println("╔════════════════════════════════════════════════════════════════════╗");
        System.out.println("║            HFT TRADING TERMINAL SIMULATION (24/7)                  ║");
        System.out.println("╚════════════════════════════════════════════════════════════════════╝");
        System.out.println("CPU Cores: " + Runtime.getRuntime().availableProcessors());
        System.out.println("Heap Max : " + Runtime.getRuntime().maxMemory() / 1024 / 1024 + "MB");
        System.out.println();

        // Each row is {valueSize, mapSize}; runSession adds a primitive competitor only for value
        // sizes 3 and 7.
        int[][] dataConfigs = {
                {3, 5_000},
                {7, 5_000},
        };

        for (int[] dataConf : dataConfigs) {
            int valSize = dataConf[0];
            int mapSize = dataConf[1];

            System.out.println("▓".repeat(80));
            System.out.printf(" DATAFRAME: %d doubles | UNIVERSE: %,d symbols%n", valSize, mapSize);
            System.out.println("▓".repeat(80));

            for (Workload workload : Workload.values()) {
                System.out.println();
                System.out.printf(">>> SCENARIO: %s [%.0f%% Read | %.0f%% Write | 1%% Scan]%n",
                        workload.label,
                        workload.readRatio * 100,
                        workload.writeRatio * 100
                );
                System.out.println("-".repeat(80));
                runSession(valSize, mapSize, workload);
            }
        }
        printExecutiveSummary();
    }

    private static void runSession(int valueSize, int mapSize, Workload workload) {
        // --- A. DATA PREPARATION (The "Market Feed") ---
        Random rand = new Random(420);
        // With the constant seed, every session with the same sizes builds identical keys, values
        // and tape, and all competitors in a session replay exactly the same data.
        double[] keys = new double[mapSize];
        double[][] incomingTicks = new double[mapSize][valueSize]; // Data to be inserted

        for (int i = 0; i < mapSize; i++) {
            // Key i lies in [i*100, i*100+1), so keys are distinct and strictly increasing; for
            // example, i=2 gives a value between 200 and 201.
            keys[i] = i * 100.0 + rand.nextDouble();
            for (int j = 0; j < valueSize; j++) incomingTicks[i][j] = rand.nextDouble() * 1000.0;
        }

        // --- B. THE TAPE (Operations Sequence) ---
        // 0 = GET, 1 = PUT, 2 = ITERATE
        byte[] ops = new byte[TAPE_SIZE];
        int[] targetIndices = new int[TAPE_SIZE];

        // Each entry draws r before its target index, and that fixed draw order keeps the tape
        // reproducible for a given seed.
        for (int i = 0; i < TAPE_SIZE; i++) {
            double r = rand.nextDouble();
            targetIndices[i] = rand.nextInt(mapSize);

            // Worked case for MAKER_PASSIVE: r=0.90 fails <0.85 but passes <0.99, giving PUT,
            // while r=0.995 falls through to SCAN.
            if (r < workload.readRatio) {
                ops[i] = 0; // GET
            } else if (r < workload.readRatio + workload.writeRatio) {
                ops[i] = 1; // PUT
            } else {
                ops[i] = 2; // SCAN
            }
        }

        // --- C. COMPETITORS ---
        List<MapConfig> competitors = new ArrayList<>();

        // 1. Standard
        competitors.add(new MapConfig("Baseline(Boxed)", new BaselineMap(valueSize), false));

        // 2. Turbo Nodes
        competitors.add(new MapConfig("TurboOnHeap", new TurboOnHeapMap(valueSize, mapSize), false));
        // Only competitors flagged true take the primitive put/forEach branches in
        // performDutyCycle; the rest use the generic IExoMap calls.
        competitors.add(new MapConfig("TurboMap37", new TurboMap37(valueSize, mapSize), false));

        // 3. Primitive Optimized
        if (valueSize == 3) competitors.add(new MapConfig("TurboMap3(ZeroAlloc)", new TurboMap3(mapSize), true));
        else if (valueSize == 7) competitors.add(new MapConfig("TurboMap7(ZeroAlloc)", new TurboMap7(mapSize), true));


        // --- D. EXECUTION ---
        System.out.printf("%-22s | %-12s | %-10s | %-10s | %-8s%n",
                "Implementation", "Throughput", "P99 Latency", "Max Lat", "GC");
        System.out.println(".".repeat(80));

        for (MapConfig config : competitors) {
            // 1. LOAD THE INITIAL DATA (Simulated History)
            for (int i = 0; i < mapSize; i++) {
                // Inserts every key before warm-up, so each index the tape references has been put
                // before timing starts.
                config.map.put(keys[i], incomingTicks[i]);
            }

            // 2. PRIME THE CPU CACHE (Warm-up)
            performDutyCycle(config, keys, incomingTicks, ops, targetIndices, 300);

            // 3. ACTUAL MEASUREMENT (Stress Test)
            System.gc();
            // Heap in use just after a collection request; the difference from endMem approximates
            // allocation during the run and can be negative if a collection happens in between.
            long startMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

            HftResult result = performDutyCycle(config, keys, incomingTicks, ops, targetIndices, TEST_DURATION_MS);

            long endMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            // The raw delta is printed here, while history stores it clamped at zero.
            printRow(config.name, result, endMem - startMem);

            history.add(new BenchRecord(config.name, valueSize, workload, result.opsPerSec, result.approxP99Ns, Math.max(0, endMem - startMem)));

            // The map is closed after its measurement and before the next competitor loads.
            config.map.close();
        }
    }

    /**
     * Replays the operation tape for the given duration and records
     * throughput and latency statistics.
     */
    private static HftResult performDutyCycle(
            MapConfig config, double[] keys, double[][] tickData, byte[] ops, int[] targetIdx, long durationMs) {

        // The deadline is only checked before each operation, so the final operation can run past
        // it.
        long endTime = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(durationMs);

        long totalOps = 0;
        long maxLatency = 0;
        // Rough buckets for latency: <1us, <10us, <100us, >100us
        long[] buckets = new long[4];

        // Tape Cursor
        int tapeIdx = 0;

        // Optimized access for Primitive Maps
        boolean isPrimitive = config.isPrimitiveOptimized;
        IExoMap map = config.map;

        // Cast to specific types for the primitive put/forEach calls
        TurboMap3 tm3 = (isPrimitive && map instanceof TurboMap3) ? (TurboMap3) map : null;
        // At most one of these is non-null, and only for configs flagged as primitive; for all
        // others both stay null and every operation goes through IExoMap.
        TurboMap7 tm7 = (isPrimitive && map instanceof TurboMap7) ? (TurboMap7) map : null;

        while (System.nanoTime() < endTime) {
            // Read next instruction from the tape
            byte op = ops[tapeIdx];
            int idx = targetIdx[tapeIdx];
            double key = keys[idx];

            // Each operation is timed on its own, so the recorded latency also includes the cost
            // of the two nanoTime calls.
            long opStart = System.nanoTime();

            if (op == 0) { // GET
                map.get(key);
            }
            else if (op == 1) { // PUT (Tick Update)
                // Updating the row simulates a heartbeat
                if (isPrimitive) {
                    if (tm3 != null) tm3.put(key, tickData[idx][0], tickData[idx][1], tickData[idx][2]);
                    else if (tm7 != null) tm7.put(key, tickData[idx][0], tickData[idx][1], tickData[idx][2], tickData[idx][3], tickData[idx][4], tickData[idx][5], tickData[idx][6]);
                } else {
                    // The generic path passes the whole row array for the key.
                    map.put(key, tickData[idx]);
                }
            }
            else { // ITERATE (Portfolio Summary / Screener)
                if (isPrimitive && tm3 != null) {
                    tm3.forEach((k, v0, v1, v2) -> { double sum = k+v0; });
                }
                else if (isPrimitive && tm7 != null) {
                    tm7.forEach((k, v0, v1, v2, v3, v4, v5, v6) -> { double sum = k+v0; });
                }
                else {
                    // The generic scan walks the values view and reads the first element of each
                    // row.
                    for (double[] val : map.values()) {
                        double sink = val[0];
                    }
                }
            }

            long opEnd = System.nanoTime();
            long duration = opEnd - opStart;

            // Stats
            if (duration > maxLatency) maxLatency = duration;
            // The buckets split at 1,000, 10,000 and 100,000 ns, and only their counts feed the
            // P99 estimate.
            if (duration < 1_000) buckets[0]++;
            else if (duration < 10_000) buckets[1]++;
            else if (duration < 100_000) buckets[2]++;
            else buckets[3]++;

            totalOps++;
            tapeIdx++;
            // Resetting the cursor to zero replays the tape from the start, with the same targets.
            if (tapeIdx == ops.length) tapeIdx = 0; // Wrap around
        }

        HftResult r = new HftResult();
        // Divides by the requested duration, not by elapsed time: 4,000,000 ops over 2000 ms gives
        // 2,000,000/s.
        r.opsPerSec = (long) (totalOps / (durationMs / 1000.0));
        r.maxLatencyNs = maxLatency;

        // Estimate P99
        long p99Count = (long)(totalOps * 0.01);
        // The result is one of three fixed values. For example, with 1,000,000 ops, p99Count is
        // 10,000; if 3,000 ops exceed 100 µs and 12,000 fall in 10–100 µs, the first test fails
        // but 15,000 > 10,000, so 10,000 ns is reported.
        if (buckets[3] > p99Count) r.approxP99Ns = 100_000;
        else if (buckets[3] + buckets[2] > p99Count) r.approxP99Ns = 10_000;
        else r.approxP99Ns = 1_000;

        return r;
    }

    private static void printRow(String name, HftResult res, long memDelta) {
        // Deltas above 1 MB print in whole MB; smaller or negative deltas print in KB using
        // integer division.
        String memStr = memDelta > 1024 * 1024
                ? String.format("%d MB", memDelta / 1024 / 1024)
                : String.format("%d KB", memDelta / 1024);

        System.out.printf("%-22s | %,10d/s | %,8d ns | %,8d ns | %s%n",
                name, res.opsPerSec, res.approxP99Ns, res.maxLatencyNs, memStr);
    }

    // --- EXECUTIVE SUMMARY ---
    private static void printExecutiveSummary() {
        System.out.println();
        System.out.println("╔════════════════════════════════════════════════════════════════════╗");
        System.out.println("║                       BENCHMARK CONCLUSION                         ║");
        System.out.println("╚════════════════════════════════════════════════════════════════════╝");

        // Sections print in the key order of the grouped map, which need not match the order the
        // sessions ran in.
        Map<Integer, List<BenchRecord>> bySize = history.stream()
                .collect(Collectors.groupingBy(r -> r.valueSize));

        for (Integer size : bySize.keySet()) {
            List<BenchRecord> records = bySize.get(size);
            System.out.printf("%n🔷 DATASET SIZE: %d DOUBLES%n", size);

            Map<Workload, List<BenchRecord>> byWorkload = records.stream()
                    .collect(Collectors.groupingBy(r -> r.workload));

            for (Workload w : byWorkload.keySet()) {
                List<BenchRecord> dataset = byWorkload.get(w);

                // Find winners
                BenchRecord winnerSpeed = dataset.stream()
                        .max(Comparator.comparingLong(r -> r.throughput)).orElse(null);

                BenchRecord winnerLat = dataset.stream()
                        .min(Comparator.comparingLong(r -> r.p99)).orElse(null);

                // The baseline is matched by a name substring, so the comparisons need a
                // competitor whose name contains "Baseline".
                BenchRecord baseline = dataset.stream()
                        .filter(r -> r.name.contains("Baseline"))
                        .findFirst().orElse(null);

                System.out.printf("   ➜ %s Strategy:%n", w.label);

                // 1. Throughput Winner (Speed ratio vs Baseline)
                if (winnerSpeed != null && baseline != null) {
                    // The division is in double, so a zero baseline throughput yields infinity or
                    // NaN instead of throwing.
                    double speedup = (double) winnerSpeed.throughput / baseline.throughput;
                    System.out.printf("      🏆 Fastest:      %-20s (%.1fx faster than Baseline)%n",
                            winnerSpeed.name, speedup);
                }

                // 2. Latency Winner
                if (winnerLat != null) {
                    System.out.printf("      💎 Best Latency: %-20s (~%d ns P99)%n",
                            winnerLat.name, winnerLat.p99);
                }

                // 3. Special Mentions (gain vs Baseline)
                checkSpecialMention(dataset, baseline, "TurboMap37", "Unified");
                checkSpecialMention(dataset, baseline, "TurboASM", "Bytecode");
            }
        }
        System.out.println();
    }

    /**
     * Picks the first record whose name contains key, and prints it only when both it and a
     * baseline exist and its gain is positive.
     */
    private static void checkSpecialMention(List<BenchRecord> dataset, BenchRecord baseline, String key, String label) {
        BenchRecord target = dataset.stream().filter(r -> r.name.contains(key)).findFirst().orElse(null);
        if (target != null && baseline != null) {
            // Percentage over the baseline: 3,000,000 against 2,000,000 gives (1.5 - 1) * 100 =
            // 50, printed as "+50% gain".
            double gain = ((double) target.throughput / baseline.throughput - 1.0) * 100.0;
            if (gain > 0) {
                System.out.printf("      ℹ️ %-10s:   %-20s (+%.0f%% gain)%n", label, target.name, gain);
            }
        }
    }

    // --- HELPERS ---
    static class MapConfig { String name; IExoMap map; boolean isPrimitiveOptimized; MapConfig(String n, IExoMap m, boolean o) { name=n; map=m; isPrimitiveOptimized=o;}}
    /**
     * Holds the throughput, the worst single-operation latency and the bucketed P99 from one
     * performDutyCycle call.
     */
    static class HftResult { long opsPerSec; long maxLatencyNs; long approxP99Ns; }
    /**
     * One measured run, kept in history for the summary; memory holds the heap delta clamped at
     * zero.
     */
    static class BenchRecord {
        String name; int valueSize; Workload workload;
        long throughput; long p99; long memory;
        public BenchRecord(String n, int s, Workload w, long t, long p, long m){
            name=n; valueSize=s; workload=w; throughput=t; p99=p; memory=m;
        }
    }
}
