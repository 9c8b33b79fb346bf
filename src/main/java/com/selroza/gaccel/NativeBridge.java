/*
 * Declares the JNI entry points into the gaccel native library and loads that library on demand.
 * Callers are expected to call load() and use the native methods only after it returns true. On
 * devices below API 23, load() returns false without trying to load anything, and a failed load is
 * logged instead of thrown.
 */
package com.selroza.gaccel;

import android.os.Build;

/**
 * JNI 入口。
 *
 *  1. 声明原生方法表
 *  2. 只有 API 23+ 才加载 so
 *  3. 加载异常吞掉并记录，不打断上层流程
 */
final class NativeBridge {

    private NativeBridge() {}

    // =====================================================================
    //                      native 方法
    // =====================================================================
    static native boolean nativeStart(boolean verbose);
    static native int     nativeInstallHooks();
    static native void    nativeNetworkChanged();
    static native void    nativeSetNodes(String nodes);
    static native void    nativeSetSession(long sessionId, byte[] key, byte[] ticket, long validMs);
    static native void    nativeSetRules(int defaultMode, boolean allowPrivate, String rules);
    static native void    nativeProbe();
    static native void    nativeSetMainServer(String host, int port);
    static native void    nativePinNode(String nodeId);
    static native void    nativeLoadPaths(String json);
    static native String  nativeDumpPaths();
    static native void    nativeAdviseNode(String nodeId);
    static native String  nativeStats(boolean verbose);

    // =====================================================================
    //                          加载控制
    // =====================================================================

    private static boolean loaded = false;

    /**
     * 尝试加载 so。幂等。
     *
     * 返回 true 表示 native 已可用；API &lt; 23 一律返回 false。
     */
    static synchronized boolean load() {
        // The flag is set only after loadLibrary succeeds, so a failed attempt is tried again on
        // the next call.
        if (loaded) return true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            GALog.i("API < 23 not supported");
            return false;
        }
        // Catching Throwable also covers UnsatisfiedLinkError, which is an Error rather than an
        // Exception and would otherwise escape to the caller.
        try {
            System.loadLibrary("gaccel");
            loaded = true;
        } catch (Throwable t) {
            GALog.w("load native failed: " + t);
            loaded = false;
        }
        return loaded;
    }
}
