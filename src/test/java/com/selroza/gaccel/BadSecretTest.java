/*
 * Checks that when the server's demo app expects a different secret, init gets a 401, and the SDK
 * is left unconfigured with no nodes.
 */
package com.selroza.gaccel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BadSecretTest {

    @Test public void aRefusedBootstrapLeavesTheStatusAtNoConfig() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (BootstrapServer server = BootstrapServer.start(new JSONObject().put("secret", "another-secret"))) {
            GAccel.init(activity);
            // The log line ending in code=401 marks the refused request. The status is read only
            // after the server has closed.
            assertTrue(BootstrapServer.await(() -> server.logLines().stream().anyMatch(l -> l.endsWith("code=401")), 5_000));
        }
        GAStatus s = GAccel.getStatus();
        assertFalse(s.serverEnabled);
        assertEquals("no_config", s.serverReason);
        assertTrue(GAccel.getNodes().isEmpty());
    }
}
