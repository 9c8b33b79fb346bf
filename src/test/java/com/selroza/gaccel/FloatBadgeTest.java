/*
 * Checks that two show calls leave exactly one badge on the content view, that its text is the
 * current node's path latency, and that hide removes it.
 */
package com.selroza.gaccel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloatBadgeTest {

    @Test public void showFloatBadgeShowsOneLatencyBadgeAndHideRemovesIt() throws Exception {
        try (BootstrapServer server = BootstrapServer.start()) {
            Activity activity = BootstrapServer.readyHost();
            ViewGroup content = activity.findViewById(android.R.id.content);
            int before = content.getChildCount();
            GAccel.showFloatBadge(activity);
            GAccel.showFloatBadge(activity);
            assertEquals(before + 1, content.getChildCount());
            TextView badge = (TextView) content.getChildAt(before);
            // refresh runs once inside show, so the text is set without idling. It equals pathRtt
            // here because the ready node's path latency is above zero.
            assertEquals(GAccel.getCurrentNode().pathRtt + " ms", badge.getText().toString());
            GAccel.hideFloatBadge();
            assertEquals(before, content.getChildCount());
        }
    }
}
