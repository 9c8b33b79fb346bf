package com.selroza.gaccel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.File;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GAccel Android SDK — network accelerator facade.
 *
 * <p><ul>
 *     <li>Callbacks fire on the Android <b>main thread</b>.</li>
 *     <li>The feature stays off when the {@code gaccel.*} meta-data is missing, when the
 *         server says {@code enabled:false}, or when the user turns it off.</li>
 * </ul>
 *
 * <p>Required manifest meta-data:
 * <pre>{@code
 * <meta-data android:name="gaccel.app_key"    android:value="..." />
 * <meta-data android:name="gaccel.app_secret" android:value="..." />
 * <meta-data android:name="gaccel.bootstrap_urls" android:value="..." />
 * }</pre>
 */
public final class GAccel {
    /** Node id meaning "this device goes direct, accelerator off". */
    public static final String DIRECT = "direct";

    private static final String PREFS = "gaccel";
    private static final String DEFAULT_BOOTSTRAP = "https://bootstrap.example";
    private static final String[] BUILTIN_PROTECT_LIBS = {
            "libNetHTProtect.so", "libtersafe.so", "libtprt.so", "libanogs.so", "libsgmain.so",
            "libjiagu.so", "libjiagu_64.so", "libDexHelper.so", "libsecexe.so", "libexec.so",
            "libexecmain.so", "libshella", "libshellx", "libmobisec.so", "libnesec.so",
            "libijmDataEncryption.so",
    };

    private static Context app;
    private static SharedPreferences prefs;

    private static String appKey, appSecret, channel;
    private static volatile String gameName = "", optChannel = "";
    private static String[] bootstrapUrls;
    private static volatile String uid = "";

    private static Handler handler;
    private static final Handler main = new Handler(Looper.getMainLooper());

    private static volatile boolean started, hooksInstalled;
    private static volatile JSONObject config;
    private static volatile String sessionIdHex = "";
    private static volatile String hookSkip = "";
    private static volatile JSONArray nodeMeta = new JSONArray();
    private static volatile Listener listener;
    private static String lastSig;
    /** Resolved bootstrap host, used as the latency target when no game path is known. */
    private static String referenceIp;
    private static volatile boolean mainIsReference;
    /** Highest byte count seen per ip:port TCP target. */
    private static final Map<String, Long> peakBytes = new HashMap<>();
    private static Set<String> foundLibs = new HashSet<>(), appLibs = new HashSet<>();
    private static long lastReport;

    private GAccel() {}

    // ===================================================================================
    // Lifecycle
    // ===================================================================================

    /** Safe to call always: no-ops unless the meta-data is present. */
    public static void init(Context context) {
        init(context, new Options());
    }

    /**
     * Full initialization. Call after the host's user system / channel sdk is ready so that
     * {@code uid} / {@code channel} are known at bootstrap.
     * Calling it again later with a new game name or channel re-bootstraps.
     */
    public static synchronized void init(Context context, Options opt) {
        if (context == null) return;
        if (opt == null) opt = new Options();
        // The application context is kept so that an Activity passed in is not retained.
        if (app == null) app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (prefs == null) prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A running session is refreshed when the game name or channel changes.
        boolean identityChanged = started &&
                ((!opt.gameName.isEmpty() && !opt.gameName.equals(gameName))
                        || (!opt.channel.isEmpty() && !opt.channel.equals(channel)));
        if (!opt.gameName.isEmpty()) gameName = opt.gameName;
        // Before start, the channel is only stored in optChannel; start() copies it over the
        // manifest value.
        if (!opt.channel.isEmpty()) { optChannel = opt.channel; if (started) channel = opt.channel; }
        if (!opt.userId.isEmpty()) uid = opt.userId;

        if (opt.enabled != null) {
            setEnabled(opt.enabled);
        } else {
            start();
        }
        // A refresh is only queued once the control thread exists; before that, start() bootstraps
        // with the new identity anyway.
        if (identityChanged && handler != null) handler.post(refresh);
    }

