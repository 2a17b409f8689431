/*
 * Holds one shared state for the band. The constructor attaches an SDK listener and a coroutine
 * that feeds every raw frame to onFrame, which notes it for the probe, posts it on RxBus and
 * decodes ECG packets while a capture runs. SDK callbacks write the volatile fields and bounded
 * histories, then call changed, which posts onBandChanged for each listener to the main thread.
 * ECG, SpO2/HRV spot measurements and PPG each start from a public method and end by their stop
 * method, an arriving value or a timeout on the main Handler. init must run after BleManager.init,
 * because the constructor takes the SDK band from it.
 */
package com.zallelin.test2025.quavinor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quavinor.sdk.android.BandListener;
import com.quavinor.sdk.android.QuavinorBand;
import com.quavinor.sdk.diagnostics.Connection;
import com.quavinor.sdk.protocol.ActivitySnapshot;
import com.quavinor.sdk.protocol.Command;
import com.quavinor.sdk.protocol.EcgDecoder;
import com.quavinor.sdk.protocol.EcgPacket;
import com.quavinor.sdk.protocol.EcgResult;
import com.quavinor.sdk.protocol.HrvReading;
import com.quavinor.sdk.protocol.SleepRecord;
import com.quavinor.sdk.protocol.SleepStages;
import com.quavinor.sdk.protocol.Spo2Sample;
import com.quavinor.sdk.protocol.SpotMeasurement;
import com.zallelin.test2025.Util.BleData;
import com.zallelin.test2025.Util.RxBus;
import com.zallelin.test2025.ble.BleManager;
import com.zallelin.test2025.daomananger.DbManager;
import com.zallelin.test2025.model.EcgHistoryData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

/**
 * The app's hub over the SDK's {@link QuavinorBand}: the link to the saved band, its live values
 * and histories, sleep, and the ECG / SpO2 / HRV / PPG measurements. Screens read the public
 * fields and register a {@link Listener}, which is called on the main thread after a change.
 */
public final class Band {

    /**
     * Called with no arguments; a listener re-reads whichever public fields it needs.
     */
    public interface Listener { void onBandChanged(); }

    public static final String ACTION_DATA_AVAILABLE = "com.jstylelife.ble.service.ACTION_DATA_AVAILABLE";
    private static final String TAG = "Band";
    /**
     * Each history keeps at most this many values; push drops the oldest beyond it.
     */
    private static final int HISTORY_MAX = 288;
    private static final int ECG_DISPLAY_MAX = 640;      // 5 s at 128 Hz
    static final long ECG_MS = 30_000;                   // EcgMeasureDialog's 30 s window
    /**
     * Seconds asked of the band for a spot measurement; each timeout window below is one second
     * longer, 46 s and 61 s.
     */
    private static final int SPO2_SEC = 45, HRV_SEC = 60;
    static final long SPO2_WINDOW_MS = 46_000;           // Spo2MeasureDialog's progress window
    static final long HRV_WINDOW_MS = 61_000;            // PpgMeasureDialog's progress window
    private static final long PPG_MS = 60_000;           // PulseDetailActivity's 60 s measurement

    /**
     * Created once by init from the application context; get returns null before that.
     */
    private static Band I;

    public static void init(Context c) { if (I == null) I = new Band(c.getApplicationContext()); }
    public static Band get() { return I; }

    private final Context app;
    private final QuavinorBand sdk;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so changed can iterate on the main thread while other threads add or remove
     * listeners.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    // ── Live values: null until the band reports them ──
    public volatile Integer heartRate, steps, calories, battery, hrv, spo2;
    public volatile Double distance;   // km
    public final List<Double> hrHistory = new ArrayList<>(), calHistory = new ArrayList<>(),
            stepsHistory = new ArrayList<>(), batteryHistory = new ArrayList<>(),
            distHistory = new ArrayList<>(), hrvHistory = new ArrayList<>();
    public volatile String statusText;

