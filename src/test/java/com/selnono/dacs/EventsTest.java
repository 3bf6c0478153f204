/*
 * Tests events the daemon raises when its data file is rewritten while users are logged in. A
 * changed entitlement sets both the principal's and the global re-permission flags, and a fresh PE
 * lookup shows the new PE. A user removed from the file is logged out and the global force-logout
 * flag is set. Each change arrives asynchronously, so the tests poll with await, and the @After
 * method restores the original file for the next test.
 */
package com.selnono.dacs;

import static com.selnono.dacs.StandIn.ORIGINAL;
import static com.selnono.dacs.StandIn.POSITION;
import static com.selnono.dacs.StandIn.await;
import static com.selnono.dacs.StandIn.writeData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/** The daemon re-permissions a logged-in user, or forces one out. */
public class EventsTest {
    @After
    public void putTheDataBack() throws Exception {
        writeData(ORIGINAL);
    }

    @Test
    public void aChangedEntitlementRaisesRePermission() throws Exception {
        jDacsPrincipal alice = StandIn.login("alice");
        assertFalse(alice.TestRePermission());
        // The replace only changes something if the exact text is in the original file; otherwise
        // the file is rewritten unchanged and await times out.
        writeData(ORIGINAL.replace("bonds 62 100", "bonds 62 100 101"));
        await("alice is re-permissioned", alice::TestRePermission);
        assertTrue(jDacsPrincipal.GlobalTestRePermission());
        Vector pes = new Vector();
        alice.LookupPEList("IDN", POSITION, pes);
        assertEquals(Arrays.asList(42L, 62L, 100L, 101L), pes);

        // Clearing the principal's flag leaves the global one set until GlobalResetRePermission,
        // and neither reset logs the user out.
        alice.ResetRePermission();
        assertFalse(alice.TestRePermission());
        assertTrue(jDacsPrincipal.GlobalTestRePermission());
        jDacsPrincipal.GlobalResetRePermission();
        assertFalse(jDacsPrincipal.GlobalTestRePermission());
        assertTrue(alice.isUserLoggedIn());
        alice.Logout();
    }

    @Test
    public void aUserTheDaemonNoLongerKnowsIsForcedOut() throws Exception {
        jDacsPrincipal bob = StandIn.login("bob");
        assertFalse(jDacsPrincipal.GlobalTestForceLogout());
        // Removing the line with its newline drops the user without disturbing the next entry.
        writeData(ORIGINAL.replace("user bob\n", ""));
        await("bob is forced out", () -> !bob.isUserLoggedIn());
        assertTrue(jDacsPrincipal.GlobalTestForceLogout());
        // After a forced logout, verification throws jDacsLoginException instead of returning a
        // refused result.
        try {
            bob.VerifySubscription("IDN");
            fail("verified after a forced logout");
        } catch (jDacsLoginException expected) {
        }
        jDacsPrincipal.GlobalResetForceLogout();
        assertFalse(jDacsPrincipal.GlobalTestForceLogout());
    }
}
