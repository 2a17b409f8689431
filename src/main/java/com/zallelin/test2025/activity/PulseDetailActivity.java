/*
 * Shows a live PPG waveform from the band, runs a 60-second measurement with a countdown, and
 * lists cardiovascular figures fetched from a server. onCreate builds six fixed header views.
 * onResume starts a 150 ms main-thread tick that redraws the wave, button, countdown and
 * diagnostics from Band state, and it also starts two background fetches. Each fetch stores its
 * JSON in a volatile field and posts render to the UI thread. render removes everything below the
 * header and rebuilds sections from whichever of cardio and hemo is non-null.
 */
package com.zallelin.test2025.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallelin.test2025.quavinor.Band;
import com.zallelin.test2025.quavinor.QuavinorApi;
import com.zallelin.test2025.quavinor.WaveformView;

import org.json.JSONObject;

public class PulseDetailActivity extends AppCompatActivity {

    private LinearLayout root;
    private WaveformView wave;
    private TextView measureBtn, countdown, diag;
    /**
     * Both fields are written by fetch threads and read by render on the UI thread, hence
     * volatile; each stays null until a fetch succeeds.
     */
    private volatile JSONObject cardio;   // /v1/models/{id}/cardio (PPG — всё из формы волны)
    private volatile JSONObject hemo;     // /v1/models/{id}/hemodynamics (из истории пульса, сервер)
    /**
     * Set only by the button click; waveTick derives the countdown from it. If the band is already
     * measuring when this screen opens, it is still 0, so the countdown clamps to 0.
     */
    private long measureStartMs = 0;
    private static final int MEASURE_SEC = 60;
    // Число постоянных view в шапке: заголовок, подзаголовок, волна, кнопка, таймер, диагностика
    private static final int HEADER_VIEWS = 6;
    /**
     * Bound to the main looper so waveTick can touch views directly.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private int BG = Color.parseColor("#0B0910"), CARD = Color.parseColor("#15101E");
    private int TXT = Color.parseColor("#F2ECDE"), MUTED = Color.parseColor("#A2917A");

    /**
     * Truncates toward zero; with density 2.0, dp(16) gives 32 px and with 1.5, dp(13) gives 19.
     */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(BG);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(16), dp(20), dp(16), dp(28));
        sv.addView(root); setContentView(BottomNav.wrap(this, sv, 1));

        TextView title = big("❤️ Пульсодиагностика", 24); title.setPadding(0,0,0,dp(4)); root.addView(title);
        // Title, subtitle, wave, button, countdown and diag must stay the first six children,
        // because render deletes from index HEADER_VIEWS onward; adding a header view means
        // raising that constant.
        root.addView(muted("Все сердечно-сосудистые показатели из формы PPG-волны (54 Гц)"));

        wave = new WaveformView(this);
        LinearLayout.LayoutParams wl = new LinearLayout.LayoutParams(-1, dp(130)); wl.topMargin = dp(14); wave.setLayoutParams(wl); root.addView(wave);

        measureBtn = big("⏱ Сделать замер (60 с)", 15);
        measureBtn.setBackgroundColor(CARD); measureBtn.setGravity(Gravity.CENTER); measureBtn.setPadding(0,dp(12),0,dp(12));
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(-1, -2); ml.topMargin = dp(10); measureBtn.setLayoutParams(ml);
        measureBtn.setOnClickListener(v -> {
            Band band = Band.get();
            // Clicks during an active measurement are ignored so measureStartMs is not reset
            // mid-countdown.
            if (band.ppgActive) return;
            if (!band.isBleConnected()) { Toast.makeText(this, "Сначала подключите браслет (вкладка подключения)", Toast.LENGTH_LONG).show(); return; }
            measureStartMs = System.currentTimeMillis();
            band.startPpg();
            // Shown at once; waveTick then keeps the label in sync with Band.ppgActive.
            measureBtn.setText("⏱ Идёт замер… держите руку неподвижно");
        });
        root.addView(measureBtn);

        countdown = big("", 46); countdown.setGravity(Gravity.CENTER); countdown.setTextColor(Color.parseColor("#5B6CFF"));
        countdown.setPadding(0, dp(8), 0, 0); countdown.setVisibility(View.GONE); root.addView(countdown);

        diag = muted(""); diag.setGravity(Gravity.CENTER); diag.setVisibility(View.GONE); root.addView(diag);

        // Sits below the header, so the first successful render removes it.
        placeholder();
        fetch();
    }

    /**
     * Each resume posts the tick once and onPause removes it, so only one tick loop runs and it
     * stops while the screen is hidden.
     */
    @Override protected void onResume() { super.onResume(); h.post(waveTick); fetch(); fetchHemo(); }
    @Override protected void onPause() { super.onPause(); h.removeCallbacks(waveTick); }

    private final Runnable waveTick = new Runnable() { @Override public void run() {
        Band b = Band.get();
        if (wave != null) wave.setSamples(b.ppgWave());
        boolean active = b.ppgActive;
        if (measureBtn != null) {
            if (active) measureBtn.setText("⏱ Идёт замер… держите руку неподвижно");
            else if (!b.isBleConnected()) measureBtn.setText("⏱ Сделать замер — сначала подключите браслет");
            else measureBtn.setText("⏱ Сделать замер (60 с)");
        }
        if (countdown != null && diag != null) {
            if (active) {
                // Elapsed time is floor-divided to seconds: after 23 400 ms, 23400/1000 = 23 and
                // 60 - 23 gives "37 с". Past 60 s it holds at 0 until the band clears ppgActive.
                int left = (int) Math.max(0, MEASURE_SEC - (System.currentTimeMillis() - measureStartMs) / 1000);
                countdown.setText(left + " с"); countdown.setVisibility(View.VISIBLE);
                diag.setText(b.ppgDiag()); diag.setVisibility(View.VISIBLE);
            } else { countdown.setVisibility(View.GONE); diag.setVisibility(View.GONE); }
        }
        // Re-posts itself, keeping the loop alive until removeCallbacks in onPause.
        h.postDelayed(this, 150); // ~7 кадров в сек
    }};

    // Сердечно-сосудистые показатели из формы волны (считаются на сервере)
    private void fetch() {
        // Only spaces in the device key are turned into %20 before it goes into the URL path.
        String dev = QuavinorApi.deviceKey(this).replace(" ", "%20");
        new Thread(() -> {
            try {
                QuavinorApi.Response r = QuavinorApi.getJson("/v1/models/" + dev + "/cardio", null);
                // A body without a "cardio" object sets the field to null and skips render, so the
                // screen keeps whatever it last drew.
                cardio = new JSONObject(r.body).optJSONObject("cardio");
                if (cardio != null) runOnUiThread(this::render);
            } catch (Exception ignored) {}
        }).start();
    }

    // Гемодинамика из истории пульса на сервере (никакого локального расчёта)
    private void fetchHemo() {
        String dev = QuavinorApi.deviceKey(this).replace(" ", "%20");
        new Thread(() -> {
            try {
                QuavinorApi.Response r = QuavinorApi.getJson("/v1/models/" + dev + "/hemodynamics", null);
                JSONObject o = new JSONObject(r.body);
                // Only a response whose status is "ok" replaces hemo; any other response leaves
                // the previous value in place.
                if ("ok".equals(o.optString("status"))) { hemo = o; runOnUiThread(this::render); }
            } catch (Exception ignored) {}
        }).start();
    }

    private void render() {
        while (root.getChildCount() > HEADER_VIEWS) root.removeViewAt(HEADER_VIEWS);
        JSONObject c = cardio;
        if (c == null && hemo == null) { placeholder(); return; }

        // Hemodynamics alone is shown with this hint explaining why the PPG sections are absent.
        if (c == null) root.addView(muted("Сделайте замер PPG, чтобы добавить HRV и морфологию сосудов. Гемодинамика ниже считается на сервере из истории пульса."));

        if (c != null) {
            JSONObject hrv = c.optJSONObject("hrv"), hf = c.optJSONObject("hrv_freq");
            JSONObject va = c.optJSONObject("vascular"), af = c.optJSONObject("afib_screen"), st = c.optJSONObject("stress");

            section("❤️ Сердце");
            row("Пульс (в замере)", intv(c, "heart_rate_bpm", " уд/м"));
            // Only the flag "irregular" shows red; any other value, including a missing flag,
            // shows the normal label.
            row("Ритм (скрининг)", af == null ? "—" : ("irregular".equals(af.optString("flag")) ? "🔴 Нерегулярный" : "🟢 Норма"));
            // When the key exists but is not a number, optInt gives 0.
            row("Экстрасистолы", c.has("ectopic_beats") ? String.valueOf(c.optInt("ectopic_beats")) : "—");
            row("Дыхание", intv(c, "respiratory_rate_bpm", " /мин"));
            row("Стресс (Баевский)", st == null ? "—" : st.optInt("index_0_100") + "/100");
            row("Ударов в окне", intv(c, "beats_detected", ""));
            // signal_quality is a 0–1 fraction; a missing value defaults to -1, which pct turns
            // into a dash, while 0.873 shows as "87 %".
            row("Качество сигнала", pct(c.optDouble("signal_quality", -1)));

            section("📊 Вариабельность ритма (HRV)");
            row("RMSSD", num(hrv, "rmssd_ms", " мс"));
            row("SDNN", num(hrv, "sdnn_ms", " мс"));
            row("pNN50", num(hrv, "pnn50_pct", " %"));
            row("Средний RR", num(hrv, "mean_rr_ms", " мс"));
            row("Пуанкаре SD1", num(hrv, "sd1_ms", " мс"));
            row("Пуанкаре SD2", num(hrv, "sd2_ms", " мс"));
            row("SD1/SD2", num(hrv, "sd1_sd2", ""));
            // Appends a hint that at least 60 s is needed whenever the server marks the LF/HF
            // figure as not reliable.
            if (hf != null) row("LF/HF (вегет. баланс)", round2(hf.optDouble("lf_hf")) + (hf.optBoolean("reliable") ? "" : "  (нужно ≥60 с)"));

            section("🩸 Сосуды — морфология волны");
            // A missing stiffness_index shows as 0/100 because optInt defaults to 0.
            row("Индекс жёсткости", va == null ? "—" : va.optInt("stiffness_index") + "/100");
            row("Индекс отражения", num(va, "reflection_index", ""));
            row("Индекс аугментации", num(va, "augmentation_index_pct", " %"));
            row("Перфузия (AC/DC)", num(va, "perfusion_index", " %"));
            row("Время нарастания", num(va, "crest_time_ms", " мс"));
            row("Ширина пульса", num(va, "pulse_width_ms", " мс"));
            row("APG b/a (старение)", num(va, "apg_ba", ""));
        }

        if (hemo != null) {
            section("⚙️ Гемодинамика (оценки из пульса + тела)");
            row("Пульс покоя (RHR)", intv(hemo, "hr_rest", " уд/м"));
            row("Макс. пульс", intv(hemo, "hr_max", " уд/м"));
            row("Резерв пульса", intv(hemo, "hr_reserve", " уд/м"));
            row("VO2max (оценка)", num(hemo, "vo2max_est", " мл/кг/мин"));
            row("Сердечный выброс", num(hemo, "co_avg_lpm", " л/мин"));
            row("Сердечный индекс (CI)", num(hemo, "cardiac_index", " л/мин/м²"));
            row("Ударный объём (оц.)", intv(hemo, "stroke_volume_ml", " мл"));
            row("Восстановл. пульса (HRR)", hemo.isNull("hrr") ? "—" : intv(hemo, "hrr", " уд"));
            row("Прокачка крови", intv(hemo, "daily_liters", " л/сут"));
            row("Ударов в сутки", intv(hemo, "beats_per_day", ""));
        }

        // Appended on every render that has any data, always as the last row.
        root.addView(muted("Относительные индексы и оценки — трендите по себе. Скрининг, не диагноз."));
    }

    /**
     * Appends after whatever root already holds; onCreate calls it on the bare header, and render
     * calls it right after clearing.
     */
    private void placeholder() {
        section("Данные");
        root.addView(muted("Нет свежего замера. Нажмите «Сделать замер» и держите руку неподвижно 60 с — все показатели посчитаются на сервере из волны."));
    }

    private void section(String t) { TextView s = big(t, 15); s.setTextColor(Color.parseColor("#FFC61A")); s.setPadding(0, dp(20), 0, dp(6)); root.addView(s); }

    /**
     * The label gets width 0 with weight 1, so it takes the leftover space and pushes the value to
     * the right edge.
     */
    private void row(String label, String value) {
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
        r.setBackgroundColor(CARD); r.setPadding(dp(14), dp(11), dp(14), dp(11));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(4); r.setLayoutParams(lp);
        TextView l = new TextView(this); l.setText(label); l.setTextColor(MUTED); l.setTextSize(14);
        l.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        TextView v = new TextView(this); v.setText(value); v.setTextColor(TXT); v.setTextSize(15); v.setTypeface(null, Typeface.BOLD);
        r.addView(l); r.addView(v); root.addView(r);
    }

    private TextView big(String t, int sp) { TextView x = new TextView(this); x.setText(t); x.setTextColor(TXT); x.setTextSize(sp); x.setTypeface(null, Typeface.BOLD); return x; }
    private TextView muted(String t) { TextView x = new TextView(this); x.setText(t); x.setTextColor(MUTED); x.setTextSize(12); x.setPadding(0,dp(10),0,0); return x; }
    /**
     * A null object, or a missing or null key, gives a dash; otherwise the value is rounded, so
     * 71.6 with " уд/м" becomes "72 уд/м".
     */
    private static String intv(JSONObject o, String k, String u){ return (o==null||o.isNull(k))?"—":Math.round(o.optDouble(k))+u; }
    private static String num(JSONObject o, String k, String u){ return (o==null||o.isNull(k))?"—":(trim(o.optDouble(k))+u); }
    private static String round2(double v){ return trim(v); }
    /**
     * Maps a 0–1 fraction to a whole percent; any negative value means absent.
     */
    private static String pct(double v){ return v<0?"—":Math.round(v*100)+" %"; }
    /**
     * Whole numbers print without decimals (65.0 → "65"); others round to two places, so 12.345 →
     * round(1234.5) = 1235 → "12.35".
     */
    private static String trim(double v){ return v==Math.rint(v)?String.valueOf((long)v):String.valueOf(Math.round(v*100.0)/100.0); }
}
