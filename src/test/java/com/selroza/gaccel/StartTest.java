package com.selroza.gaccel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test public void initBootstrapsFromTheServerAndCachesTheConfig() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (BootstrapServer server = BootstrapServer.start()) {
            GAccel.init(activity, new GAccel.Options().gameName("demo").userId("u1"));
            assertTrue(BootstrapServer.await(GAccel::isReady, 10_000));
        }
        GAStatus s = GAccel.getStatus();
        assertTrue(s.started && s.serverEnabled && s.ready && s.userEnabled);
        assertEquals("rules", s.mode);
        JSONObject cache = new JSONObject(activity.getSharedPreferences("gaccel", 0).getString("cache", null));
        assertEquals("http://127.0.0.1:443", cache.getString("_base"));
    }
}
