/*
 * A FrameLayout whose constructor records the newest instance in a static field, so other code can
 * reach the home that is showing.
 */
package com.selroza.sdk.sideview.newsdk;

import android.content.Context;
import android.widget.FrameLayout;

/** 侧边栏首页容器：各页面（如 {@link ViewNetworkAccel}）加在其上，返回时移除。 */
public class ViewHome extends FrameLayout {

    /** The side view's home that is showing; set when one is created. */
    public static ViewHome instance;

    public ViewHome(Context context) {
        super(context);
        instance = this;
    }
}
