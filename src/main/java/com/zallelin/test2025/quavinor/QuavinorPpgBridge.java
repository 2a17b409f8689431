package com.zallelin.test2025.quavinor;

import android.util.Log;

import com.quavinor.sdk.protocol.Command;
import com.zallelin.test2025.ble.BleManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Collects raw PPG/ECG samples from the band and every ~15s POSTs the
 *  accumulated window to the Quavinor model endpoints. */
public class QuavinorPpgBridge {

    private static final String TAG = "QuavinorPpgBridge";
    private final String deviceKey;

    public QuavinorPpgBridge(String deviceKey) { this.deviceKey = deviceKey; }

    /**
     * Diagnostic counters, written from BLE and posting threads and read for display.
     */
    public volatile int totalSamples = 0;
    public volatile int windowsPosted = 0;
    public volatile int lastHttp = 0;
    public volatile float lastFs = 0;
    public volatile int lastPacketSamples = 0;

    /** true = слать окна на /v1/models/ecg; false = штатный PPG-поток на /v1/models/analyze. */
    public boolean ecgMode = false;
    /** Тело последнего ответа /v1/models/ecg. */
    public volatile String lastEcgResponse = null;

    /** Последние N отсчётов для живой панели. В отличие от buffer
     *  он НЕ очищается при отправке — это просто плавающее окно последних
     *  отсчётов. */
    private static final int DISPLAY_MAX = 500;
    /**
     * Guarded by its own monitor, separate from buffer, so drawing never waits on window handling.
     */
    private final java.util.ArrayDeque<Float> display = new java.util.ArrayDeque<>();

    /** Срез окна для отрисовки (копия — чтобы не держать лок при рисовании). */
    public float[] snapshotWave() {
        synchronized (display) {
            float[] out = new float[display.size()];
            int i = 0;
            for (Float f : display) out[i++] = f;
            return out;
        }
    }

    private final List<Float> buffer = new ArrayList<>();
    private long firstSampleMs = 0;
    private long lastSampleMs = 0;
    private static final long WINDOW_MS = 15000;   // flush after this many ms of signal
    /** Minimum samples per window; smaller windows are not posted. */
    private static final int MIN_SAMPLES = 20;

    /** Clears the pending window and the counters. */
    public void reset() {
        synchronized (buffer) {
            buffer.clear();
            firstSampleMs = 0;
            lastSampleMs = 0;
        }
        totalSamples = 0;
        windowsPosted = 0;
        lastHttp = 0;
        lastFs = 0;
        lastPacketSamples = 0;
    }

    /** Starts the band measurement with realtime ECG streaming. */
    public void start() {
        reset();
        // Both commands are queued, then sent together by writeValue. stop() sends the same pair
        // with false.
        BleManager.getInstance().offerValue(Command.INSTANCE.measurementWithType(Command.MEASURE_HRV, 50000, true));
        BleManager.getInstance().offerValue(Command.INSTANCE.setEcgRealtimeDuringHrv(true));
        BleManager.getInstance().writeValue();
    }

    /** Already-decoded integer samples; also fed into the display window. */
    public void onDenseSamples(int[] s) {
        // Null or empty packets change neither the window nor its timestamps.
        if (s == null || s.length == 0) return;
        long now = System.currentTimeMillis();
        synchronized (display) {
            for (int v : s) display.addLast((float) v);
            while (display.size() > DISPLAY_MAX) display.removeFirst();
        }
        synchronized (buffer) {
            // The window start is the arrival time of the first packet after a flush, not a
            // per-sample timestamp.
            boolean wasEmpty = buffer.isEmpty();
            for (int v : s) {
                buffer.add((float) v);
                totalSamples++;
            }
            lastPacketSamples = s.length;
            if (wasEmpty) firstSampleMs = now;
            lastSampleMs = now;

            // flush re-enters the buffer monitor (Java locks are reentrant) and posts on a new
            // thread, so no network I/O happens under the lock.
            if (now - firstSampleMs >= WINDOW_MS) {
                flush(false);
            }
        }
    }

