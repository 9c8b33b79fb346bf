/*
 * Checks that turning the user switch off drops the engine mode to 0 and clears readiness, and
 * that turning it back on restores mode 1 and readiness.
 */
package com.selroza.gaccel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserSwitchTest {

    @Test public void setEnabledTurnsTheRulesOffAndBack() throws Exception {
        try (BootstrapServer server = BootstrapServer.start()) {
            BootstrapServer.readyHost();
            GAccel.setEnabled(false);
            assertFalse(GAccel.isEnabled());
            assertEquals(0, new JSONObject(NativeBridge.nativeStats(false)).getInt("mode"));
            assertFalse(GAccel.isReady());
            // There is no idling between each call and its checks, so both effects must take place
            // inside setEnabled itself.
            GAccel.setEnabled(true);
            assertTrue(GAccel.isEnabled());
            assertEquals(1, new JSONObject(NativeBridge.nativeStats(false)).getInt("mode"));
            assertTrue(GAccel.isReady());
        }
    }
}
