/*
 * Tests that deleting the data file makes new logins fail with the connection reported down. Once
 * the file is back, the existing sessions are logged in again: a user still listed is
 * re-permissioned, a user removed is forced out, and new logins are granted. @After restores the
 * original file.
 */
package com.selnono.dacs;

import static com.selnono.dacs.StandIn.DATA;
import static com.selnono.dacs.StandIn.ORIGINAL;
import static com.selnono.dacs.StandIn.assertGranted;
import static com.selnono.dacs.StandIn.await;
import static com.selnono.dacs.StandIn.writeData;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;

/** The daemon goes away; the library reconnects and the daemon logs the sessions in again. */
public class ReconnectTest {
    @After
    public void putTheDataBack() throws Exception {
        writeData(ORIGINAL);
    }

    @Test
    public void theLibraryReconnectsAndTheSessionsAreLoggedInAgain() throws Exception {
        // StartTest shows retry-rate is checked when a principal is constructed, so it is set
        // before any principal here is made.
        jDacsPrincipal.setProperty("dacs.retry-rate", "2");
        jDacsPrincipal alice = StandIn.login("alice");
        jDacsPrincipal bob = StandIn.login("bob");
        jDacsPrincipal carol = new jDacsPrincipal();
        jDacsUsageReason usage = new jDacsUsageReason();

        Files.delete(DATA);
        // Losing the connection is noticed asynchronously, so the test retries a login until one
        // is refused with the connection-down text.
        await("logins fail", () -> "DACS Sink Daemon connection is down".equals(
                carol.Login(usage, "carol", "desk").GetResultString()));

        writeData(ORIGINAL.replace("user bob\n", ""));
        // The re-login after reconnecting shows up as the re-permission flag on the surviving
        // session.
        await("alice is logged in again", alice::TestRePermission);
        await("bob is forced out", () -> !bob.isUserLoggedIn());
        assertTrue(alice.isUserLoggedIn());
        assertGranted(carol.Login(usage, "carol", "desk"));
    }
}
