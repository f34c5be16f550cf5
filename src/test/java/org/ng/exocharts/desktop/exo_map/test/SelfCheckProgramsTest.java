package org.ng.exocharts.desktop.exo_map.test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * Runs the self-checking programs as their commands do. Each keeps static counters, so each main
 * runs once per JVM.
 */
class SelfCheckProgramsTest {

    private static String run(Consumer<String[]> main) {
        PrintStream realOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            main.accept(new String[0]);
        } finally {
            System.setOut(realOut);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void exoMapTestPassesEveryCase() {
        // ExoMapTest calls System.exit(1) when a case fails, which ends this JVM and fails the run.
        String text = run(ExoMapTest::main);
        assertFalse(text.contains("✗"), text);
        assertTrue(text.contains("ALL TESTS PASSED"));
    }

    @Test
    void ddrTestRunsEveryTestAndPasses() {
        String text = run(DDRTest::main);
        assertFalse(text.contains("✗") || text.contains("CRITICAL FAILURE"), text);
        assertTrue(text.contains("ALL TESTS PASSED"));
    }
}
