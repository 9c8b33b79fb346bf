/*
 * Wraps android.util.Log under one tag. Info lines pass only when the debug flag is set, and
 * warnings are always written.
 */
package com.selroza.gaccel;

import android.util.Log;

/** SDK 日志：i 仅在 debug 时输出，w 总是输出。 */
final class GALog {

    private static final String TAG = "GAccel";

    /** Set from the {@code gaccel.debug} meta-data at start. */
    static volatile boolean debug = false;

    private GALog() {}

    static void i(String msg) {
        if (debug) Log.i(TAG, msg);
    }

    static void w(String msg) {
        Log.w(TAG, msg);
    }
}
