/*
 * Builds the network acceleration page from an inflated layout and redraws its content from GAccel
 * status and node data. While the container is attached to a window, a main-thread Runnable calls
 * render() once a second; detaching removes it. render() builds a signature string from the
 * displayed state and rebuilds every child view only when that signature changes. Taps on the
 * probe button, line cards and badge switch update GAccel or AiquAccelBridge and then render
 * again. The back button removes the container from ViewHome.instance.
 */
package com.selroza.sdk.sideview.newsdk;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selroza.gaccel.GANode;
import com.selroza.gaccel.GAStatus;
import com.selroza.gaccel.GAccel;
import com.selroza.sdk.accel.AiquAccelBridge;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.MResource;

import java.util.List;

/**
 * 网络加速页：
 * <br>① 延时 PING（ms）+ 当前线路名
 * <br>② 选择线路 + 测速按钮
 * <br>③ 线路卡片横向滚动行（自动 / 直连 / 各节点）
 * <br>④ 悬浮标圆角卡片（标题 + 开关）
 * <br>⑤ 说明小字
 *
 * 每次 getInstance() 都创建新实例。
 */
public final class ViewNetworkAccel implements View.OnClickListener {

    private final Context context;
    public final LinearLayout containerView;
    private final LinearLayout content;
    /**
     * Main-looper handler that posts the once-a-second tick.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Signature of the last rendered state. Clearing it makes the next render() rebuild, because
     * any computed signature contains at least the ping number and the line name.
     */
    private String lastSig = "";
    /**
     * True while a probe started from this page is running. It is combined with st.probing to show
     * busy labels, and it blocks repeated taps on the probe button.
     */
    private boolean probing = false;

    private static final int INK = 0xFF333333, INK2 = 0xFF666666, INK3 = 0xFF999999;
    private static final int MINT = 0xFF2ECCAA, MINT_D = 0xFF1FB394, MINT_L = 0xFFE6F8F3;
    private static final int CARD = 0xFFF5F6F7, GOOD = 0xFF2ECC71, FAIR = 0xFFF5A623, POOR = 0xFFF0524A;

