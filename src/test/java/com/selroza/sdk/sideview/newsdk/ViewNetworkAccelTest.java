/*
 * Drives the network acceleration page end to end on a ready host. It mounts the page on a
 * ViewHome and checks the title, the current line and the node cards. It then taps a card to pin a
 * node, runs a probe, flips the badge switch and presses back. The helpers walk the view tree
 * depth-first so assertions can find views by their visible text, which ties the test to the
 * page's labels rather than to resource ids.
 */
package com.selroza.sdk.sideview.newsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selroza.gaccel.BootstrapServer;
import com.selroza.gaccel.GAccel;
import com.selroza.sdk.accel.AiquAccelBridge;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewNetworkAccelTest {

    @Test public void thePageShowsTheLinesAndDrivesTheAccelerator() throws Exception {
        try (BootstrapServer server = BootstrapServer.start()) {
            Activity activity = BootstrapServer.readyHost();
            ViewHome home = new ViewHome(activity);
            activity.setContentView(home);
            ViewNetworkAccel page = ViewNetworkAccel.getInstance(activity);
            home.addView(page.containerView);
            // Idling once lets the page's posted updates fill in before any text is collected.
            shadowOf(Looper.getMainLooper()).idle();

            List<String> texts = texts(page.containerView);
            assertTrue(texts.contains("网络加速"));
            assertTrue(texts.contains("自动 · 香港A区节点"));
            // The latency number is the text view just before the "ms" label, so it must be digits
            // only.
            assertTrue(texts.get(texts.indexOf("ms") - 1).matches("\\d+"));
            for (String card : new String[] {"自动", "直连", "香港A", "日本B", "新加坡C", "不可用"}) {
                assertTrue(card, texts.contains(card));
            }

            // Tapping a card pins it.
            ((View) find(page.containerView, "日本B").getParent()).performClick();
            assertEquals("jp-b", GAccel.getSelectedNodeId());
            assertTrue(texts(page.containerView).contains("日本B区节点"));

            // 测速 probes, then the button comes back.
            find(page.containerView, "测速").performClick();
            assertNotNull(find(page.containerView, "测速中…"));
            // While probing, the button reads 测速中…. The sleep plus 2.3 s of looper time lets the
            // probe finish and the label come back.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
            assertNotNull(find(page.containerView, "测速"));

            // The badge switch turns the badge on and shows it over the activity.
            ViewGroup content = activity.findViewById(android.R.id.content);
            // The first ImageView in layout order is taken as the badge switch.
            ImageView sw = views(page.containerView, ImageView.class).get(0);
            sw.performClick();
            assertTrue(AiquAccelBridge.isBadgeEnabled(activity));
            // Two children means the home plus the badge, so the switch both stored the setting
            // and showed the badge over this activity.
            assertEquals(2, content.getChildCount());
            // The refresh that ran inside show has already written a value such as "42 ms".
            assertTrue(((TextView) content.getChildAt(1)).getText().toString().matches("\\d+ ms"));

            // Back takes the page off the home.
            find(page.containerView, "返回").performClick();
            assertEquals(0, home.getChildCount());
        }
    }

    /** Every view of {@code type} under {@code v}, in layout order. */
    private static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (TextView t : views(v, TextView.class)) out.add(t.getText().toString());
        return out;
    }

    private static TextView find(View v, String text) {
        // Returns the first match in layout order, or null; the assertNotNull checks rely on that
        // null.
        for (TextView t : views(v, TextView.class)) if (text.equals(t.getText().toString())) return t;
        return null;
    }
}
