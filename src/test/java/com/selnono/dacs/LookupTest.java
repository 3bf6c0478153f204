/*
 * Tests the lookups open to a logged-in principal: service name to ID and back, a service's QoS,
 * and the user's own subscriptions and PEs, each by name and by ID. Lookups of the service itself
 * throw jDacsException on bad or unknown input. The subscription and PE lookups return a refused
 * result instead. One vector is reused across calls, so the expected lists also show that each
 * lookup replaces its contents.
 */
package com.selnono.dacs;

import static com.selnono.dacs.StandIn.POSITION;
import static com.selnono.dacs.StandIn.assertGranted;
import static com.selnono.dacs.StandIn.assertRefused;
import static com.selnono.dacs.StandIn.assertThrows;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;

/** Services, their QoS, and a user's subscriptions and PEs. */
public class LookupTest {
    private final jDacsPrincipal alice;
    /**
     * Shared by every lookup in a test; after the IDN QoS fills it with two entries, the NEWS
     * lookup leaves exactly one, so the vector is emptied before filling.
     */
    private final Vector found = new Vector();

    public LookupTest() throws jDacsException {
        alice = StandIn.login("alice");
    }

    @Test
    public void servicesAreLookedUpByNameAndId() throws Exception {
        // ID 256 and the name for ID 300 come from the data file the daemon reads.
        assertEquals(256, alice.LookupServiceID("IDN"));
        assertEquals("NEWS", alice.LookupServiceName(300));
        assertThrows("Invalid Service Name supplied", 3, 70, () -> alice.LookupServiceID(""));
        assertThrows("Cannot lookup supplied Service Name (NOPE)", 3, 70, () -> alice.LookupServiceID("NOPE"));
        assertThrows("Cannot lookup supplied Service ID (999)", 3, 70, () -> alice.LookupServiceName(999));
        assertThrows("Invalid Service ID supplied", 3, 70, () -> alice.LookupServiceName(0));
    }

    @Test
    public void qosIsLookedUpByNameAndId() throws Exception {
        assertGranted(alice.LookupServiceQoS("IDN", found));
        assertEquals(Arrays.asList("Realtime", "Conflated"), found);
        assertGranted(alice.LookupServiceQoS(300, found));
        assertEquals(Arrays.asList("Delayed"), found);
        assertThrows("Invalid QoS Vector supplied", 3, 70, () -> alice.LookupServiceQoS("IDN", null));
        // An unknown ID and an unknown name throw with different texts, both code 70.
        assertThrows("Unknown service", 3, 70, () -> alice.LookupServiceQoS(999, found));
        assertThrows("Cannot lookup supplied Service Name (NOPE)", 3, 70, () -> alice.LookupServiceQoS("NOPE", found));
    }

    @Test
    public void subscriptionListsAreTheUsersOwn() throws Exception {
        assertGranted(alice.LookupSubscriptionList("IDN", found));
        assertEquals(Arrays.asList("equities", "bonds"), found);
        assertGranted(alice.LookupSubscriptionList(300, found));
        assertEquals(Arrays.asList("headlines"), found);
        assertGranted(alice.LookupSubscriptionList("PRICES", found));
        // A service the user has no subscription in yields SUCCESS with an empty list, not a
        // refusal.
        assertEquals(Arrays.asList(), found);
        // A principal that never logged in gets a refused result with code 36, not a
        // jDacsLoginException.
        assertRefused("Access Denied: No such jDacsPrincipal defined", 3, 36,
                new jDacsPrincipal().LookupSubscriptionList(256, found));
    }

    @Test
    public void peListsAreTheUsersOwn() throws Exception {
        assertGranted(alice.LookupPEList("IDN", POSITION, found));
        assertEquals(Arrays.asList(42L, 62L, 100L), found);
        // The position may be null when looking up PEs by ID.
        assertGranted(alice.LookupPEList(300, null, found));
        assertEquals(Arrays.asList(7L), found);
        // An unknown ID comes back as a refused result here, whereas the QoS lookup throws for the
        // same ID.
        assertRefused("Access Denied: Unknown service", 3, 70, alice.LookupPEList(999, POSITION, found));
    }
}
