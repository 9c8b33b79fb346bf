/*
 * Checks that the periodic stats report reaches the server with a 32-digit hex session id, the uid
 * and channel set after start, and three node entries.
 */
package com.selroza.gaccel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Test public void theStatsTickReportsWithTheSessionAndTheNewIdentity() throws Exception {
        try (BootstrapServer server = BootstrapServer.start()) {
            BootstrapServer.readyHost();
            GAccel.setUserInfo("u2", "ch2");
            // Advancing the main looper's clock by 16 s brings the scheduled report due. The
            // real-time wait after it covers the HTTP post itself.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            assertTrue(BootstrapServer.await(() -> server.reportLines().size() == 1, 5_000));
            JSONObject report = new JSONObject(server.reportLines().get(0));
            assertTrue(report.getString("session_id").matches("[0-9a-f]{32}"));
            assertEquals("u2", report.getString("uid"));
            assertEquals("ch2", report.getString("channel"));
            assertEquals(3, report.getJSONObject("stats").getJSONArray("nodes").length());
        }
    }
}
