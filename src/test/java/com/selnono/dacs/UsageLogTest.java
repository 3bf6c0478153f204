/*
 * Tests the usage log. A path inside a missing directory makes the constructor throw, and with a
 * writable path, which logins and verifications are recorded depends on each call's usage reason.
 * The a_ and b_ prefixes with NAME_ASCENDING fix the order, so the failing start runs before the
 * path is replaced with a good one. Records are compared with their leading time field removed.
 */
package com.selnono.dacs;

import static com.selnono.dacs.StandIn.DATA;
import static com.selnono.dacs.StandIn.POSITION;
import static com.selnono.dacs.StandIn.assertThrows;
import static com.selnono.dacs.StandIn.await;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The usage log, and which logins and verifications each usage reason writes to it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UsageLogTest {
    private static final Path LOG = DATA.resolveSibling("usage.log");

    @Test
    public void a_aUsageLogThatCannotBeOpenedStopsTheStart() throws Exception {
        jDacsPrincipal.setProperty("dacs.usage-path", LOG.resolveSibling("missing/usage.log").toString());
        jDacsPrincipal.setProperty("dacs.usage-size", "2");
        // Unlike the argument errors elsewhere, this failure has type 2 and code 18.
        assertThrows("Cannot open the usage log", 2, 18, jDacsPrincipal::new);
    }

    @Test
    public void b_eachUsageReasonDecidesWhatIsWritten() throws Exception {
        // Starting with no file means records() sees only this test's lines.
        Files.deleteIfExists(LOG);
        jDacsPrincipal.setProperty("dacs.usage-path", LOG.toString());
        jDacsPrincipal.setProperty("dacs.usage-size", "2");
        jDacsPrincipal alice = new jDacsPrincipal();
        // The expected records show which of these calls are written: the login under reason 3,
        // the PRICES subscription denied under reason 1, the publication under reason 2, and the
        // by-parent check under reason 3. The other four calls leave no record, including reason 3
        // with an empty position.
        alice.Login(reason(3), "alice", POSITION, 256);
        alice.VerifySubscription(reason(0), "IDN", POSITION, null);
        alice.VerifySubscription(reason(1), "IDN", POSITION, null);
        alice.VerifySubscription(reason(1), "PRICES", POSITION, null);
        alice.VerifySubscription(reason(2), "PRICES", POSITION, null);
        alice.VerifyPublication(reason(2), "PRICES", POSITION);
        alice.VerifySubscription(reason(3), "NEWS", "", null);
        alice.VerifySubscriptionByParent(reason(3), "NEWS", POSITION, null, null);

        // Held two at a time, and all of them every 15 seconds: the last may wait for that.
        await("four records are written", () -> records().size() >= 4);
        assertEquals(String.join("\n", "LOGIN_USER alice " + POSITION + " 256 GRANTED",
                "VERIFY_SUBSCRIPTION alice " + POSITION + " PRICES DENIED",
                "VERIFY_PUBLICATION alice " + POSITION + " PRICES GRANTED",
                "VERIFY_SUBSCRIPTION_BY_PARENT alice " + POSITION + " NEWS GRANTED"), String.join("\n", records()));
    }

    /** The records written, each without its time. */
    private static List<String> records() {
        List<String> records = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(LOG))
                records.add(line.substring(line.indexOf(' ') + 1));
        } catch (IOException e) {
            // Unchecked, so records() can be called inside the BooleanSupplier that await polls.
            throw new UncheckedIOException(e);
        }
        return records;
    }

    /**
     * The constructor throws jDacsException for a reason it rejects, as VerifyTest shows for 4.
     */
    private static jDacsUsageReason reason(int reason) throws jDacsException {
        return new jDacsUsageReason(reason);
    }
}
