/*
 * Checks that init with the server up ends started, enabled, ready and hooked in rules mode, and
 * that the answer is cached together with the base URL it came from.
 */
package com.selroza.gaccel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test public void initBootstrapsFromTheServerAndCachesTheConfig() throws Exception {
        Activity activity;
        try (BootstrapServer server = BootstrapServer.start()) {
            activity = BootstrapServer.readyHost();
        }
        GAStatus s = GAccel.getStatus();
        assertTrue(s.started && s.serverEnabled && s.ready && s.userEnabled && s.hooksInstalled);
        assertEquals("rules", s.mode);
        // Reads the same "gaccel" preferences entry that CachedStartTest fills by hand.
        JSONObject cache = new JSONObject(activity.getSharedPreferences("gaccel", 0).getString("cache", null));
        assertEquals("http://127.0.0.1:443", cache.getString("_base"));
    }
}
