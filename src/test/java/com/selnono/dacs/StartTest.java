/*
 * Tests the process-wide settings that jDacsPrincipal reads. An empty or null property name
 * throws, and an empty value removes a setting. A non-numeric or too-small retry-rate or
 * usage-size makes the next constructor throw. Settings persist, so each bad value is removed with
 * null before the next is tried, and valid ones then let a principal log in.
 */
package com.selnono.dacs;

import static com.selnono.dacs.StandIn.assertGranted;
import static com.selnono.dacs.StandIn.assertThrows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Settings, then the start that loads FDacsLib and connects to the daemon. */
public class StartTest {
    @Test
    public void badSettingsStopTheStartAndGoodOnesConnect() throws Exception {
        assertThrows("Invalid Property name supplied", 3, 70, () -> jDacsPrincipal.setProperty("", "x"));
        assertThrows("Invalid Property name supplied", 3, 70, () -> jDacsPrincipal.getProperty(null));
        jDacsPrincipal.setProperty("dacs.daemon", "sink1");
        assertEquals("sink1", jDacsPrincipal.getProperty("dacs.daemon"));
        jDacsPrincipal.setProperty("dacs.daemon", "");
        assertNull(jDacsPrincipal.getProperty("dacs.daemon"));

        jDacsPrincipal.setProperty("dacs.usage-path", "target/usage.log");
        for (String[] bad : new String[][] {{"dacs.retry-rate", "soon"}, {"dacs.retry-rate", "1"},
                {"dacs.usage-size", "ten"}, {"dacs.usage-size", "1"}}) {
            jDacsPrincipal.setProperty(bad[0], bad[1]);
            // The expected text embeds the pair, e.g. "(dacs.retry-rate,1)"; a value of 1 is
            // refused for both settings just as a non-number is.
            assertThrows("Invalid property specified - (" + bad[0] + "," + bad[1] + ")", 3, 70, jDacsPrincipal::new);
            // Removing the value means the next pass is judged only on its own bad setting.
            jDacsPrincipal.setProperty(bad[0], null);
        }
        jDacsPrincipal.setProperty("dacs.usage-path", null);

        jDacsPrincipal.setProperty("dacs.retry-rate", "5");
        jDacsPrincipal.setProperty("dacs.daemon", "sink1");
        assertGranted(new jDacsPrincipal().Login(new jDacsUsageReason(), "alice", "desk"));
    }
}
