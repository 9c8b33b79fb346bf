/*
 * Checks that a listener set after start receives a ready status, and that selecting a node later
 * produces a status naming it as both selected and current.
 */
package com.selroza.gaccel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListenerTest {

    @Test public void aStatusChangeReachesTheListener() throws Exception {
        try (BootstrapServer server = BootstrapServer.start()) {
            BootstrapServer.readyHost();
            List<GAStatus> seen = new ArrayList<>();
            GAccel.setListener(seen::add);
            assertTrue(BootstrapServer.await(() -> !seen.isEmpty(), 2_000));
            assertTrue(seen.get(0).ready);
            GAccel.selectNode("jp-b");
            // Reads the newest entry, because other status changes may arrive before the one for
            // the selection.
            assertTrue(BootstrapServer.await(() -> "jp-b".equals(seen.get(seen.size() - 1).selectedNodeId), 2_000));
            assertEquals("jp-b", seen.get(seen.size() - 1).currentNodeId);
        }
    }
}
