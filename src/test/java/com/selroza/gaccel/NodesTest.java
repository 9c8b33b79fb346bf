/*
 * Checks the order and contents of the node list from the shipped config, and how selectNode moves
 * from auto to a pinned relay, to direct, and back to auto.
 */
package com.selroza.gaccel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NodesTest {

    @Test public void nodesListDirectFirstAndSelectionPinsThem() throws Exception {
        try (BootstrapServer server = BootstrapServer.start()) {
            BootstrapServer.readyHost();
            List<GANode> nodes = GAccel.getNodes();
            // Direct sits at index 0, ahead of the server's relays. Index 3 is the relay the
            // server marks unavailable, and its rtt stays -1.
            assertEquals(GAccel.DIRECT, nodes.get(0).id);
            assertEquals("直连", nodes.get(0).name);
            assertEquals("香港A区节点", nodes.get(1).name);
            assertTrue(nodes.get(1).available && nodes.get(1).rtt > 0);
            assertFalse(nodes.get(3).available);
            assertEquals(-1, nodes.get(3).rtt);
            // Auto follows the server's preferred node.
            assertTrue(GAccel.isAutoSelect());
            assertEquals("hk-a", GAccel.getCurrentNode().id);

            // Pinning a relay makes it both the selected id and the current node, and its entry in
            // a freshly read list carries the selected flag.
            GAccel.selectNode("jp-b");
            assertEquals("jp-b", GAccel.getSelectedNodeId());
            assertEquals("jp-b", GAccel.getCurrentNode().id);
            assertTrue(GAccel.getNodes().get(2).selected);

            GAccel.selectNode(GAccel.DIRECT);
            assertTrue(GAccel.isDirect());
            assertEquals(GAccel.DIRECT, GAccel.getCurrentNode().id);
            assertEquals(GAccel.DIRECT, GAccel.getStatus().currentNodeId);

            // null returns to auto: the selected id clears and the current node goes back to the
            // server's preferred one.
            GAccel.selectNode(null);
            assertTrue(GAccel.isAutoSelect());
            assertNull(GAccel.getSelectedNodeId());
            assertEquals("hk-a", GAccel.getCurrentNode().id);
        }
    }
}
