/*
 * Checks that a server answer turning the app off for the "closed-beta" channel leaves the SDK
 * started but disabled. The reason is channel_off, there are no nodes, and the engine has no rules
 * even after the user toggles the switch.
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
public class ChannelOffTest {

    @Test public void theServerSwitchesTheAppOffForAChannel() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (BootstrapServer server = BootstrapServer.start()) {
            GAccel.init(activity, new GAccel.Options().channel("closed-beta"));
            // serverReason starts as no_config, so any other value means the bootstrap answer has
            // been applied.
            assertTrue(BootstrapServer.await(() -> !"no_config".equals(GAccel.getStatus().serverReason), 10_000));
        }
        GAStatus s = GAccel.getStatus();
        assertTrue(s.started);
        assertFalse(s.serverEnabled);
        assertEquals("channel_off", s.serverReason);
        assertTrue(GAccel.getNodes().isEmpty());

        GAccel.setEnabled(false);
        GAccel.setEnabled(true);                          // the user's switch does not overrule the server
        // nativeStats(false) is read only for its rule count. Zero shows that setEnabled(true)
        // loaded nothing.
        assertEquals(0, new JSONObject(NativeBridge.nativeStats(false)).getInt("rules"));
    }
}