    private static synchronized void start() {
        // Idempotent: returns at once once started, or before init has set a context.
        if (started || app == null) return;
        Bundle meta = readMeta();
        if (meta == null) return;
        appKey = meta.getString("gaccel.app_key", "");
        appSecret = meta.getString("gaccel.app_secret", "");
        // get() instead of getString() because a numeric manifest value is stored as a number, and
        // getString would then return the default.
        channel = String.valueOf(meta.get("gaccel.channel") == null ? "" : meta.get("gaccel.channel"));
        // A channel from Options or setUserInfo overrides the manifest value.
        if (!optChannel.isEmpty()) channel = optChannel;
        String urls = meta.getString("gaccel.bootstrap_urls", "").trim();
        if (urls.isEmpty()) urls = DEFAULT_BOOTSTRAP;
        GALog.debug = meta.getBoolean("gaccel.debug", false);

        if (appKey.isEmpty() || appSecret.isEmpty()) {
            GALog.i("missing gaccel meta-data, accelerator disabled");
            return;
        }
        // Splits on commas, semicolons and whitespace, e.g. "a, b;c" gives a, b, c.
        bootstrapUrls = urls.split("[,;\\s]+");
        if (gameName.isEmpty()) gameName = String.valueOf(meta.get("gaccel.game_name") == null ? "" : meta.get("gaccel.game_name")).trim();
        // A user-disabled switch stops start here; setEnabled(true) calls start again later.
        if (!prefs.getBoolean("user_enabled", true)) {
            GALog.i("disabled by user");
            return;
        }
        // If the native library fails to load or start, started stays false and a later init or
        // setEnabled(true) tries again.
        if (!NativeBridge.load() || !NativeBridge.nativeStart(GALog.debug)) return;
        started = true;
        // DIRECT is not a real node id, so native code is given an empty pin instead.
        NativeBridge.nativePinNode(isDirect() ? "" : prefs.getString("pinned_node", ""));
        lastNet = netType();
        // Path tables are stored per network type, under keys such as paths_wifi and paths_cell.
        NativeBridge.nativeLoadPaths(prefs.getString("paths_" + lastNet, ""));

        HandlerThread ht = new HandlerThread("gaccel-ctl");
        ht.start();
        handler = new Handler(ht.getLooper());
        handler.post(new Runnable() { @Override public void run() {
            scanProtectLibs();
            JSONObject cached = loadCache();                // stats + hooks 不能等网络
            if (cached != null) apply(cached, true);
            bootstrap();
            registerNetworkCallback();
            handler.postDelayed(statsTick, 15_000);
            // Seed the latency target shortly after start instead of waiting for the first stats tick.
            handler.postDelayed(new Runnable() { @Override public void run() {
                try { updateMainServer(new JSONObject(NativeBridge.nativeStats(false))); }
                catch (Throwable ignore) {}
            }}, 3000);
        }});
    }

    /** Identity hints from the host's user system. Takes effect on the next bootstrap refresh. */
    public static void setUserInfo(String userId, String ch) {
        uid = userId == null ? "" : userId;
        if (ch != null && !ch.isEmpty()) { channel = ch; optChannel = ch; }
    }