    public void onPpgData(Map<String, String> data) {
        String s = data.get("arrayPpgRawData");
        if (s == null || s.isEmpty()) return;
        long now = System.currentTimeMillis();
        synchronized (buffer) {
            boolean wasEmpty = buffer.isEmpty();
            String[] parts = s.split(",");
            int parsed = 0;
            for (String p : parts) {
                try {
                    float v = Float.parseFloat(p.trim());
                    buffer.add(v);
                    totalSamples++;
                    parsed++;
                } catch (NumberFormatException ignored) {}
            }
            // A packet with nothing parsable returns before the timestamps are touched. PPG
            // strings do not feed the display window.
            if (parsed == 0) return;
            lastPacketSamples = parsed;
            if (wasEmpty) firstSampleMs = now;
            lastSampleMs = now;

            if (now - firstSampleMs >= WINDOW_MS) {
                flush(false);
            }
        }
    }

    /** Final flush at end of capture session. */
    public void finish() { flush(true); }

    /** Stops the band measurement and flushes what is left. */
    public void stop() {
        BleManager.getInstance().offerValue(Command.INSTANCE.measurementWithType(Command.MEASURE_HRV, 50000, false));
        BleManager.getInstance().offerValue(Command.INSTANCE.setEcgRealtimeDuringHrv(false));
        BleManager.getInstance().writeValue();
        flush(true);
    }

    private void flush(boolean isFinal) {
        List<Float> window;
        float capturedFs;
        synchronized (buffer) {
            // A window under 20 samples is kept to grow, except on the final flush, where it is
            // dropped.
            if (buffer.size() < MIN_SAMPLES) {
                if (isFinal) { buffer.clear(); firstSampleMs = 0; }
                return;
            }
            long span = Math.max(lastSampleMs - firstSampleMs, 1);
            // Span is measured between packet arrivals. Example: 300 samples over 14 950 ms give
            // 1000·299/14950 = 20 Hz. The floor of 1 ms avoids division by zero when all samples
            // came in one packet.
            capturedFs = 1000f * (buffer.size() - 1) / span;
            // The copy lets postWindow read a private list after the lock is released.
            window = new ArrayList<>(buffer);
            buffer.clear();
            firstSampleMs = 0;
        }
        lastFs = capturedFs;
        // Each window posts on its own thread, so posts can overlap and finish out of order.
        // lastHttp reflects whichever finished last.
        new Thread(() -> postWindow(window, capturedFs)).start();
    }

    private void postWindow(List<Float> samples, float fs) {
        try {
            StringBuilder arr = new StringBuilder();
            for (int i = 0; i < samples.size(); i++) {
                if (i > 0) arr.append(',');
                // Samples are truncated to int when serialised.
                arr.append((int) samples.get(i).floatValue());
            }

            QuavinorApi.Response resp;
            if (ecgMode) {
                // ECG-канал: отсчёты и fs → /v1/models/ecg.
                String body = "{\"device_key\":\"" + deviceKey + "\""
                        + ",\"fs\":" + fs
                        + ",\"ecg\":[" + arr + "]}";
                resp = QuavinorApi.postJson("/v1/models/ecg", body, null);
                lastEcgResponse = resp.body;
            } else {
                // Combined inference + raw storage in one POST
                String body = "{\"device_key\":\"" + deviceKey + "\""
                        + ",\"fs\":" + fs
                        + ",\"store\":true,\"store_raw\":true"
                        + ",\"ppg\":[" + arr + "]}";
                resp = QuavinorApi.postJson("/v1/models/analyze", body, null);
            }
            lastHttp = resp.code;
            synchronized (this) { windowsPosted++; }
            Log.i(TAG, "posted " + samples.size() + " samples @ " + fs + "Hz -> HTTP " + resp.code);
        } catch (Exception e) {
            // The failed window's samples are not re-queued; only later windows are posted.
            Log.e(TAG, "post failed (will retry on next window)", e);
        }
    }
}
