package com.selnono.dacs;

import static org.junit.Assert.assertEquals;

/** What the tests share: a logged-in principal and the checks of a result. */
final class StandIn {
    static final String POSITION = "10.0.0.1/desk1";

    static jDacsPrincipal login(String user) throws jDacsException {
        jDacsPrincipal principal = new jDacsPrincipal();
        assertGranted(principal.Login(new jDacsUsageReason(), user, POSITION));
        return principal;
    }

    static void assertGranted(jDacsResult result) {
        assertEquals(result.GetResultString(), jDacsResult.SUCCESS, result.GetResultVal());
    }

    static void assertRefused(String text, int type, int code, jDacsResult result) {
        assertEquals(jDacsResult.FAILURE, result.GetResultVal());
        assertEquals(text, result.GetResultString());
        assertEquals(type, result.GetErrorTypeVal());
        assertEquals(code, result.GetErrorCodeVal());
    }

    static void assertThrows(String text, int type, int code, Call call) throws Exception {
        try {
            call.run();
        } catch (jDacsException e) {
            assertRefused(text, type, code, e.getResult());
            return;
        }
        throw new AssertionError("no jDacsException: " + text);
    }

    interface Call {
        void run() throws Exception;
    }
}
