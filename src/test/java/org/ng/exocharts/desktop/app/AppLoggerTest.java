/*
 * Checks that the shared logger fills "{}" placeholders from left to right, sends INFO lines to
 * standard output and ERROR lines to standard error. Before each test the two system streams are
 * swapped for in-memory buffers, and after each test they are put back.
 */
package org.ng.exocharts.desktop.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AppLoggerTest {
    /**
     * The real streams are saved when the test instance is built, which happens before capture()
     * replaces them, so restore() can hand them back to later tests.
     */
    private final PrintStream realOut = System.out;
    private final PrintStream realErr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private final AppLogger logger = AppLogger.getInstance();

    @BeforeEach
    void capture() {
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restore() {
        System.setOut(realOut);
        System.setErr(realErr);
    }

    private static String text(ByteArrayOutputStream stream) {
        // Turns the platform line separator into "\n", so the expected strings hold on Windows as
        // well as on Unix.
        return stream.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
    }

    @Test
    void placeholdersFillLeftToRight() {
        // One argument for two placeholders fills only the first one and leaves the second "{}" as
        // it is. The next call has three arguments for one placeholder, and the extra ones are
        // dropped.
        logger.info("a {} b {}", 1);
        logger.info("x {}", 1, 2, 3);
        // Backslashes and a dollar sign in the arguments must come out literally and not be read
        // as replacement syntax.
        logger.info("dir {} costs {}", "C:\\charts", "$5");
        logger.info(null, 1);
        logger.warn(null);
        // The two calls with a null format add no output, so only three INFO lines are expected.
        assertEquals("INFO: a 1 b {}\nINFO: x 1\nINFO: dir C:\\charts costs $5\n", text(out));
        assertEquals("", text(err));
    }

    @Test
    void errorWithArgumentsGoesToStandardError() {
        logger.error("failed {} times", 3);
        assertEquals("ERROR: failed 3 times\n", text(err));
        assertEquals("", text(out));
    }
}
