/*
 * Stores the user's badge switch in the private "sdk_accel" preferences and shows or hides the
 * accelerator's floating badge to match.
 */
package com.selroza.sdk.accel;

import android.app.Activity;
import android.content.Context;

import com.selroza.gaccel.GAccel;

/** SDK 与加速器之间的桥：悬浮标开关。 */
public final class AiquAccelBridge {

    private static final String PREFS = "sdk_accel";
    private static final String KEY_BADGE = "badge_enabled";

    private AiquAccelBridge() {}

    /** The user's badge switch; off until turned on. */
    public static boolean isBadgeEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_BADGE, false);
    }

    /** Stores the switch, and shows the badge over {@code context} when it is an Activity, or hides it. */
    public static void setBadgeEnabled(Context context, boolean enabled) {
        // apply writes to disk later, but the in-memory preferences change at once, so
        // isBadgeEnabled sees the new value right away.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_BADGE, enabled).apply();
        // A non-Activity context has no content view to attach to, so an enabled switch is stored
        // but the badge is hidden.
        if (enabled && context instanceof Activity) GAccel.showFloatBadge((Activity) context);
        else GAccel.hideFloatBadge();
    }
}