    // ── Sleep of the last night, for QuavinorSync ──
    public volatile String sleepSummary, sleepRecords, sleepDiag;
    public volatile Integer sleepDeep, sleepLight, sleepAwake;
    /**
     * Every sleep record received, keyed by its zero-padded start time, so the TreeMap keeps them
     * in date order and a record with the same start replaces the earlier one.
     */
    private final Map<String, SleepRecord> sleepByStart = new TreeMap<>();

    // ── ECG ──
    public volatile boolean ecgActive;
    public volatile long ecgStartMs;
    private final ArrayDeque<Float> ecgDisplay = new ArrayDeque<>();
    private volatile int ecgPackets;
    private volatile boolean ecgDone;
    private volatile EcgResult ecgResult;
    private volatile QuavinorPpgBridge ecgBridge;

    // ── SpO2 / HRV one-shots ──
    public volatile long spo2FreshMs, hrvFreshMs, spo2MeasStartMs, hrvMeasStartMs;
    public volatile boolean spo2Measuring, hrvMeasuring;

    // ── PPG ──
    public volatile boolean ppgActive;
    private volatile QuavinorPpgBridge ppg;

    /**
     * Held in fields so removeCallbacks cancels exactly the runnable that postDelayed scheduled.
     */
    private final Runnable ecgAutoStop = this::stopEcg;
    private final Runnable ppgAutoStop = this::stopPpg;
    private final Runnable spo2Timeout = () -> { spo2Measuring = false; changed(); };
    private final Runnable hrvTimeout = () -> { hrvMeasuring = false; changed(); };

