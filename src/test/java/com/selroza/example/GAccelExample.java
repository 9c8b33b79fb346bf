/*
 * Starts the local bootstrap server and initialises GAccel with a game name, a user and a channel.
 * It waits up to ten seconds for readiness, mounts the acceleration page on a ViewHome, and prints
 * the status and each node's latency. Readiness is only printed, never asserted, so the run goes
 * to the end even when the SDK does not get ready.
 */
package com.selroza.example;

import android.app.Activity;

import com.selroza.gaccel.BootstrapServer;
import com.selroza.gaccel.GAccel;
import com.selroza.gaccel.GANode;
import com.selroza.sdk.sideview.newsdk.ViewHome;
import com.selroza.sdk.sideview.newsdk.ViewNetworkAccel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example host app: inits GAccel against the bootstrap server stand-in, waits until it is
 * ready, shows the network acceleration page and prints what the SDK reports. Not one of the
 * tests; run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class GAccelExample {

    @Test public void run() throws Exception {
        try (BootstrapServer server = BootstrapServer.start()) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            GAccel.init(activity, new GAccel.Options().gameName("demo game").userId("player-1").channel("official"));
            // await idles the main looper while it polls, which lets work posted to the main
            // thread run under Robolectric.
            boolean ready = BootstrapServer.await(GAccel::isReady, 10_000);

            ViewHome home = new ViewHome(activity);
            activity.setContentView(home);
            home.addView(ViewNetworkAccel.getInstance(activity).containerView);

            System.out.println("ready: " + ready);
            System.out.println("status: " + GAccel.getStatusJson());
            for (GANode n : GAccel.getNodes()) {
                System.out.println("node " + n.name + "  rtt=" + n.rtt + " ms  available=" + n.available
                        + "  current=" + n.current);
            }
        }
    }
}
