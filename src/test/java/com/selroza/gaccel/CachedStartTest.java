/*
 * Checks that with a bootstrap answer already stored under "cache" in the "gaccel" preferences,
 * init with no server running still switches on in rules mode with four lines.
 */
package com.selroza.gaccel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CachedStartTest {

    @Test public void startWithTheServerDownRunsOnTheCachedConfig() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // What an earlier run left in the SDK's preferences: a bootstrap answer of this server.
        try (BootstrapServer server = BootstrapServer.start()) {
            // Fetches a real answer from the running server with the demo credentials and keeps
            // only its data object as the cached value.
            JSONObject data = new JSONObject(Http.postSigned("http://127.0.0.1:443/api/net-accel/bootstrap",
                    "demo-key", "demo-secret", "{}")).getJSONObject("data");
            activity.getSharedPreferences("gaccel", 0).edit().putString("cache", data.toString()).commit();
        }
        // This runs after the try block, so the server is closed and only the cache can configure
        // the SDK.
        GAccel.init(activity);
        assertTrue(BootstrapServer.await(() -> GAccel.getStatus().serverEnabled, 5_000));
        assertEquals("rules", GAccel.getStatus().mode);
        List<GANode> nodes = GAccel.getNodes();
        assertEquals(4, nodes.size());
        // Index 0 is the direct line, so the first relay sits at index 1.
        assertEquals("hk-a", nodes.get(1).id);
    }
}