    private Band(Context app) {
        this.app = app;
        this.sdk = BleManager.getInstance().getBand();
        // Starts from the saved band: not linked when no MAC is saved, otherwise no connection
        // yet.
        statusText = linkText();
        sdk.setListener(new SdkListener());
        // Every frame, before dispatch: to the packet probe and, as BleData, to RxBus.
        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getUnconfined(), CoroutineStart.DEFAULT,
                (scope, cont) -> sdk.getAllFrames().collect((frame, c) -> {
                    // With the unconfined dispatcher, onFrame runs on whatever thread emits the
                    // frame, not on the main thread.
                    onFrame(frame);
                    return Unit.INSTANCE;
                }, cont));
    }

    /**
     * A listener already registered is not added again, so it is called once per change.
     */
    public void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    private void changed() {
        // Posted rather than called, so listeners always run on the main thread, after the writes
        // that came before changed.
        main.post(() -> { for (Listener l : listeners) l.onBandChanged(); });
    }

    /** A copy of one of the histories above, oldest first. */
    public List<Double> history(List<Double> h) {
        // Locks the list as push does, so the copy never catches a trim halfway.
        synchronized (h) { return new ArrayList<>(h); }
    }

    /**
     * Appends and trims from the front: at 288 values, adding one drops the oldest and the size
     * stays 288.
     */
    private static void push(List<Double> h, double v) {
        synchronized (h) {
            h.add(v);
            while (h.size() > HISTORY_MAX) h.remove(0);
        }
    }

    // ── Link ─────────────────────────────────────────────────────────

    public boolean isBleConnected() { return sdk.getReady().getValue(); }

    /**
     * Empty when there is no profile or no saved band, so callers only test isEmpty.
     */
    private static String savedMac() {
        UserProfile p = UserProfile.get();
        return p == null || p.savedBandMac == null ? "" : p.savedBandMac;
    }

    private String linkText() {
        return savedMac().isEmpty() ? "Браслет не привязан" : "Нет связи с браслетом";
    }

    /** Connects to the chosen band and keeps it in the profile as the saved band. */
    public void connect(String address, String name) {
        UserProfile p = UserProfile.get();
        // The band is saved to the profile first; disconnect then drops any current link before
        // connecting to the new address.
        p.savedBandMac = address;
        p.savedBandName = name == null ? "" : name;
        p.save();
        sdk.disconnect();
        sdk.connect(address);
        statusText = "Подключение к " + p.savedBandName + "…";
        changed();
    }

    /** Reconnects to the saved band unless a link is already up or being made. */
    public void autoReconnect() {
        String mac = savedMac();
        // Any state other than DISCONNECTED, such as CONNECTING, means a link is up or being made,
        // so nothing is started.
        if (mac.isEmpty() || sdk.getConnectionState().getValue() != Connection.DISCONNECTED) return;
        sdk.connect(mac);
    }

    /** Drops the link and its GATT, then connects to the saved band from scratch. */
    public void hardReset() {
        String mac = savedMac();
        if (mac.isEmpty()) return;
        sdk.disconnect();
        sdk.connect(mac);
    }

    /**
     * Forgets the saved band; with the MAC empty, autoReconnect and hardReset do nothing and
     * linkText reports no band.
     */
    public void unpair() {
        sdk.disconnect();
        UserProfile p = UserProfile.get();
        p.savedBandMac = "";
        p.savedBandName = "";
        p.save();
        statusText = linkText();
        changed();
    }

    public void setTimeNow() { sdk.setTimeNow(); }

    public void setPersonalInfo(int sex, int age, int height, int weight) {
        // The fifth argument is always 0.
        sdk.setPersonalInfo(sex, age, height, weight, 0);
    }

    private void onFrame(byte[] raw) {
        RawPacketProbe.note(raw);
        RxBus.getInstance().post(new BleData(ACTION_DATA_AVAILABLE, raw));
        // ECG samples come in frames of at least 244 bytes whose first byte is the PPG command;
        // other frames end after the bus post.
        if (ecgActive && raw.length >= 244 && (raw[0] & 0xFF) == Command.PPG) {
            EcgPacket p = EcgDecoder.INSTANCE.parsePacket(raw);
            // A packet the decoder rejects is skipped and not counted.
            if (p == null) return;
            ecgPackets++;
            synchronized (ecgDisplay) {
                // Appends the packet's samples, then trims from the front, leaving at most 640,
                // five seconds at 128 Hz.
                for (int s : p.getSamples()) ecgDisplay.addLast((float) s);
                while (ecgDisplay.size() > ECG_DISPLAY_MAX) ecgDisplay.removeFirst();
            }
            // Read into a local once, since startEcg on another thread can replace ecgBridge.
            QuavinorPpgBridge br = ecgBridge;
            if (br != null) br.onDenseSamples(p.getSamples());
        }
    }

    // ── ECG ──────────────────────────────────────────────────────────

    public void startEcg() {
        if (ecgActive) return;
        if (!isBleConnected()) { statusText = "Сначала подключите браслет"; changed(); return; }
        // Display, packet count and result are reset before ecgActive turns true, so onFrame never
        // mixes them with an earlier capture.
        synchronized (ecgDisplay) { ecgDisplay.clear(); }
        ecgPackets = 0;
        ecgDone = false;
        ecgResult = null;
        QuavinorPpgBridge br = new QuavinorPpgBridge(QuavinorApi.deviceKey(app));
        br.ecgMode = true;
        ecgBridge = br;
        ecgStartMs = System.currentTimeMillis();
        ecgActive = true;
        sdk.startEcg();
        // Stops the capture after 30 s unless stopEcg runs first and removes this callback.
        main.postDelayed(ecgAutoStop, ECG_MS);
        changed();
    }

    /** Ends the capture: the SDK analyses it, and a result is kept as an ECG history row. */
    public void stopEcg() {
        if (!ecgActive) return;
        // Cleared first, so a second stopEcg, from the timer or the screen, returns at once.
        ecgActive = false;
        main.removeCallbacks(ecgAutoStop);
        EcgResult r = sdk.stopEcg();
        QuavinorPpgBridge br = ecgBridge;
        if (br != null) br.finish();
        ecgResult = r;
        ecgDone = true;
        // A null result still marks the capture done, so ecgStatusLine asks for a retry; only a
        // non-null one is stored.
        if (r != null) saveEcg(r);
        changed();
    }

    private void saveEcg(EcgResult r) {
        try {
            StringBuilder csv = new StringBuilder();
            // Joins samples with commas between them: samples 5, -2, 7 give "5,-2,7".
            for (int s : r.getSamples()) { if (csv.length() > 0) csv.append(','); csv.append(s); }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ecgStartMs));
            int hr = r.getHeartRate() == null ? 0 : r.getHeartRate();
            // A missing heart rate or RMSSD is stored as 0; RMSSD is rounded, e.g. 41.6 ms becomes
            // 42.
            int rmssd = r.getRmssdMs() == null ? 0 : (int) Math.round(r.getRmssdMs());
            DbManager.getDaoSession().getEcgHistoryDataDao().insert(new EcgHistoryData(
                    QuavinorApi.email(app), time, rmssd, 0, 0, 0, hr, 0, 0, 0,
                    ecgStartMs, savedMac(), csv.toString()));
        } catch (Exception e) {
            // Any failure, including a DAO session that is still null, is only logged; the result
            // stays in memory for the status line.
            Log.e(TAG, "ECG row not stored", e);
        }
    }

    public float[] ecgWave() {
        synchronized (ecgDisplay) {
            float[] out = new float[ecgDisplay.size()];
            int i = 0;
            for (Float f : ecgDisplay) out[i++] = f;
            return out;
        }
    }

    /**
     * Cases are checked in order: recording, no capture yet, no result, no recognised rhythm, then
     * the full summary; e.g. quality 0.87 shows as 87%.
     */
    public String ecgStatusLine() {
        if (ecgActive) return "Идёт запись… пакетов: " + ecgPackets + ". Держите палец на электроде.";
        if (!ecgDone) return isBleConnected() ? "" : "Браслет не подключён";
        EcgResult r = ecgResult;
        if (r == null) return "Нет данных ЭКГ от браслета — повторите замер";
        if (r.getHeartRate() == null) return "Ритм не распознан (ударов: " + r.getBeats() + ") — повторите замер";
        return "ЧСС " + r.getHeartRate() + " уд/мин"
                + (r.getRmssdMs() == null ? "" : " · HRV " + Math.round(r.getRmssdMs()) + " мс")
                + " · " + (r.getRhythmIrregular() ? "ритм нерегулярный ⚠️" : "ритм ровный")
                + " · качество " + Math.round(r.getQuality() * 100) + "%";
    }

    // ── SpO2 / HRV one-shots ─────────────────────────────────────────

    public void measureSpo2Once() {
        // Set before the link check, so even an attempt without a link counts as tried in
        // statusLine.
        spo2MeasStartMs = System.currentTimeMillis();
        if (!isBleConnected()) { statusText = "Сначала подключите браслет"; changed(); return; }
        spo2Measuring = true;
        sdk.spotMeasure(Command.MEASURE_SPO2, SPO2_SEC, true);
        // The old timeout is removed before a new one is posted, so repeated taps keep one timer,
        // 46 s after the last tap.
        main.removeCallbacks(spo2Timeout);
        main.postDelayed(spo2Timeout, SPO2_WINDOW_MS);
        changed();
    }

    public void measureHrvOnce() {
        hrvMeasStartMs = System.currentTimeMillis();
        if (!isBleConnected()) { statusText = "Сначала подключите браслет"; changed(); return; }
        hrvMeasuring = true;
        sdk.spotMeasure(Command.MEASURE_HRV, HRV_SEC, true);
        main.removeCallbacks(hrvTimeout);
        main.postDelayed(hrvTimeout, HRV_WINDOW_MS);
        changed();
    }

    public String spo2StatusLine() {
        return statusLine(spo2Measuring, spo2MeasStartMs, spo2FreshMs, "SpO₂ " + spo2 + " %");
    }

    public String hrvStatusLine() {
        return statusLine(hrvMeasuring, hrvMeasStartMs, hrvFreshMs, "HRV " + hrv + " мс");
    }

    /**
     * Ready only when a value arrived at or after the latest start: start at 1000 and a reading at
     * 900 gives no «Готово».
     */
    private String statusLine(boolean measuring, long startMs, long freshMs, String value) {
        if (measuring) return "Идёт замер… " + (System.currentTimeMillis() - startMs) / 1000 + " с";
        if (startMs > 0 && freshMs >= startMs) return "Готово: " + value;
        if (!isBleConnected()) return "Браслет не подключён";
        return startMs > 0 ? "Браслет не прислал значение — попробуйте ещё раз" : "";
    }

    // ── PPG ──────────────────────────────────────────────────────────

    public void startPpg() {
        // Ignored while running or without a link; unlike startEcg it leaves the status text
        // unchanged.
        if (ppgActive || !isBleConnected()) return;
        QuavinorPpgBridge b = new QuavinorPpgBridge(QuavinorApi.deviceKey(app));
        ppg = b;
        ppgActive = true;
        b.start();
        sdk.densePpg(true);
        main.postDelayed(ppgAutoStop, PPG_MS);
        changed();
    }

    public void stopPpg() {
        if (!ppgActive) return;
        ppgActive = false;
        main.removeCallbacks(ppgAutoStop);
        // ppg is not cleared here, so ppgWave and ppgDiag still show the last run.
        ppg.stop();
        sdk.densePpg(false);
        changed();
    }

    public float[] ppgWave() {
        QuavinorPpgBridge b = ppg;
        return b == null ? new float[0] : b.snapshotWave();
    }

    public String ppgDiag() {
        QuavinorPpgBridge b = ppg;
        if (b == null) return "";
        return String.format(Locale.US, "отсчётов %d · в пакете %d · окон %d · HTTP %d · %.1f Гц",
                b.totalSamples, b.lastPacketSamples, b.windowsPosted, b.lastHttp, b.lastFs);
    }

    // ── Sleep ────────────────────────────────────────────────────────

    private static String startKey(SleepRecord r) {
        // Zero-padded, so string order matches time order in sleepByStart.
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                r.getYear(), r.getMonth(), r.getDay(), r.getHour(), r.getMinute(), r.getSecond());
    }

    /** The night a record belongs to: the date twelve hours after it starts. */
    private static String nightOf(SleepRecord r) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Calendar months count from 0, hence month - 1.
        c.set(r.getYear(), r.getMonth() - 1, r.getDay(), r.getHour(), r.getMinute(), r.getSecond());
        // Twelve hours later puts a late-evening start and an after-midnight start on one day:
        // 23:30 on the 4th and 02:00 on the 5th both give the 5th.
        c.add(Calendar.HOUR_OF_DAY, 12);
        return UserProfile.dayKey(c.getTime());
    }

    /**
     * Minutes as hours and zero-padded minutes: 425 gives "7ч 05м".
     */
    private static String hm(int min) { return (min / 60) + "ч " + String.format(Locale.US, "%02d", min % 60) + "м"; }

    private void onSleepRecord(SleepRecord rec) {
        synchronized (sleepByStart) {
            sleepByStart.put(startKey(rec), rec);
            // The latest night among all stored records; only that night's records are summed
            // below.
            String night = null;
            for (SleepRecord r : sleepByStart.values()) {
                String n = nightOf(r);
                if (night == null || n.compareTo(night) > 0) night = n;
            }
            int deep = 0, light = 0, rem = 0, awake = 0;
            JSONArray sessions = new JSONArray();
            try {
                for (Map.Entry<String, SleepRecord> e : sleepByStart.entrySet()) {
                    if (!nightOf(e.getValue()).equals(night)) continue;
                    SleepStages t = e.getValue().tally();
                    deep += t.getDeepMin(); light += t.getLightMin(); rem += t.getRemMin(); awake += t.getAwakeMin();
                    sessions.put(new JSONObject().put("start", e.getKey()).put("deepMin", t.getDeepMin())
                            .put("lightMin", t.getLightMin()).put("remMin", t.getRemMin())
                            .put("awakeMin", t.getAwakeMin()));
                }
            } catch (Exception ignored) { }
            sleepDeep = deep;
            sleepLight = light;
            sleepAwake = awake;
            sleepRecords = sessions.toString();
            // Sleep time is deep + light + REM; awake time is listed on its own and not counted in
            // it.
            sleepSummary = "Сон " + hm(deep + light + rem) + " · глубокий " + hm(deep) + " · лёгкий " + hm(light)
                    + " · REM " + hm(rem) + " · бодрствование " + hm(awake);
        }
        changed();
    }

    // ── SDK callbacks (on the link's thread) ─────────────────────────

    private final class SdkListener extends BandListener {
        @Override public void onConnection(Connection state) {
            // Other states keep the current text; onReady sets the connected one.
            if (state == Connection.CONNECTING) statusText = "Подключение…";
            else if (state == Connection.DISCONNECTED) statusText = linkText();
            changed();
        }

        @Override public void onReady() {
            UserProfile p = UserProfile.get();
            statusText = "Подключено: " + (p == null || p.savedBandName.isEmpty() ? savedMac() : p.savedBandName);
            // On each ready link the band's clock is set, and battery, live activity and sleep
            // history are requested.
            sdk.setTimeNow();
            sdk.readBattery();
            sdk.realtimeActivity(true);
            sdk.readSleepHistory();
            // The note is written only while there is no sleep summary yet.
            if (sleepSummary == null) {
                sleepDiag = "история сна запрошена " + new SimpleDateFormat("HH:mm", Locale.US).format(new Date())
                        + ", записей пока нет";
            }
            changed();
        }

        @Override public void onActivity(ActivitySnapshot s) {
            UserProfile p = UserProfile.get();
            int total = (int) Math.round(s.getCalories());
            if (p != null) p.rollStrainDay(total);
            // With a profile, the shown calories and the badge count come from its methods;
            // without one, the rounded band total is used for both.
            int active = p == null ? total : p.strainCalories(total);
            steps = s.getSteps();
            calories = p == null ? total : p.totalCaloriesToday(active);
            distance = s.getDistance();
            push(stepsHistory, s.getSteps());
            push(calHistory, calories);
            push(distHistory, s.getDistance());
            // Only positive heart rates are recorded.
            if (s.getHeartRate() > 0) onHeartRate(s.getHeartRate());
            if (p != null) {
                p.recordSteps(s.getSteps());
                BadgeEngine.get().awardCalories(p, active);
            }
            changed();
        }

        @Override public void onBattery(int percent) {
            battery = percent;
            push(batteryHistory, percent);
            changed();
        }

        @Override public void onHrv(HrvReading reading) {
            hrv = reading.getHrv();
            push(hrvHistory, reading.getHrv());
            changed();
        }

        @Override public void onSpo2(Spo2Sample sample) {
            // Samples the SDK marks implausible are ignored, keeping the previous value.
            if (!sample.isPlausible()) return;
            spo2 = sample.getSpo2();
            changed();
        }

        /**
         * One report can carry several values; each positive one ends its own measurement and
         * cancels its timeout.
         */
        @Override public void onMeasurement(SpotMeasurement m) {
            long now = System.currentTimeMillis();
            if (m.getHeartRate() > 0) onHeartRate(m.getHeartRate());
            if (m.getSpo2() > 0) {
                spo2 = m.getSpo2();
                spo2FreshMs = now;
                spo2Measuring = false;
                main.removeCallbacks(spo2Timeout);
            }
            if (m.getHrv() > 0) {
                hrv = m.getHrv();
                push(hrvHistory, m.getHrv());
                hrvFreshMs = now;
                hrvMeasuring = false;
                main.removeCallbacks(hrvTimeout);
            }
            changed();
        }

        @Override public void onSleep(SleepRecord record) { onSleepRecord(record); }

        @Override public void onPpg(int[] samples) {
            QuavinorPpgBridge b = ppg;
            // Dense PPG samples go to the bridge only during a PPG run; ECG samples arrive through
            // onFrame instead.
            if (ppgActive && b != null) b.onDenseSamples(samples);
        }

        @Override public void onRawFrame(byte[] raw) {
            // A raw frame whose first byte is the detailed-sleep command leaves a note in
            // sleepDiag with its length.
            if ((raw[0] & 0xFF) == Command.GET_SLEEP_DETAILED) {
                sleepDiag = "пакет сна не разобран (" + raw.length + " байт)";
            }
        }
    }

    /**
     * Every heart rate, live or spot, passes through here: it updates the value and history and
     * runs the logged-HR badge check.
     */
    private void onHeartRate(int bpm) {
        heartRate = bpm;
        push(hrHistory, bpm);
        UserProfile p = UserProfile.get();
        if (p != null) BadgeEngine.get().awardHRLogged(p);
    }
}