    /** Hard switch owned by the host (e.g. a settings toggle). */
    public static void setEnabled(boolean enabled) {
        if (prefs == null && app != null) prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) prefs.edit().putBoolean("user_enabled", enabled).commit();
        if (started) {
            // Turning off takes effect immediately.
            if (!enabled) NativeBridge.nativeSetRules(0, false, "");
            else if (config != null && config.optBoolean("enabled", false)) applyRules(config);
        } else if (enabled && app != null) {
            start();                                      // no-op when meta-data is missing
        }
        notifyListener(true);
    }

    public static boolean isEnabled() {
        // With no prefs yet, the switch reads as on, matching the stored default.
        return prefs == null || prefs.getBoolean("user_enabled", true);
    }

    // ===================================================================================
    // Status / query
    // ===================================================================================

    public static boolean isReady() {
        try {
            return started && new JSONObject(NativeBridge.nativeStats(false)).optBoolean("ready");
        } catch (Throwable t) { return false; }
    }

    /** For host diagnostics pages. */
    public static String getStatusJson() {
        if (!started) return "{\"started\":false}";
        try {
            JSONObject o = new JSONObject(NativeBridge.nativeStats(false));
            o.put("started", true);
            o.put("hooks", hooksInstalled);
            o.remove("targets");                          // full per-IP list is for report() only
            return o.toString();
        } catch (Throwable t) { return "{\"started\":true}"; }
    }

    /** Node list merged from server meta + live stats. "直连" (id {@link #DIRECT}) is
     *  prepended. Empty before the first bootstrap. */
    public static List<GANode> getNodes() {
        JSONArray meta = nodeMeta;
        JSONObject st = stats();
        JSONArray live = st == null ? null : st.optJSONArray("nodes");
        String pinned = getSelectedNodeId();
        boolean direct = DIRECT.equals(pinned);
        List<GANode> out = new ArrayList<>();

        // 直连 shows the main path's direct latency, falling back to main_direct.
        if (meta.length() > 0) {
            GANode d = new GANode();
            d.id = DIRECT; d.name = "直连"; d.region = ""; d.host = ""; d.available = true; d.loss = 0;
            JSONObject mp = mainPath(st);
            // The main path's direct RTT is used when positive, else main_direct, else -1.
            int dr = mp != null && mp.optInt("direct", -1) > 0
                    ? mp.optInt("direct", -1)
                    : (st == null ? -1 : st.optInt("main_direct", -1));
            d.pathRtt = dr; d.rtt = dr;
            d.selected = direct; d.current = direct && started;
            out.add(d);
        }
        for (int i = 0; i < meta.length(); i++) {
            JSONObject m = meta.optJSONObject(i);
            if (m == null) continue;
            GANode n = new GANode();
            n.id = m.optString("node_id");
            n.name = m.optString("name", "");
            if (n.name.isEmpty()) n.name = n.id;
            n.region = m.optString("region", "");
            n.host = m.optString("host", "");
            n.udpPort = m.optInt("udp_port");
            n.tcpPort = m.optInt("tcp_port");
            n.selected = n.id.equals(pinned);
            if (live != null) {
                for (int k = 0; k < live.length(); k++) {
                    JSONObject l = live.optJSONObject(k);
                    if (l != null && n.id.equals(l.optString("id"))) {
                        n.rtt = l.optInt("rtt", -1);
                        n.loss = l.optInt("loss", 100);
                        // Latency over the full game path through this node.
                        n.pathRtt = l.optInt("full", -1);
                        n.score = l.optInt("score", -1);
                        n.available = l.optBoolean("usable");
                        // While 直连 is pinned, no tunnel node is reported as current.
                        n.current = !direct && l.optBoolean("current");
                        break;
                    }
                }
            }
            out.add(n);
        }
        return out;
    }

    public static GANode getCurrentNode() {
        for (GANode n : getNodes()) if (n.current) return n;
        return null;
    }

    /** Pin an id from {@link #getNodes()}, {@link #DIRECT}, or pass null to return to auto. */
    public static void selectNode(String nodeId) {
        // Null or blank input is stored as "", which reads back as auto.
        String id = nodeId == null ? "" : nodeId.trim();
        if (prefs == null && app != null) prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) prefs.edit().putString("pinned_node", id).apply();
        if (started) {
            NativeBridge.nativePinNode(DIRECT.equals(id) ? "" : id);
            JSONObject c = config;
            // A pin other than 直连 re-applies the rules only if both the server and the user have
            // the accelerator enabled.
            if (DIRECT.equals(id)) NativeBridge.nativeSetRules(0, false, "");
            else if (c != null && c.optBoolean("enabled", false) && isEnabled()) applyRules(c);
        }
        notifyListener(true);
    }

    /** The engine's live stats; null while not started or when they can't be read. */
    private static JSONObject stats() {
        if (!started) return null;
        try { return new JSONObject(NativeBridge.nativeStats(false)); }
        catch (Throwable t) { return null; }
    }

    /** The path with the most peak bytes, ties broken by the lower idle time. */
    private static synchronized JSONObject mainPath(JSONObject st) {
        JSONArray ps = st == null ? null : st.optJSONArray("paths");
        if (ps == null) return null;
        JSONArray ts = st.optJSONArray("targets");
        if (ts != null) {
            for (int i = 0; i < ts.length(); i++) {
                JSONObject t = ts.optJSONObject(i);
                if (t == null || !"tcp".equals(t.optString("proto"))) continue;
                String k = t.optString("ip") + ":" + t.optInt("port");
                long b = t.optLong("up") + t.optLong("down");
                Long old = peakBytes.get(k);
                // Keep the highest byte count seen per target.
                if (old == null || b > old) peakBytes.put(k, b);
            }
        }
        JSONObject best = null;
        long bestBytes = -1;
        for (int i = 0; i < ps.length(); i++) {
            JSONObject p = ps.optJSONObject(i);
            if (p == null) continue;
            Long v = peakBytes.get(p.optString("ip") + ":" + p.optInt("port"));
            long bytes = v == null ? 0 : v;
            // A path with no recorded target counts as 0 bytes. On equal bytes the lower idle_ms
            // wins; for example 500 bytes at 200 ms idle beats 500 bytes at 900 ms.
            if (best == null || bytes > bestBytes
                    || (bytes == bestBytes && p.optLong("idle_ms") < best.optLong("idle_ms"))) {
                best = p; bestBytes = bytes;
            }
        }
        return best;
    }

    /** The user's explicit choice (node id, {@link #DIRECT}) — null means auto. */
    public static String getSelectedNodeId() {
        String id = prefs == null ? "" : prefs.getString("pinned_node", "");
        return id.isEmpty() ? null : id;
    }

    public static boolean isAutoSelect() {
        return getSelectedNodeId() == null;
    }

    public static boolean isDirect() {
        return DIRECT.equals(getSelectedNodeId());
    }

    /** Trigger latency probing now; callback receives the merged list on the main thread. */
    public static void probeNodes(final ProbeCallback cb) {
        if (!started) {
            // When not started, the callback still arrives on the main thread, with an empty list.
            if (cb != null) main.post(new Runnable() { @Override public void run() { cb.onResult(Collections.emptyList()); } });
            return;
        }
        NativeBridge.nativeProbe();
        // Give the probes time to finish before reporting.
        main.postDelayed(new Runnable() { @Override public void run() {
            // Runs a fixed 2.3 s after probing starts, so results from slower probes may not be
            // included yet.
            if (cb != null) cb.onResult(getNodes());
            notifyListener(true);
        }}, 2300);
    }

    // ===================================================================================
    // Float badge. Host may also drive its own UI via setListener.
    // ===================================================================================

    public static void showFloatBadge(final Activity activity) {
        if (Looper.myLooper() == Looper.getMainLooper()) GAFloatBadge.show(activity);
        else main.post(new Runnable() { @Override public void run() { GAFloatBadge.show(activity); } });
    }

    public static void hideFloatBadge() {
        if (Looper.myLooper() == Looper.getMainLooper()) GAFloatBadge.hide();
        else main.post(new Runnable() { @Override public void run() { GAFloatBadge.hide(); } });
    }

    // ===================================================================================
    // Listener — fired on the main thread on every status change.
    // ===================================================================================

    public interface Listener { void onStatusChanged(GAStatus status); }

    public static synchronized void setListener(Listener l) {
        listener = l;
        lastSig = null;
        main.removeCallbacks(watch);
        // Removing before posting keeps repeated setListener calls from stacking several watch
        // loops. lastSig is cleared so the new listener always gets a first status.
        if (l != null) main.post(watch);
    }

    private static final Runnable watch = new Runnable() {
        @Override public void run() {
            // The watch loop ends itself once the listener is cleared.
            if (listener == null) return;
            notifyListener(false);             // change-detect
            main.postDelayed(this, 1_000);
        }
    };

    private static void notifyListener(boolean force) {
        // Race guard: a queued callback must never revive a listener cleared meanwhile.
        main.post(new Runnable() { @Override public void run() {
            Listener l = listener;
            if (l == null) return;
            GAStatus s = getStatus();
            // The signature leaves out latencies and counters, so RTT changes alone do not wake
            // the once-a-second watcher.
            String sig = s.started + "|" + s.userEnabled + "|" + s.serverEnabled + "|" + s.ready
                    + "|" + s.currentNodeId + "|" + s.selectedNodeId + "|" + s.probing + "|" + s.hooksInstalled;
            if (!force && sig.equals(lastSig)) return;
            lastSig = sig;
            try { l.onStatusChanged(s); } catch (Throwable t) { GALog.w("listener: " + t); }
        }});
    }

    public static GAStatus getStatus() {
        GAStatus s = new GAStatus();
        s.started = started;
        s.userEnabled = isEnabled();
        JSONObject c = config;
        s.serverEnabled = c != null && c.optBoolean("enabled", false);
        s.serverReason = c == null ? "no_config" : c.optString("reason", "");
        s.mode = c == null ? "" : c.optString("mode", "");
        s.hooksInstalled = hooksInstalled;
        s.hookSkipReason = hookSkip;
        s.selectedNodeId = getSelectedNodeId();

        JSONObject st = stats();
        if (st != null) {
            s.ready = st.optBoolean("ready");
            s.probing = st.optBoolean("probing");
            String cur = st.optString("node", "");
            // While 直连 is pinned, the reported current node is DIRECT whatever native code says.
            s.currentNodeId = isDirect() ? DIRECT : (cur.isEmpty() ? null : cur);
            s.tunnelRtt = st.optInt("udp_rtt", -1);
            JSONObject mp = mainPath(st);
            // True when the latency target is the reference server rather than the game's own path.
            s.referenceServer = mainIsReference;
            s.directRtt = st.optInt("main_direct", -1);
            if (mp != null) {
                if (mp.optInt("direct", -1) > 0) s.directRtt = mp.optInt("direct", -1);
                s.directPreferred = isAutoSelect() && mp.optBoolean("prefer_direct");
            }
            // directPreferred is only reported in auto mode; an explicit pin always leaves it
            // false.
            if (isAutoSelect() && st.optBoolean("auto_direct")) s.directPreferred = true;
            s.tcpTotal = st.optLong("tcp_total");
            s.tcpFail = st.optLong("tcp_fail");
            s.tcpActive = st.optLong("tcp_active");
            s.udpFlows = st.optLong("udp_flows");
        }
        return s;
    }

    // ===================================================================================
    // Internals
    // ===================================================================================

    private static String lastNet = "";

    private static final Runnable netChangedRunnable = new Runnable() {
        @Override public void run() {
            // The order matters: the old network's paths are saved under the old lastNet before it
            // is replaced, then the new network's saved paths are loaded.
            savePaths();
            NativeBridge.nativeNetworkChanged();
            lastNet = netType();
            NativeBridge.nativeLoadPaths(prefs.getString("paths_" + lastNet, ""));
        }
    };

    // Every 15 s: renew the session if needed, persist paths, update the latency target, report.
    private static final Runnable statsTick = new Runnable() {
        @Override public void run() {
            try {
                JSONObject st = new JSONObject(NativeBridge.nativeStats(false));
                // A full bootstrap obtains the new session and also reschedules the regular
                // refresh.
                if (st.optBoolean("need_session")) bootstrap();         // 静默换票（会话快到期）
                savePaths();
                updateMainServer(st);
                // Remember the node the daemon reports as steady and advise it.
                String steadyId = st.optString("steady_id", "");
                if (prefs != null && !steadyId.isEmpty()
                        && !steadyId.equals(prefs.getString("steady_node", ""))) {
                    prefs.edit().putString("steady_node", steadyId).apply();
                    NativeBridge.nativeAdviseNode(steadyId);
                }
                GALog.i("status " + st.toString());
                JSONObject c = config;
                // The report interval has a floor of 30 s and defaults to 120 s. It is only
                // checked on 15 s ticks, so 100 s effectively becomes 105 s.
                long every = (c != null ? Math.max(30, c.optLong("report_interval_sec", 120)) : 120) * 1000L;
                // lastReport starts at 0, so the first tick with an enabled config reports
                // immediately.
                if (c != null && c.optBoolean("enabled") && System.currentTimeMillis() - lastReport >= every) {
                    lastReport = System.currentTimeMillis();
                    report();
                }
            } catch (Throwable t) { GALog.w("stats: " + t); }
            // Rescheduled outside the try, so an exception in one tick does not stop the loop.
            handler.postDelayed(this, 15_000);
        }
    };

    private static void bootstrap() {
        JSONObject req = new JSONObject();
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            req.put("app_key", appKey);
            req.put("package", app.getPackageName());
            req.put("version_code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode);
            req.put("version_name", pi.versionName);
            req.put("channel", channel);
            req.put("uid", uid);
            req.put("game_name", gameName);
            req.put("device", deviceHash());
            req.put("sdk_version", "0.2.0");
            req.put("os", Build.VERSION.SDK_INT);
            req.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
            req.put("net", netType());
            req.put("country", countryInfo());
            req.put("protect_libs", new JSONArray(foundLibs));
        } catch (Throwable t) { GALog.w("build request: " + t); }

        // URLs are tried in order; the first one returning code 0 wins and the rest are skipped.
        for (String base : bootstrapUrls) {
            try {
                String resp = Http.postSigned(join(base, "/api/net-accel/bootstrap"), appKey, appSecret, req.toString());
                JSONObject o = new JSONObject(resp);
                if (o.optInt("code", -1) != 0) throw new IllegalStateException(o.optString("message"));
                JSONObject data = o.getJSONObject("data");
                data.put("_fetched_at", System.currentTimeMillis());
                data.put("_base", base);
                // The cache is written before apply, including _fetched_at and the serving _base,
                // which report() later reuses.
                prefs.edit().putString("cache", data.toString()).apply();
                apply(data, false);
                scheduleRefresh(data);
                return;
            } catch (Throwable t) {
                GALog.w("bootstrap " + base + " failed: " + t.getMessage());
            }
        }
        // All bootstraps failed: keep running on the cache we already applied, retry later.
        handler.postDelayed(new Runnable() { @Override public void run() { bootstrap(); } }, 60_000);
    }

    private static void scheduleRefresh(JSONObject data) {
        long ttl = Math.max(60, data.optLong("ttl_sec", 600)) * 1000L;
        JSONObject s = data.optJSONObject("session");
        if (s != null) {
            // Renewal is planned 30 minutes before the session expires, then clamped to at least
            // 60 s. For example, ttl_sec 600 with expiry 40 min away gives min(600 000, 600 000) =
            // 600 000 ms. With expiry 20 min away the difference is negative, so the refresh runs
            // after 60 000 ms.
            long untilExpiry = s.optLong("expires_at") * 1000L - System.currentTimeMillis() - 30 * 60_000L;
            ttl = Math.max(60_000L, Math.min(ttl, untilExpiry));   // renew 30 min before expiry
        }
        handler.removeCallbacks(refresh);
        handler.postDelayed(refresh, ttl);
    }

    private static final Runnable refresh = new Runnable() { @Override public void run() { bootstrap(); } };

    private static JSONObject loadCache() {
        try {
            String s = prefs.getString("cache", null);
            return s == null ? null : new JSONObject(s);
        } catch (Throwable t) { return null; }
    }

    /** Apply a successful bootstrap response (fresh or cached). */
    private static void apply(JSONObject data, boolean fromCache) {
        // The config is stored even when disabled, so getStatus can expose the server's reason.
        config = data;
        boolean enabled = data.optBoolean("enabled", false);
        if (!enabled) {
            // A disabled config clears the rules and returns before the session, nodes and hooks
            // are touched.
            NativeBridge.nativeSetRules(0, false, "");
            GALog.i("accelerator disabled by server" + (fromCache ? " (cache)" : ""));
            return;
        }
        applyRules(data);

        JSONObject s = data.optJSONObject("session");
        if (s != null) {
            long validMs = s.optLong("expires_at") * 1000L - System.currentTimeMillis();
            // A session with 60 s or less left is not handed to native code, which keeps whatever
            // session it already had.
            if (validMs > 60_000) {
                try {
                    sessionIdHex = s.getString("session_id");
                    // longValue keeps only the low 64 bits, so a hex id longer than 16 digits is
                    // truncated. An id with the top bit set, such as "ffffffffffffffff", becomes a
                    // negative long (-1).
                    long sid = new BigInteger(sessionIdHex, 16).longValue();
                    byte[] key = Base64.decode(s.getString("session_key"), Base64.NO_WRAP);
                    byte[] ticket = Base64.decode(s.getString("ticket"), Base64.NO_WRAP);
                    NativeBridge.nativeSetSession(sid, key, ticket, validMs);
                } catch (Throwable t) { GALog.w("bad session: " + t); }
            }
        }

        JSONArray nodes = data.optJSONArray("nodes");
        if (nodes != null) {
            StringBuilder sb = new StringBuilder();
            JSONArray meta = new JSONArray();
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject n = nodes.optJSONObject(i);
                if (n == null) continue;
                String ip = resolve(n.optString("host"));
                // Nodes whose host does not resolve are dropped from both nodeMeta and the native
                // list, so getNodes never shows them.
                if (ip == null) continue;
                meta.put(n);
                // One node per line as "id ip udpPort ip tcpPort", space separated. Spaces inside
                // the id become underscores so the fields stay aligned. A missing id falls back to
                // "n" plus the array index. The same resolved IPv4-first address serves both
                // ports.
                sb.append(n.optString("node_id", "n" + i).replace(' ', '_')).append(' ')
                        .append(ip).append(' ').append(n.optInt("udp_port")).append(' ')
                        .append(ip).append(' ').append(n.optInt("tcp_port")).append('\n');
            }
            nodeMeta = meta;
            NativeBridge.nativeSetNodes(sb.toString());
            String steady = prefs == null ? "" : prefs.getString("steady_node", "");
            // 优选节点推荐: the remembered steady node if we have one, else the server's pick.
            String preferred = data.optString("preferred_node", "");
            // A remembered steady node takes priority over the server's preferred_node.
            NativeBridge.nativeAdviseNode(steady != null && !steady.isEmpty() ? steady : preferred);
        }

        maybeInstallHooks(data);
    }

    private static void applyRules(JSONObject data) {
        // While the user switch is off, rules are never re-applied here.
        if (prefs != null && !prefs.getBoolean("user_enabled", true)) return;
        // An explicit 直连 pin means no tunnel at all — every new connection goes direct.
        if (isDirect()) { NativeBridge.nativeSetRules(0, false, ""); return; }
        String m = data.optString("mode", "off");
        // 1 = rules, 2 = learn, 0 = off
        int mode = "rules".equals(m) ? 1 : "learn".equals(m) ? 2 : 0;
        StringBuilder sb = new StringBuilder();
        // Always spare the bootstrap servers themselves.
        for (String base : bootstrapUrls) {
            try {
                Uri u = Uri.parse(base);
                String host = u.getHost();
                if (host == null || host.isEmpty()) continue;
                // With no explicit port, the default comes from the scheme: 443 for https, 80 for
                // anything else.
                int port = u.getPort() > 0 ? u.getPort() : ("https".equals(u.getScheme()) ? 443 : 80);
                if (host.matches("[0-9.]+") || host.contains(":")) sb.append("E tcp ").append(host).append(' ').append(port).append(" -\n");
                else sb.append("E tcp - ").append(port).append(' ').append(host).append('\n');
            } catch (Throwable ignore) {}
        }
        JSONObject rules = data.optJSONObject("rules");
        if (rules != null) {
            // Lines are emitted in a fixed order: bootstrap exclusions, then exclude, include and
            // global_exclude.
            appendRules(sb, "E", rules.optJSONArray("exclude"));
            appendRules(sb, "I", rules.optJSONArray("include"));
            appendRules(sb, "E", rules.optJSONArray("global_exclude"));
        }
        if (mode == 2 && data.optBoolean("learn_web", false)) {
            // In learn mode with learn_web set, this adds a catch-all TCP include that matches any
            // address, port and domain.
            sb.append("I tcp - - -\n");
        }
        NativeBridge.nativeSetRules(mode, data.optBoolean("allow_private", false), sb.toString());
    }

    private static void appendRules(StringBuilder sb, String act, JSONArray arr) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject r = arr.optJSONObject(i);
            if (r == null) continue;
            sb.append(act).append(' ')
                    .append(nz(r.optString("proto", "any"))).append(' ')
                    .append(nz(r.optString("cidr"))).append(' ')
                    .append(nz(r.optString("ports"))).append(' ')
                    .append(nz(r.optString("domain"))).append('\n');
        }
    }

    private static String nz(String s) {
        s = s == null ? "" : s.trim().replace(' ', '_');
        // An empty value, or the text "null" that optString gives for a JSON null, becomes "-", so
        // every rule line keeps exactly five fields.
        return s.isEmpty() || "null".equals(s) ? "-" : s;
    }

    private static void maybeInstallHooks(JSONObject data) {
        // Hooks are installed at most once per process; a later config with hook_enabled false
        // does not remove them.
        if (hooksInstalled) return;
        if (!data.optBoolean("hook_enabled", false)) { hookSkip = "hook_disabled"; return; }
        Set<String> protect = new HashSet<>();
        for (String s : BUILTIN_PROTECT_LIBS) protect.add(s);
        JSONArray extra = data.optJSONArray("protect_libs");
        if (extra != null) for (int i = 0; i < extra.length(); i++) protect.add(extra.optString(i));

        // When the server whitelists hooks, the protection-lib check is skipped entirely.
        if (!data.optBoolean("hook_whitelisted", false)) {
            for (String lib : appLibs) for (String p : protect) {
                // The match is by prefix once ".so" is dropped. "libjiagu.so" also matches
                // "libjiagu_64.so", and bare entries like "libshella" match any lib starting with
                // that text. Empty entries are skipped because an empty prefix would match every
                // lib.
                if (!p.isEmpty() && lib.startsWith(p.replace(".so", ""))) {
                    hookSkip = "protection:" + lib;
                    GALog.w("hooks skipped: protection lib " + lib);
                    return;
                }
            }
        }
        int n = NativeBridge.nativeInstallHooks();
        // Success means native code installed at least one hook; zero is recorded as
        // install_failed.
        hooksInstalled = n > 0;
        hookSkip = hooksInstalled ? "" : "install_failed";
        GALog.i("hooks installed=" + n);
    }

    /** Periodic stats report to the server. */
    private static void report() {
        JSONObject c = config;
        if (c == null) return;
        try {
            JSONObject body = new JSONObject();
            body.put("app_key", appKey);
            body.put("package", app.getPackageName());
            body.put("device", deviceHash());
            body.put("session_id", sessionIdHex);
            body.put("uid", uid);
            body.put("channel", channel);
            body.put("net", netType());
            body.put("hooks", hooksInstalled);
            body.put("stats", new JSONObject(NativeBridge.nativeStats(true)));
            // Reports go to the base that served the last bootstrap; the first configured URL is
            // used only when the config has no _base.
            String base = c.optString("_base", bootstrapUrls[0]);
            Http.postSigned(join(base, "/api/net-accel/report"), appKey, appSecret, body.toString());
        } catch (Throwable t) { GALog.i("report failed: " + t.getMessage()); }
    }

    private static void registerNetworkCallback() {
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest req = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            cm.registerNetworkCallback(req, new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) { netChanged(); }
                @Override public void onLost(Network network) { netChanged(); }
            });
        } catch (Throwable t) { GALog.w("network callback: " + t); }
    }

    /** Latency target = the game's main TCP path when one is known, else the bootstrap host
     *  on port 443 as a reference server. */
    private static void updateMainServer(JSONObject st) {
        JSONObject mp = mainPath(st);
        String ip; int port;
        if (mp != null) { ip = mp.optString("ip"); port = mp.optInt("port"); }
        else {
            // The reference address is resolved once and cached. If resolution fails, this tick is
            // skipped and the next one tries again.
            if (referenceIp == null) {
                try {
                    String host = Uri.parse(bootstrapUrls[0]).getHost();
                    referenceIp = InetAddress.getByName(host).getHostAddress();
                } catch (Throwable t) { return; }
            }
            ip = referenceIp; port = 443;
        }
        String key = ip + ":" + port;
        // Native code is only told when the ip:port target actually changes.
        if (key.equals(mainKey)) return;
        mainKey = key;
        mainIsReference = (mp == null);
        NativeBridge.nativeSetMainServer(ip, port);
        GALog.i("latency target " + key + (mainIsReference ? " (reference)" : " (game server)"));
    }

    private static String mainKey = "";

    /** Persists the native path table for the current network type. */
    private static void savePaths() {
        try {
            String d = NativeBridge.nativeDumpPaths();
            // Nothing is saved when the dump is empty or the network type is unknown (""), so good
            // tables are not overwritten.
            if (d != null && !d.isEmpty() && !lastNet.isEmpty()) {
                prefs.edit().putString("paths_" + lastNet, d).apply();
            }
        } catch (Throwable ignore) {}
    }

    private static void netChanged() {
        handler.removeCallbacks(netChangedRunnable);
        // Debounce: a burst of onAvailable/onLost events within 1.5 s collapses into one
        // network-change pass.
        handler.postDelayed(netChangedRunnable, 1500);
    }

    // ===================================================================================
    // Device / network helpers
    // ===================================================================================

    private static Bundle readMeta() {
        try {
            ApplicationInfo ai = app.getPackageManager().getApplicationInfo(
                    app.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData;
        } catch (Throwable t) { return null; }
    }

    private static void scanProtectLibs() {
        Set<String> libs = new HashSet<>();
        try {
            ApplicationInfo ai = app.getApplicationInfo();
            File dir = ai.nativeLibraryDir == null ? null : new File(ai.nativeLibraryDir);
            String[] names = dir == null ? null : dir.list();
            if (names != null) for (String n : names) libs.add(n);
            // Falls back to listing lib/ entries inside the APK when the extracted library
            // directory is empty or unreadable.
            if (libs.isEmpty() && ai.sourceDir != null) {
                ZipFile zf = new ZipFile(ai.sourceDir);
                Enumeration<? extends ZipEntry> en = zf.entries();
                while (en.hasMoreElements()) {
                    String n = en.nextElement().getName();
                    // Only the file name is kept, e.g. "lib/arm64-v8a/libx.so" becomes "libx.so".
                    if (n.startsWith("lib/") && n.endsWith(".so")) libs.add(n.substring(n.lastIndexOf('/') + 1));
                }
                zf.close();
            }
        } catch (Throwable t) { GALog.w("scan libs: " + t); }
        Set<String> found = new HashSet<>();
        for (String lib : libs) for (String p : BUILTIN_PROTECT_LIBS)
            if (lib.startsWith(p.replace(".so", ""))) found.add(lib);
        foundLibs = found;
        appLibs = libs;
        if (!found.isEmpty()) GALog.i("protection libs: " + found);
    }

    private static String resolve(String host) {
        try {
            // Prefer an IPv4 address; otherwise take whatever the resolver returns.
            for (InetAddress a : InetAddress.getAllByName(host))
                if (a instanceof Inet4Address) return a.getHostAddress();
            // Reached only when no IPv4 address exists; it returns the first address the resolver
            // gives.
            return InetAddress.getByName(host).getHostAddress();
        } catch (Throwable t) { GALog.w("resolve " + host + ": " + t.getMessage()); return null; }
    }

    private static String deviceHash() {
        try {
            String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The package name is mixed in so the id differs per app. 32 hex characters are the
            // first 16 bytes of the digest.
            return Http.hex(md.digest((app.getPackageName() + ":" + id).getBytes("UTF-8"))).substring(0, 32);
        } catch (Throwable t) { return ""; }
    }

    private static String netType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // "none" means there is no active network; "" means the lookup itself failed.
            if (ni == null) return "none";
            return ni.getType() == ConnectivityManager.TYPE_WIFI ? "wifi"
                    : ni.getType() == ConnectivityManager.TYPE_MOBILE ? "cell" : "other";
        } catch (Throwable t) { return ""; }
    }

    private static JSONObject countryInfo() {
        JSONObject o = new JSONObject();
        try {
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                o.put("net", tm.getNetworkCountryIso());
                o.put("sim", tm.getSimCountryIso());
            }
            o.put("locale", Locale.getDefault().getCountry());
            o.put("tz", TimeZone.getDefault().getID());
        } catch (Throwable ignore) {}
        return o;
    }

    private static String join(String base, String path) {
        return base.endsWith("/") ? base.substring(0, base.length() - 1) + path : base + path;
    }

    // ===================================================================================
    // Public types
    // ===================================================================================

    /** Host overrides. Empty values fall back to meta-data; a null {@code enabled} leaves the switch as is. */
    public static final class Options {
        String gameName = "", channel = "", userId = "";
        Boolean enabled;
        public Options gameName(String v) { gameName = v == null ? "" : v.trim(); return this; }
        public Options channel(String v) { channel = v == null ? "" : v.trim(); return this; }
        public Options userId(String v) { userId = v == null ? "" : v.trim(); return this; }
        /**
         * A null enabled means "leave the stored switch as is"; init then calls start instead of
         * setEnabled.
         */
        public Options enabled(boolean v) { enabled = v; return this; }
    }

    public interface ProbeCallback { void onResult(List<GANode> nodes); }
}
