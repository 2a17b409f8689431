/*
 * Installs a global crash handler that sends the device key, app version, device info, thread name
 * and stack trace as JSON before the app dies.
 */
package com.zallelin.test2025.quavinor;

import android.content.Context;
import android.os.Build;

import com.zallelin.test2025.BuildConfig;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

public final class CrashReporter {
    public static void install(Context ctx) {
        final Context app = ctx.getApplicationContext();
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            try {
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                JSONObject b = new JSONObject();
                b.put("device_key", QuavinorApi.deviceKey(app));
                b.put("version", BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
                b.put("android", "SDK " + Build.VERSION.SDK_INT + " · " + Build.MANUFACTURER + " " + Build.MODEL);
                b.put("thread", thread.getName());
                b.put("stack", sw.toString());
                // The upload runs on a new thread, and exceptions inside it are ignored.
                Thread t = new Thread(() -> { try { QuavinorApi.postJson("/v1/models/crash", b.toString(), null); } catch (Throwable ig) {} });
                // Waits at most 2.5 seconds for the upload before moving on, so a slow network
                // cannot stall the crash.
                t.start(); t.join(2500);
            } catch (Throwable ignored) {}
            // Hands the crash on to the previously installed handler, which keeps the platform's
            // normal crash behavior.
            if (prev != null) prev.uncaughtException(thread, ex);
        });
    }
}
