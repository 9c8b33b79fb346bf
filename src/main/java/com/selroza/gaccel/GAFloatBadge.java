/*
 * Keeps at most one latency label over an activity's content and rewrites it every second from the
 * current node. show hides any earlier badge, builds a styled TextView, adds it to
 * android.R.id.content and runs refresh once, which then reposts itself on the main handler every
 * 1000 ms. hide cancels that repost and detaches the view. The static badge field is the state
 * both share, and refresh stops itself when it finds that field null.
 */
package com.selroza.gaccel;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** 悬浮标：活动内容之上的圆角延迟标签，显示期间每秒刷新。只在主线程调用。 */
final class GAFloatBadge {

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static TextView badge;

    private GAFloatBadge() {}

    private static final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (badge == null) return;
            GANode n = GAccel.getCurrentNode();
            // Prefers the full-path latency and falls back to the probe latency: pathRtt -1 with
            // rtt 35 shows "35 ms", while a null node, or both values at -1, gives -1 and shows
            // "--".
            int ms = n == null ? -1 : (n.pathRtt > 0 ? n.pathRtt : n.rtt);
            badge.setText(ms > 0 ? ms + " ms" : "--");
            main.postDelayed(this, 1000);
        }
    };

    /** Shows the badge over {@code activity}'s content; a badge already shown elsewhere moves here. */
    static void show(Activity activity) {
        if (activity == null) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        // Clearing the old badge and its pending refresh first keeps one badge and one refresh
        // chain, so calling show twice still leaves a single label.
        hide();
        float dp = activity.getResources().getDisplayMetrics().density;
        badge = new TextView(activity);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        badge.setTextColor(0xFFFFFFFF);
        badge.setPadding(Math.round(10 * dp), Math.round(4 * dp), Math.round(10 * dp), Math.round(4 * dp));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC1FB394);
        bg.setCornerRadius(12 * dp);
        badge.setBackground(bg);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        lp.topMargin = lp.rightMargin = Math.round(48 * dp);
        content.addView(badge, lp);
        refresh.run();
    }

    static void hide() {
        main.removeCallbacks(refresh);
        if (badge != null && badge.getParent() != null) ((ViewGroup) badge.getParent()).removeView(badge);
        badge = null;
    }
}
