/*
 * Tests verification for a logged-in principal. Subscription, publication and by-parent checks
 * return a granted or refused result carrying the daemon's reason, while a missing login or a
 * malformed argument throws. It also tests jDacsLock, pinning the exact text toString gives for
 * its encoded bytes and whether a subscription verified against those bytes is granted, for both
 * AND and OR locks. The expected grants match the PEs LookupTest finds for the user: 42, 62 and
 * 100 in IDN, and 7 in NEWS.
 */
package com.selnono.dacs;

import static com.selnono.dacs.StandIn.POSITION;
import static com.selnono.dacs.StandIn.assertGranted;
import static com.selnono.dacs.StandIn.assertRefused;
import static com.selnono.dacs.StandIn.assertThrows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;

/** Verifying subscription, publication and subscription by parent, and locks. */
public class VerifyTest {
    private final jDacsPrincipal alice;

    public VerifyTest() throws jDacsException {
        alice = StandIn.login("alice");
    }

    @Test
    public void subscriptionIsGrantedOrDeniedWithTheDaemonsReason() throws Exception {
        assertGranted(alice.VerifySubscription("IDN"));
        assertGranted(alice.VerifySubscription("IDN", POSITION));
        assertGranted(alice.VerifySubscription(new jDacsUsageReason(3), "IDN", POSITION, null));
        // PRICES is refused for subscription with code 50 yet granted for publication below. An
        // unknown service comes back as a code-70 result rather than being thrown.
        assertRefused("Access Denied: No subscription in the service", 3, 50, alice.VerifySubscription("PRICES"));
        assertRefused("Access Denied: Unknown service", 3, 70, alice.VerifySubscription("NOPE", POSITION));
    }

    @Test
    public void badVerificationsThrow() throws Exception {
        jDacsPrincipal nobody = new jDacsPrincipal();
        try {
            nobody.VerifySubscription("IDN");
            fail("verified without a login");
        } catch (jDacsLoginException expected) {
        }
        // An empty service name throws, whereas the unknown name above was returned as a refused
        // result.
        assertThrows("Access Denied: Invalid Service Name supplied", 3, 70, () -> alice.VerifySubscription(""));
        // Reasons 0 to 3 are accepted elsewhere; 4 is rejected by the constructor.
        assertThrows("Invalid Usage Reason supplied", 3, 70, () -> new jDacsUsageReason(4));
    }

    @Test
    public void publicationIsGrantedOnlyWhereTheUserMayPublish() throws Exception {
        assertGranted(alice.VerifyPublication("PRICES"));
        assertRefused("Access Denied: No publication right in the service", 3, 50,
                alice.VerifyPublication(new jDacsUsageReason(), "IDN", POSITION));
    }

    @Test
    public void subscriptionByParentGivesTheServiceIdAndQos() throws Exception {
        Vector qos = new Vector();
        // The stale entry is replaced, not kept. The call puts ServiceID=256 first, followed by
        // the same QoS that LookupTest finds for IDN.
        qos.add("stale");
        assertGranted(alice.VerifySubscriptionByParent(new jDacsUsageReason(), "IDN", POSITION, null, qos));
        assertEquals(Arrays.asList("ServiceID=256", "Realtime", "Conflated"), qos);
        // The refused call is given the vector the granted call just filled.
        assertRefused("Access Denied: No subscription in the service", 3, 50,
                alice.VerifySubscriptionByParent(new jDacsUsageReason(), "PRICES", POSITION, null, qos));
        assertThrows("Access Denied: Invalid Parent Service supplied", 3, 70,
                () -> alice.VerifySubscriptionByParent(new jDacsUsageReason(), "", POSITION, null, qos));
    }

    @Test
    public void aLockEncodesItsPermissionsAndOpensOnlyForThem() throws Exception {
        jDacsLock lock = new jDacsLock(jDacsLock.AND);
        lock.SetServiceID(5);
        lock.append(42);
        // The test pins the exact encoded form for a lock with a numeric service ID and one PE.
        assertEquals("Lock = 3 0 5 42 c0 ", lock.toString(lock.toByteArray()));

        // Switching to a service name changes the encoding. The AND lock, now holding 42 twice, 62
        // and -1, is still granted for IDN.
        lock.SetServiceName("IDN");
        lock.append(62);
        lock.append(42);
        lock.append(-1);
        byte[] bytes = lock.toByteArray();
        assertEquals("Lock = 3 1 0 42 a6 2c ", lock.toString(bytes));
        assertGranted(alice.VerifySubscription("IDN", bytes));

        // PE 7 is held only in NEWS, so adding it makes the AND lock fail with code 51. An OR lock
        // that pairs 7 with 100, which is held in IDN, is granted.
        lock.append(7);
        assertRefused("Access Denied: Lock not granted", 3, 51, alice.VerifySubscription("IDN", lock.toByteArray()));
        jDacsLock either = new jDacsLock(jDacsLock.OR);
        either.SetServiceID(256);
        either.append(7);
        either.append(100);
        assertGranted(alice.VerifySubscription("IDN", either.toByteArray()));

        // After remove() with no argument, the encoding is pinned again and the lock is granted
        // once more.
        lock.remove();
        assertEquals("Lock = 3 1 0 c0 ", lock.toString(lock.toByteArray()));
        assertGranted(alice.VerifySubscription("IDN", lock.toByteArray()));
    }

    @Test
    public void badLocksThrow() throws Exception {
        jDacsLock lock = new jDacsLock();
        // An operator of 3 is refused with code 3, not the usual 70.
        assertThrows("Invalid operator supplied", 3, 3, () -> new jDacsLock(3));
        // 65536 (0x10000) is refused as a service ID.
        assertThrows("Invalid Service ID supplied", 3, 70, () -> lock.SetServiceID(0x10000));
        assertThrows("Invalid Service Name supplied", 3, 70, () -> lock.SetServiceName(""));
        assertThrows("No Service supplied", 3, 70, lock::toByteArray);
        // An unknown name is accepted when set and only fails at toByteArray, when it has to be
        // looked up.
        lock.SetServiceName("NOPE");
        assertThrows("Cannot lookup supplied Service Name (NOPE)", 3, 70, lock::toByteArray);
    }
}
