/*
 * Fills a title bar inside a root view by finding its title and back views through MResource name
 * lookups. A view missing from the layout is skipped instead of causing an error.
 */
package com.selroza.sdk.util;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public final class AppUtil {

    private AppUtil() {}

    /** 深色标题栏：标题写入 {@code title}，返回键 {@code back} 挂上监听。 */
    public static void initTitleDark(Context context, View root, String title, View.OnClickListener listener) {
        TextView t = root.findViewById(MResource.getIdByName(context, "id", "title"));
        if (t != null) t.setText(title);
        View back = root.findViewById(MResource.getIdByName(context, "id", "back"));
        if (back != null) back.setOnClickListener(listener);
    }
}
