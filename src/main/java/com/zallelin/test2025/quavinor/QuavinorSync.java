package com.zallelin.test2025.quavinor;

import android.content.Context;
import android.util.Log;

import com.zallelin.test2025.BuildConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Syncs bracelet-derived data (heart rate, steps, battery, etc.) to Quavinor Cloud.
 *
 * Driven by parsed BLE data plus a periodic flush; POSTs at most once per
 * {@link #SYNC_INTERVAL_MS}.
 */
public final class QuavinorSync {

    private static final String TAG = "QuavinorSync";

    private static QuavinorSync instance;

    /**
     * The first init wins and later calls are ignored. The application context avoids holding an
     * Activity.
     */
    public static void init(Context ctx) {
        if (instance == null) instance = new QuavinorSync(ctx.getApplicationContext());
    }
    public static QuavinorSync get() { return instance; }

    private final Context app;
    /**
     * A single thread runs every postIfDirty serially, so two POSTs never overlap.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private volatile long lastPostMs = 0;
    private volatile boolean dirty = false;

    // Cached last-known values for each stat
    private volatile String heartRate, steps, distanceKm, calories, battery, temp, spo2;

    /** Minimum interval between /api/sync POSTs. */
    private static final long SYNC_INTERVAL_MS = 60_000;

    private QuavinorSync(Context ctx) {
        this.app = ctx;
        // Periodic flush in case some events arrive but throttle delayed them
        executor.scheduleWithFixedDelay(this::postIfDirty, 15, 30, TimeUnit.SECONDS);
    }

    /** Receives a parsed BLE data map. */
    @SuppressWarnings("unchecked")
    public void onBleData(Map<String, Object> map) {
        if (map == null) return;
        String dataType = (String) map.get("dataType");
        if (dataType == null) return;
        try {
            switch (dataType) {
                // dataType arrives as a string; unlisted types are ignored.
                case "23":
                    Map<String, String> dic = (Map<String, String>) map.get("dicData");
                    if (dic == null) return;
                    // pick keeps the previous value when a field is missing or empty, so partial
                    // packets don't erase cached stats.
                    heartRate  = pick(dic.get("heartRate"), heartRate);
                    steps      = pick(dic.get("step"), steps);
                    distanceKm = pick(dic.get("distance"), distanceKm);
                    calories   = pick(dic.get("calories"), calories);
                    temp       = pick(dic.get("TempData"), temp);
                    spo2       = pick(dic.get("Blood_oxygen"), spo2);
                    dirty = true;
                    break;
                case "9":
                    Map<String, String> bdic = (Map<String, String>) map.get("dicData");
                    if (bdic == null) return;
                    battery = pick(bdic.get("batteryLevel"), battery);
                    dirty = true;
                    break;
                // Marks the data dirty without updating any cached field.
                case "121":
                    dirty = true;
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "onBleData parse failed", e);
        }
        // Throttle: if dirty and >60s since last POST, post now. Otherwise, timer will catch it.
        if (dirty && System.currentTimeMillis() - lastPostMs >= SYNC_INTERVAL_MS) {
            executor.execute(this::postIfDirty);
        }
    }

    private static String pick(String fresh, String existing) {
        if (fresh == null || fresh.isEmpty()) return existing;
        return fresh.trim();
    }

    /** Whether the last /api/sync POST returned HTTP 200. */
    public boolean lastSyncOk() { return lastOk; }
    private volatile boolean lastOk = false;

    /** sleepRecords payload last accepted by the server; the same records are
     *  not re-sent until they change. */
    private volatile String lastSleepSent = null;

    private void postIfDirty() {
        if (!dirty) return;
        // lastPostMs advances only on HTTP 200, so after a failure the next 30 s tick retries
        // without waiting 60 s.
        if (System.currentTimeMillis() - lastPostMs < SYNC_INTERVAL_MS) return;
        try {
            // Cleared before the values are read, so data that comes in during the POST marks
            // the stats dirty again.
            dirty = false;
            String sleepSent = null; // set below iff a fresh session is in the body
            JSONObject stats = new JSONObject();
            putNum(stats, "heartRate", heartRate);
            putNum(stats, "steps", steps);
            putNum(stats, "distanceKm", distanceKm);
            putNum(stats, "calories", calories);
            putNum(stats, "battery", battery);
            putNum(stats, "temperature", temp);
            putNum(stats, "spo2", spo2);
            // Returns with dirty set again, so the timer keeps checking until some stat arrives.
            if (stats.length() == 0) { dirty = true; return; }   // nothing meaningful yet
            // A new formatter per call, since SimpleDateFormat is not thread-safe. The time is UTC
            // with a literal Z.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject root = new JSONObject();
            String name = QuavinorApi.email(app);       // fallback before the profile loads
            UserProfile p = UserProfile.get();
            if (p != null) {
                if (!p.name.isEmpty()) name = p.name;
                stats.put("todaySteps", p.todaySteps());
                stats.put("streak", p.streak());
                stats.put("lifetimeSteps", p.lifetimeSteps);
                // Ночной сон браслета.
                Band band = Band.get();
                if (band != null && band.sleepSummary != null) {
                    stats.put("sleepSummary", band.sleepSummary);
                    if (band.sleepDeep != null && band.sleepLight != null) {
                        // Awake time is excluded: 90 deep + 300 light gives 390.
                        stats.put("sleepMinutes", band.sleepDeep.intValue() + band.sleepLight.intValue());
                        stats.put("sleepDeepMin", band.sleepDeep);
                        stats.put("sleepLightMin", band.sleepLight);
                        if (band.sleepAwake != null) stats.put("sleepAwakeMin", band.sleepAwake);
                    }
                    // Per-session records are sent only when they changed since the last accepted sync.
                    if (band.sleepRecords != null && !band.sleepRecords.equals(lastSleepSent)) {
                        stats.put("sleepRecords", band.sleepRecords);
                        sleepSent = band.sleepRecords;
                    }
                } else if (band != null && band.sleepDiag != null) {
                    // No sleep summary: send the sleep diagnostics instead.
                    stats.put("sleepDiag", band.sleepDiag);
                }
                JSONObject body = new JSONObject()
                        .put("age", p.age).put("height", p.height)
                        .put("weight", p.weight).put("gender", p.gender);
                root.put("body", body);
            } else {
                // No profile loaded yet — report the band's step counter as today's steps.
                putNum(stats, "todaySteps", steps);
            }
            root.put("deviceKey", QuavinorApi.deviceKey(app))
                .put("name", name);
            if (p != null && p.savedBandMac != null && !p.savedBandMac.isEmpty())
                root.put("bandMac", p.savedBandMac);
            root.put("timestamp", fmt.format(new Date()));
            // Device-local calendar date and UTC offset.
            SimpleDateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Uses the device's default zone, unlike timestamp, so the two can differ in date near
            // midnight.
            root.put("localDate", dfmt.format(new java.util.Date()));
            root.put("tzOffsetMinutes",
                    java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
            root.put("appVersion", BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
            root.put("stats", stats);
            QuavinorApi.Response r = QuavinorApi.postJson("/api/sync", root.toString(), null);
            Log.i(TAG, "sync -> HTTP " + r.code + " " + stats);
            // Any non-200 sets false. An exception leaves the previous value.
            lastOk = (r.code == 200);
            if (r.code == 200) {
                lastPostMs = System.currentTimeMillis();
                if (sleepSent != null) lastSleepSent = sleepSent;
            } else dirty = true;
        } catch (Exception e) {
            Log.e(TAG, "sync failed (will retry)", e);
            dirty = true; // will retry on next tick
        }
    }

    /**
     * A null or empty value leaves the key absent.
     */
    private static void putNum(JSONObject o, String key, String s) throws Exception {
        if (s == null || s.isEmpty()) return;
        // Numeric strings become JSON numbers ("72" becomes 72.0).
        try { o.put(key, Double.parseDouble(s)); } catch (NumberFormatException ignored) {
            o.put(key, s); // send non-numeric values as strings
        }
    }
}
