/*
 * Test helper that launches the Python bootstrap server as a child process, optionally on a
 * patched copy of its config, and blocks until its port accepts connections. The process output
 * goes to a log file and its reports to a JSONL file, both in a fresh temp directory and both
 * readable line by line while the server runs. close destroys the process and waits for it, so
 * tests use try-with-resources. readyHost and await drive GAccel from a Robolectric activity by
 * idling the main looper until a condition holds.
 */
package com.selroza.gaccel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Runs stubs/server/bootstrap_server.py for a test or the example, on the port the host's meta-data names. */
public final class BootstrapServer implements AutoCloseable {

    public static final int PORT = 443;

    private final Process process;
    public final File reports, log;

    private BootstrapServer(JSONObject appOverrides) throws Exception {
        File dir = Files.createTempDirectory("gaccel-server").toFile();
        reports = new File(dir, "reports.jsonl");
        log = new File(dir, "server.log");
        String config = new File("stubs/server/config.json").getAbsolutePath();
        // Overrides patch only the "demo-key" app entry, replacing whole values key by key:
        // {"secret": "x"} changes the secret and keeps the rest of the shipped config. The patched
        // copy is written to the temp directory, so the shipped file is never rewritten.
        if (appOverrides != null) {
            JSONObject c = new JSONObject(new String(Files.readAllBytes(new File(config).toPath()), StandardCharsets.UTF_8));
            JSONObject app = c.getJSONObject("apps").getJSONObject("demo-key");
            for (Iterator<String> k = appOverrides.keys(); k.hasNext(); ) {
                String key = k.next();
                app.put(key, appOverrides.get(key));
            }
            File f = new File(dir, "config.json");
            Files.write(f.toPath(), c.toString().getBytes(StandardCharsets.UTF_8));
            config = f.getAbsolutePath();
        }
        // The paths are relative, so the JVM must run from the project root.
        process = new ProcessBuilder("python3", "stubs/server/bootstrap_server.py", "--port", String.valueOf(PORT),
                "--config", config, "--reports", reports.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(log).start();
        // Polls every 100 ms for up to 10 s, giving each attempt a 200 ms connect timeout. The
        // first successful connect returns from the constructor.
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(100)) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", PORT), 200);
                return;
            } catch (Exception e) {
                // Gives up early when the process has already exited, for example when python3
                // fails on a bad config, instead of waiting out the ten seconds. The process is
                // destroyed before throwing.
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    process.destroy();
                    throw new IllegalStateException("bootstrap server did not start", e);
                }
            }
        }
    }

    /** The server with the shipped config. */
    public static BootstrapServer start() throws Exception { return new BootstrapServer(null); }

    /** The server with these settings of the demo app replaced. */
    public static BootstrapServer start(JSONObject appOverrides) throws Exception { return new BootstrapServer(appOverrides); }

    public List<String> reportLines() { return lines(reports); }

    /** One line per request: "POST path app-key code=N". */
    public List<String> logLines() { return lines(log); }

    private static List<String> lines(File f) {
        try {
            // A file not yet written yields an empty list rather than an error, so polling before
            // the first request or report is fine.
            return f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : List.of();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @Override public void close() throws Exception {
        process.destroy();
        // Waiting for the exit frees the port before the next test starts a server on it.
        process.waitFor();
    }

    /** A host activity that has called GAccel.init and waited until it is ready. */
    public static Activity readyHost() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GAccel.init(activity, new GAccel.Options().gameName("demo").userId("u1"));
        if (!await(GAccel::isReady, 10_000)) throw new AssertionError("not ready: " + GAccel.getStatusJson());
        return activity;
    }

    /** Idles the main looper in real time until {@code done} holds; false after {@code ms}. */
    public static boolean await(BooleanSupplier done, long ms) throws InterruptedException {
        // Each roughly 50 ms round runs all queued main-looper work and then checks done, so the
        // condition sees the effects of posted callbacks. With ms 10000 there are at most about
        // 200 rounds.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }
}