    private ViewNetworkAccel(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        containerView = (LinearLayout) inflater.inflate(
                MResource.getIdByName(context, "layout", "view_network_accel"), null);
        // 深色标题栏（见 AppUtil.initTitleDark）
        AppUtil.initTitleDark(context, containerView, "网络加速", this);
        content = containerView.findViewById(
                MResource.getIdByName(context, "id", "accel_content"));

        // 可见时每秒刷新；离开停止（onDetach 停 tick）
        containerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            // Clearing lastSig on attach forces the first tick to rebuild even if the state
            // matches the last detach. The tick then re-posts itself every second until detach
            // removes it.
            @Override public void onViewAttachedToWindow(View v) { lastSig = ""; ui.post(tick); }
            @Override public void onViewDetachedFromWindow(View v) { ui.removeCallbacks(tick); }
        });
    }

    /** 工厂入口，每次返回新实例 */
    public static ViewNetworkAccel getInstance(Context context) {
        return new ViewNetworkAccel(context);
    }

    // =================================================================
    // 渲染
    // =================================================================

    private void render() {
        GAStatus st;
        List<GANode> nodes;
        // Any failure while reading status or nodes ends this render early and leaves the previous
        // views on screen.
        try { st = GAccel.getStatus(); nodes = GAccel.getNodes(); }
        catch (Throwable t) { return; }

        GANode cur = null;
        // The loop has no break, so if several nodes are flagged current, the last one wins.
        for (GANode n : nodes) if (n.current) { cur = n; }

        int ping; String lineName;
        // The ping and label are chosen in this order: forced direct, then auto mode preferring
        // direct with a measured direct RTT, then the current node, then -1 with "connecting". For
        // a node, pathRtt is used first, then tunnelRtt, then the node's rtt; for example, pathRtt
        // 0 and tunnelRtt 85 give 85.
        if (GAccel.isDirect()) { ping = st.directRtt; lineName = "直连"; }
        else if (st.directPreferred && st.directRtt > 0) { ping = st.directRtt; lineName = "自动 · 直连"; }
        else if (cur != null) { ping = cur.pathRtt > 0 ? cur.pathRtt : (st.tunnelRtt > 0 ? st.tunnelRtt : cur.rtt);
            lineName = (GAccel.isAutoSelect() ? "自动 · " : "") + cur.name; }
        else { ping = -1; lineName = "连接中"; }
        boolean busy = probing || st.probing;

        // 状态签名未变则跳过重建
        String sig = ping + lineName + busy + GAccel.getSelectedNodeId()
                + AiquAccelBridge.isBadgeEnabled(context) + st.referenceServer;
        for (GANode n : nodes) sig += n.id + n.pathRtt + n.rtt + n.available;
        if (sig.equals(lastSig)) return;
        lastSig = sig;

        content.removeAllViews();

        // ① PING + 线路名（数字底对齐，单位/标签跟随）
        LinearLayout stats = row();
        stats.setGravity(Gravity.BOTTOM);
        // Any ping of zero or less shows "--" in the lighter ink. This covers both the -1
        // placeholder and an unmeasured RTT.
        TextView val = text(30, ping > 0 ? INK : INK3, true);
        val.setText(ping > 0 ? String.valueOf(ping) : "--");
        stats.addView(val);
        TextView unit = text(14, INK2, true);
        unit.setText("ms");
        unit.setPadding(dp(2), 0, dp(10), dp(4));
        stats.addView(unit);
        TextView cap = text(13, INK2, false);
        cap.setText(lineName);
        cap.setPadding(0, 0, 0, dp(5));
        stats.addView(cap);
        content.addView(stats, margins(dp(4), dp(8)));

        // ② 选择线路 + 测速
        LinearLayout head = row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView h1 = text(15, INK, true);
        h1.setText("选择线路");
        head.addView(h1, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView probe = text(13, MINT_D, false);
        probe.setText(busy ? "测速中…" : "测速");
        probe.setGravity(Gravity.CENTER);
        probe.setPadding(dp(12), 0, dp(12), 0);
        probe.setBackground(round(MINT_L, dp(14)));
        probe.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Setting probing and rendering before the asynchronous probe shows the busy label
                // right away. The callback clears the flag and renders the results.
                if (probing) return;
                probing = true; render();
                GAccel.probeNodes(new GAccel.ProbeCallback() {
                    @Override public void onResult(List<GANode> r) { probing = false; render(); }
                });
            }
        });
        head.addView(probe, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(28)));
        content.addView(head, margins(dp(4), dp(18)));

        // ③ 线路卡片横向滚动
        HorizontalScrollView hscroll = new HorizontalScrollView(context);
        hscroll.setHorizontalScrollBarEnabled(false);
        hscroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout lines = row();
        // The auto card carries a null node id, so tapping it passes null to GAccel.selectNode. It
        // is always shown as available and displays the page-level ping.
        lines.addView(lineCard("自动", null, GAccel.isAutoSelect(), true, ping, busy, "自动选择"));
        for (GANode n : nodes) {
            // The direct entry counts as available whatever its flag says, and it keeps its RTT
            // visible instead of the probing label.
            boolean isDirect = GAccel.DIRECT.equals(n.id);
            lines.addView(lineCard(isDirect ? "直连" : shortName(n.name), n.id, n.selected,
                    isDirect || n.available, n.pathRtt, busy && !isDirect, n.name));
        }
        hscroll.addView(lines);
        content.addView(hscroll, margins(0, dp(10)));

        // ④ 悬浮标卡片：标题 + 开关
        LinearLayout badge = row();
        badge.setGravity(Gravity.CENTER_VERTICAL);
        badge.setPadding(dp(14), dp(12), dp(14), dp(12));
        badge.setBackground(round(CARD, dp(14)));
        TextView bt = text(14, INK, true);
        bt.setText("悬浮标");
        badge.addView(bt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final ImageView sw = new ImageView(context);
        sw.setScaleType(ImageView.ScaleType.FIT_XY);
        // The badge state is also part of the signature, so a change made elsewhere is redrawn on
        // the next tick.
        applyBadgeSwitch(sw, AiquAccelBridge.isBadgeEnabled(context));
        sw.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The new value is the inverse of what AiquAccelBridge currently reports, not of
                // the drawable shown, so the switch cannot drift out of step with the stored
                // setting.
                boolean next = !AiquAccelBridge.isBadgeEnabled(context);
                AiquAccelBridge.setBadgeEnabled(context, next);
                applyBadgeSwitch(sw, next);
                Toast.makeText(context, next ? "已开启悬浮标" : "已关闭悬浮标",
                        Toast.LENGTH_SHORT).show();
            }
        });
        badge.addView(sw, new LinearLayout.LayoutParams(dp(32), dp(20)));
        content.addView(badge, margins(0, dp(16)));

        // ⑤ 说明
        TextView tip = text(12, INK3, false);
        tip.setText("为海外网络优化到游戏服务器的连接，降低延迟，减少卡顿。");
        tip.setLineSpacing(dp(3), 1f);
        content.addView(tip, margins(dp(4), dp(12)));
    }

    /**
     * 线路卡片：上行线路名 / 下行延时。
     * 选中加薄荷边框；可用时点击切换。
     */
    private View lineCard(String name, final String nodeId, boolean selected,
                          boolean avail, int rtt, boolean busy, final String full) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setMinimumWidth(dp(84));
        card.setPadding(dp(12), dp(9), dp(12), dp(9));
        GradientDrawable bg = round(selected ? MINT_L : CARD, dp(12));
        if (selected) bg.setStroke(dp(1.5f), MINT);
        card.setBackground(bg);
        // An unavailable card is dimmed here and gets no click listener further down.
        if (!avail) card.setAlpha(0.45f);

        TextView nm = text(13, INK, true);
        nm.setText(name); nm.setSingleLine(true);
        card.addView(nm);

        TextView rv = text(12, INK3, true);
        // Label priority is: unavailable, then probing, then a coloured RTT when positive,
        // otherwise a dash.
        if (!avail) rv.setText("不可用");
        else if (busy) rv.setText("测速中");
        else if (rtt > 0) { rv.setText(rtt + " ms");
            // Up to 100 ms is green, up to 200 ms amber, slower red.
            rv.setTextColor(rtt <= 100 ? GOOD : rtt <= 200 ? FAIR : POOR); }
        else rv.setText("—");
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.topMargin = dp(3);
        card.addView(rv, rlp);

        if (avail) {
            card.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    GAccel.selectNode(nodeId);
                    // Clearing lastSig forces an immediate rebuild, whether or not the signature
                    // has changed yet.
                    lastSig = ""; render();
                    Toast.makeText(context, "已切换到 " + full + "，下次进入游戏继续使用",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = dp(8);
        card.setLayoutParams(lp);
        return card;
    }

    /** 去掉节点名里的 "节点" 和 "区" 作为卡片短名 */
    private static String shortName(String n) {
        // A null name produces an empty label instead of throwing.
        if (n == null) return "";
        return n.replace("节点", "").replace("区", "");
    }

    // —— 工厂 ——

    private TextView text(int sp, int color, boolean bold) {
        TextView t = new TextView(context);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        // Removing font padding keeps the large number, the unit and the caption bottom-aligned in
        // the stats row.
        t.setIncludeFontPadding(false);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return t;
    }

    private LinearLayout row() {
        LinearLayout r = new LinearLayout(context);
        r.setOrientation(LinearLayout.HORIZONTAL);
        return r;
    }

    /**
     * Children get full width; only the left and top margins vary.
     */
    private LinearLayout.LayoutParams margins(int l, int t) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = l; lp.topMargin = t;
        return lp;
    }

    private static GradientDrawable round(int color, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color); g.setCornerRadius(radius);
        return g;
    }

    /** 悬浮标开关按开/关位图渲染 */
    private void applyBadgeSwitch(ImageView iv, boolean on) {
        iv.setImageResource(MResource.getIdByName(context, "drawable",
                on ? "wancms_setting_switch_open" : "wancms_setting_switch_close"));
    }

    /**
     * Rounds to the nearest pixel. For example, 1.5 dp is 3 px at density 2.0 and 2 px at density
     * 1.5, since 2.25 rounds down.
     */
    private int dp(float v) {
        return Math.round(v * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Most ticks rebuild nothing, because render() returns early when the signature is unchanged.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() { render(); ui.postDelayed(this, 1000); }
    };

    @Override
    public void onClick(View v) {
        // Removing the container detaches it, which triggers the listener that stops the tick.
        if (v.getId() == MResource.getIdByName(context, "id", "back")) {
            ViewHome.instance.removeView(containerView);
        }
    }
}
