/*
 * Shared helpers for the tests: a fixed position, the daemon's data file found through an
 * environment variable, and the file's contents read once when the class loads. It also offers an
 * atomic rewrite of that file, a polling wait, a login that must be granted, and assertions on a
 * jDacsResult. Tests that rewrite the file put ORIGINAL back afterwards.
 */
package com.selnono.dacs;

import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** What the tests share: a logged-in principal, the checks of a result, and the daemon's data file. */
final class StandIn {
    static final String POSITION = "10.0.0.1/desk1";
    /**
     * If the variable is unset, Paths.get(null) throws during class initialisation and every test
     * using these helpers fails.
     */
    static final Path DATA = Paths.get(System.getenv("DACS_STUB_FILE"));
    /**
     * Read once before any test rewrites the file, so it stays the baseline each test restores.
     */
    static final String ORIGINAL = read();

    private static String read() {
        try {
            return new String(Files.readAllBytes(DATA), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Replaces the data file at once, so that the daemon never reads it half written. */
    static void writeData(String text) throws IOException {
        // The temporary file sits beside the target because an atomic move needs source and target
        // on the same file store.
        Path next = DATA.resolveSibling("next-" + DATA.getFileName());
        Files.write(next, text.getBytes("UTF-8"));
        Files.move(next, DATA, ATOMIC_MOVE);
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before each 20 ms sleep, so a condition already true returns at
        // once; after 20 seconds of false the assertion fails with the given text.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20))
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
    }

    static jDacsPrincipal login(String user) throws jDacsException {
        jDacsPrincipal principal = new jDacsPrincipal();
        assertGranted(principal.Login(new jDacsUsageReason(), user, POSITION));
        return principal;
    }

    static void assertGranted(jDacsResult result) {
        // The result string is the failure message, so a refusal shows the daemon's reason.
        assertEquals(result.GetResultString(), jDacsResult.SUCCESS, result.GetResultVal());
    }

    static void assertRefused(String text, int type, int code, jDacsResult result) {
        assertEquals(jDacsResult.FAILURE, result.GetResultVal());
        assertEquals(text, result.GetResultString());
        assertEquals(type, result.GetErrorTypeVal());
        assertEquals(code, result.GetErrorCodeVal());
    }

    /**
     * Passes only if the call throws jDacsException whose result matches all four values. Any
     * other exception propagates, and no exception at all is an AssertionError.
     */
    static void assertThrows(String text, int type, int code, Call call) throws Exception {
        try {
            call.run();
        } catch (jDacsException e) {
            assertRefused(text, type, code, e.getResult());
            return;
        }
        throw new AssertionError("no jDacsException: " + text);
    }

    /**
     * Unlike Runnable, it lets the call throw checked exceptions, which allows references such as
     * jDacsPrincipal::new.
     */
    interface Call {
        void run() throws Exception;
    }
}
