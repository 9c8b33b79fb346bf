/*
 * Checks that a learn-mode app config with hooks off reaches the native engine as mode 2 with its
 * rule lines in order, and that hooks stay out with reason hook_disabled.
 */
package com.selroza.gaccel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest {

    @Test public void rulesReachTheEngineInOrderAndHooksFollowTheServer() throws Exception {
        JSONObject learn = new JSONObject().put("mode", "learn").put("learn_web", true).put("hook_enabled", false);
        try (BootstrapServer server = BootstrapServer.start(learn)) {
            BootstrapServer.readyHost();
        }
        JSONObject st = new JSONObject(NativeBridge.nativeStats(true));
        assertEquals(2, st.getInt("mode"));
        JSONArray lines = st.getJSONArray("rule_lines");
        // The lines are compared as one string, so a reordered, missing or extra line fails. The
        // bootstrap server's own line comes first and the all-dash tcp line comes last.
        assertEquals(new JSONArray()
                .put("E tcp 127.0.0.1 443 -")             // the bootstrap server itself
                .put("E udp 10.0.0.0/8 - -")
                .put("I tcp - 7000-7100 game.example")
                .put("E any - 53 -")
                .put("I tcp - - -").toString(), lines.toString());
        GAStatus s = GAccel.getStatus();
        assertFalse(s.hooksInstalled);
        assertEquals("hook_disabled", s.hookSkipReason);
    }
}
