/*
 * Resolves resource ids at run time from a type and a name, against the running app's package,
 * through Resources.getIdentifier.
 */
package com.selroza.sdk.util;

import android.content.Context;

/** 按名字查资源 id，SDK 以源码或资源合并进宿主包时不依赖 R 类。 */
public final class MResource {

    private MResource() {}

    /** The id of resource {@code name} of {@code type} ("layout", "id", "drawable", …) in the app's package; 0 when missing. */
    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
