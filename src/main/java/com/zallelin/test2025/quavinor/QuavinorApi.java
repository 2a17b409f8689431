package com.zallelin.test2025.quavinor;

import android.content.Context;
import android.content.SharedPreferences;

import com.zallelin.test2025.Myapp;
import com.zallelin.test2025.R;
import com.zallelin.test2025.Util.SharedPreferenceUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Quavinor cloud client: the session (token, email, device key) kept in preferences, and JSON
 * GET/POST to the server. The base address is the string resource quavinor_server; the system
 * property "quavinor.server" overrides it (tests and the start command point it at the stand-in).
 */
public final class QuavinorApi {

    private static final String TOKEN = "token", EMAIL = "email", DEVICE_KEY = "device_key",
            LOCAL_KEY = "local_device_key";

    private QuavinorApi() {}

    /** Reply of the server: the HTTP status and the body, error bodies included. */
    public static final class Response {
        public final int code;
        public final String body;

        public Response(int code, String body) { this.code = code; this.body = body; }
    }

    private static SharedPreferences prefs(Context c) { return SharedPreferenceUtils.get(c); }

    public static String email(Context c) { return prefs(c).getString(EMAIL, ""); }

    public static String token(Context c) { return prefs(c).getString(TOKEN, ""); }

    /** The session's device key, or else a key made once for this device and kept. */
    public static String deviceKey(Context c) {
        SharedPreferences p = prefs(c);
        String k = p.getString(DEVICE_KEY, "");
        if (!k.isEmpty()) return k;
        k = p.getString(LOCAL_KEY, "");
        if (k.isEmpty()) {
            k = "android-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            p.edit().putString(LOCAL_KEY, k).apply();
        }
        return k;
    }

    public static void saveSession(Context c, String token, String email, String deviceKey) {
        prefs(c).edit().putString(TOKEN, token).putString(EMAIL, email)
                .putString(DEVICE_KEY, deviceKey).apply();
    }

    /** Signs out: the token and the session's device key go, the email stays for prefill. */
    public static void clearSession(Context c) {
        prefs(c).edit().remove(TOKEN).remove(DEVICE_KEY).apply();
    }

    static String baseUrl() {
        String s = System.getProperty("quavinor.server");
        return s != null && !s.isEmpty() ? s : Myapp.getInstance().getString(R.string.quavinor_server);
    }

    public static Response getJson(String path, String token) throws IOException {
        return request("GET", path, null, token);
    }

    public static Response postJson(String path, String jsonBody, String token) throws IOException {
        return request("POST", path, jsonBody, token);
    }

    private static Response request(String method, String path, String body, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(20_000);
            c.setRequestProperty("Accept", "application/json");
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            return new Response(code, in == null ? "" : read(in));
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
