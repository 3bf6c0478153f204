/*
 * Tests login, logout and isUserLoggedIn on a principal built for each test. It covers each Login
 * overload granted by the daemon, refusals checked for exact text, type and code, arguments
 * rejected before the daemon is asked, switching user on one principal, and what logout and an
 * interrupted logout leave behind. An empty user name and an unknown user share code 43, while a
 * null position gets 44 and a bad application gets 45.
 */
package com.selnono.dacs;

import static com.selnono.dacs.StandIn.assertGranted;
import static com.selnono.dacs.StandIn.assertRefused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Login, logout and isUserLoggedIn. */
public class LoginTest {
    private final jDacsUsageReason usage = new jDacsUsageReason();
    private final jDacsPrincipal principal;

    /**
     * JUnit 4 makes a new instance per test method, so each test starts with a principal nobody
     * has logged in.
     */
    public LoginTest() throws jDacsException {
        principal = new jDacsPrincipal();
    }

    @Test
    public void eachLoginReachesTheDaemon() throws Exception {
        assertGranted(principal.Login(usage, "alice"));
        assertGranted(principal.Logout());
        assertGranted(principal.Login(usage, "alice", Integer.valueOf(300)));
        principal.Logout();
        assertGranted(principal.Login(usage, "alice", "desk"));
        principal.Logout();
        // An empty position string is granted here, whereas a null position is refused below.
        assertGranted(principal.Login(usage, "alice", "", Integer.valueOf(7)));
        assertTrue(principal.isUserLoggedIn());
    }

    @Test
    public void theDaemonRefusesAnUnknownUser() {
        assertRefused("Unknown user (mallory)", 3, 43, principal.Login(usage, "mallory", "desk"));
        assertFalse(principal.isUserLoggedIn());
    }

    @Test
    public void badArgumentsAreRefusedBeforeTheDaemon() {
        assertRefused("Invalid User Name supplied", 3, 43, principal.Login(usage, "", "desk"));
        // The cast picks the String overload, since a bare null would fit the Integer one as well.
        assertRefused("Invalid Position supplied", 3, 44, principal.Login(usage, "alice", (String) null));
        // An application of 0 is refused, while 7 here and 256 in UsageLogTest are accepted.
        assertRefused("Invalid Application supplied", 3, 45, principal.Login(usage, "alice", "desk", 0));
    }

    @Test
    public void loggingInAsAnotherUserLogsTheFirstOut() throws Exception {
        assertGranted(principal.Login(usage, "alice", "desk"));
        assertGranted(principal.VerifySubscription("NEWS"));
        // A second Login on the same principal replaces the first session, so NEWS, granted a
        // moment earlier, is now judged by the second user's entitlements.
        assertGranted(principal.Login(usage, "bob", "desk"));
        assertRefused("Access Denied: No subscription in the service", 3, 50, principal.VerifySubscription("NEWS"));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        assertGranted(principal.Login(usage, "alice", "desk"));
        assertGranted(principal.Logout());
        assertFalse(principal.isUserLoggedIn());
        try {
            principal.VerifySubscription("IDN");
            fail("verified after logout");
        } catch (jDacsLoginException expected) {
        }
        // Logging out with nobody logged in still returns SUCCESS.
        assertGranted(principal.Logout());
    }

    @Test(timeout = 10000)
    public void anInterruptedLogoutReturnsItsFailure() {
        assertGranted(principal.Login(usage, "alice", "desk"));
        // With the thread's interrupt flag set, Logout returns FAILURE with DACS_E_INTR yet still
        // ends the session; the test timeout stops it if Logout blocks instead.
        Thread.currentThread().interrupt();
        jDacsResult logout = principal.Logout();
        assertEquals(jDacsResult.FAILURE, logout.GetResultVal());
        assertEquals(jDacsResult.DACS_E_INTR, logout.GetErrorCodeVal());
        assertFalse(principal.isUserLoggedIn());
    }
}
