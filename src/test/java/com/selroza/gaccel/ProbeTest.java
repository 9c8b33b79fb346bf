/*
 * Checks that probeNodes delivers its result on the main looper. The two reachable relays have
 * measured latencies and the unreachable one is still unavailable.
 */
package com.selroza.gaccel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {

    @Test public void probeNodesCallsBackOnTheMainThreadWithMeasuredRtts() throws Exception {
        try (BootstrapServer server = BootstrapServer.start()) {
            BootstrapServer.readyHost();
            List<GANode> result = new ArrayList<>();
            Looper[] on = new Looper[1];
            GAccel.probeNodes(nodes -> { on[0] = Looper.myLooper(); result.addAll(nodes); });
            // The real sleep gives work on other threads time to run. idleFor then advances the
            // main looper's clock by 2.3 s so that posted and delayed callbacks fire.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
            assertSame(Looper.getMainLooper(), on[0]);
            assertTrue(result.get(1).rtt > 0 && result.get(2).rtt > 0);
            assertFalse(result.get(3).available);
        }
    }
}
