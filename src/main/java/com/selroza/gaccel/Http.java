/*
 * Signs a JSON body with HMAC-SHA256 over the timestamp, the nonce and the body. It sends the body
 * as a fixed-length POST carrying the signing headers and returns the response text decoded as
 * UTF-8. postSigned uses hex for both the nonce and the signature, and read drains the response
 * stream.
 */
package com.selroza.gaccel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Signed JSON POSTs to the bootstrap / report server. */
final class Http {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Http() {}

    /**
     * POSTs {@code body} and returns the answer's body. Headers: X-App-Key, X-Timestamp (Unix
     * seconds), X-Nonce (random hex) and X-Sign = hex HMAC-SHA256(appSecret,
     * timestamp + "\n" + nonce + "\n" + body). Throws on a failed connection or a non-2xx status.
     */
    static String postSigned(String url, String appKey, String appSecret, String body) throws Exception {
        byte[] payload = body.getBytes("UTF-8");
        // Unix seconds. This one string is both signed and sent as X-Timestamp, so the two always
        // agree.
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        // 16 random bytes give a 32-character hex nonce, and every call draws a new one.
        byte[] n = new byte[16];
        RANDOM.nextBytes(n);
        String nonce = hex(n);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(appSecret.getBytes("UTF-8"), "HmacSHA256"));
        // The signed text is the header values and the body joined by newlines. The body is the
        // same UTF-8 text that goes out as payload.
        String sign = hex(mac.doFinal((ts + "\n" + nonce + "\n" + body).getBytes("UTF-8")));

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(5000);
            c.setReadTimeout(8000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("X-App-Key", appKey);
            c.setRequestProperty("X-Timestamp", ts);
            c.setRequestProperty("X-Nonce", nonce);
            c.setRequestProperty("X-Sign", sign);
            // Declaring the length up front fits the already-encoded payload and lets the
            // connection stream it without buffering.
            c.setFixedLengthStreamingMode(payload.length);
            OutputStream out = c.getOutputStream();
            out.write(payload);
            out.close();
            int code = c.getResponseCode();
            // Any status outside 200–299 throws; for example, 401 becomes "HTTP 401". The finally
            // block still disconnects.
            if (code / 100 != 2) throw new IOException("HTTP " + code);
            return read(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Copies 4 KB chunks until read reports end of stream with -1.
        for (int r; (r = in.read(b)) > 0; ) buf.write(b, 0, r);
        in.close();
        return buf.toString("UTF-8");
    }

    /** Lowercase hex. */
    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Each byte yields two digits, high nibble first. The masks drop the sign, so the byte
        // 0xFF gives "ff".
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        return sb.toString();
    }
}
