/*
 * Builds a scrollable heart-and-vessels dashboard in code and fills its cards from two sources:
 * live readings from the band, and JSON snapshots fetched on background threads from several model
 * endpoints keyed by the device. onCreateView builds the root container and runs render, which
 * rebuilds every card from the current fields. onResume starts the fetches and two repeating
 * main-looper tasks: a 30-second snapshot refresh and a 150 ms wave and rhythm tick. onPause
 * cancels both tasks and ends any active PPG measurement. Worker threads only assign fields or
 * hand results to runUi, so all view changes happen on the UI thread.
 */
package com.zallelin.test2025.quavinor.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zallelin.test2025.activity.PulseDetailActivity;
import com.zallelin.test2025.quavinor.Band;
import com.zallelin.test2025.quavinor.QuavinorApi;
import com.zallelin.test2025.quavinor.EcgMeasureDialog;
import com.zallelin.test2025.quavinor.PpgMeasureDialog;
import com.zallelin.test2025.quavinor.Spo2MeasureDialog;
import com.zallelin.test2025.quavinor.WaveformView;

import org.json.JSONObject;

/** Экран «Сердце и сосуды»: замеры с устройства и показатели моделей с сервера,
 *  обновляемые каждые 30 секунд. */
public class HeartFragment extends Fragment {

    /**
     * Root vertical container that render clears and refills. It is null until onCreateView runs,
     * and render returns early until then.
     */
    private LinearLayout list;
    /**
     * Replaced whole only when a response carries a "latest" object. A failed or empty fetch keeps
     * the previous snapshot, so the cards go on showing it.
     */
    private JSONObject models;                          // последний модельный срез
    /**
     * Set only by a response whose status is "ok". Until then hemoCard shows its placeholder.
     */
    private JSONObject hemoData;                        // объёмы крови / VO2max
    /**
     * Each render replaces this box, and the pulse and rhythm fields below, with new views. A
     * fetch that returns late therefore writes into the newest card, not the one that started it.
     */
    private LinearLayout patternBox;                    // карта кардиоподписи (паттерны ЧСС)
    /**
     * Kept across renders instead of being recreated, so the last samples stay visible after a
     * rebuild.
     */
    private WaveformView heartWave;                     // реальный pleth при замере
    private TextView heartRhythm;                       // реальный ритм (при замере / = ЭКГ)
    private LinearLayout pulseBox;                      // параметры формы пульса
    /**
     * Bound to the main looper, so both runnables run on the UI thread and may touch views
     * directly.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        // Reposts itself after each run, so one post gives a fetch now and then every 30 s until
        // onPause removes it.
        @Override public void run() { fetchLatest(); timer.postDelayed(this, 30_000); }
    };

    /** Волна/ритм — на основе РЕАЛЬНОГО pleth с датчика при активном замере. */
    private final Runnable heartWaveTick = new Runnable() {
        @Override public void run() {
            Band b = Band.get();
            // New samples are pushed only during an active measurement. Otherwise the view keeps
            // whatever it last drew.
            if (heartWave != null && b != null && b.ppgActive) heartWave.setSamples(b.ppgWave());
            // Runs on every tick, so the rhythm label switches to the measuring message within
            // about 150 ms of a tap, without a full render.
            renderRhythm();
            timer.postDelayed(this, 150);
        }
    };

    /**
     * Multiplies by the display density and truncates. For example, 16 at density 2.75 gives 44
     * px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle s) {
        ScrollView sv = new ScrollView(getContext());
        sv.setBackgroundColor(Color.parseColor("#0B0F14"));
        list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int p = dp(16);
        list.setPadding(p, p, p, dp(90));
        sv.addView(list);
        // Builds the cards from whatever models and hemoData hold now. On a first creation both
        // are null and the cards show placeholders; on a recreated view the retained fields show
        // at once.
        render();
        return sv;
    }

    @Override public void onResume() {
        // The immediate post of refresh below also calls fetchLatest, so the snapshot is requested
        // right away and then every 30 s.
        super.onResume(); fetchLatest(); fetchHemo();
        timer.post(refresh);
        timer.post(heartWaveTick);
    }
    @Override public void onPause() {
        super.onPause();
        timer.removeCallbacks(refresh); timer.removeCallbacks(heartWaveTick);
        // Leaving the screen ends a running PPG measurement, matching the cancelled tick that drew
        // its wave.
        Band b = Band.get(); if (b != null && b.ppgActive) b.stopPpg();
    }

    private void fetchLatest() {
        new Thread(() -> {
            try {
                // Only spaces are escaped, as %20; other characters go into the path unchanged.
                String dev = QuavinorApi.deviceKey(getContext()).replace(" ", "%20");
                QuavinorApi.Response r = QuavinorApi.getJson("/v1/models/" + dev + "/latest", null);
                // Any exception, including a body that is not JSON, is swallowed below, and models
                // keeps its old value.
                JSONObject o = new JSONObject(r.body).optJSONObject("latest");
                if (o != null) { models = o; runUi(this::render); }
            } catch (Exception ignored) { }
        }).start();
    }

    /**
     * Background fetches can finish after the fragment is detached. The update is dropped then,
     * and also when the fragment is detached before the posted update runs.
     */
    private void runUi(Runnable r) { if (isAdded() && getActivity() != null) getActivity().runOnUiThread(() -> { if (isAdded()) r.run(); }); }

    private void render() {
        if (list == null) return;
        // Everything is rebuilt on each call. Building the pulse and pattern cards also starts
        // their fetches, so every 30-second refresh that reaches render requests those two
        // endpoints again.
        list.removeAllViews();
        list.addView(header("🫀 Сердце и сосуды"));

        // Доступно с устройства (моментально)
        list.addView(measureBar());
        list.addView(ecgCard());
        list.addView(rhythmWaveCard());
        list.addView(pulseQualitiesCard());
        // The «Пульс» card opens the pulse screen the pulse-qualities hint points to.
        View pulseCard = metric("Пульс", pulse(), "уд/мин", "#00E5A0");
        pulseCard.setOnClickListener(v -> startActivity(new Intent(getContext(), PulseDetailActivity.class)));
        list.addView(pulseCard);

        // На расчётах (ждём данных)
        list.addView(metric("HRV (вариабельность)", mInt("hrv_rmssd", "hrv", "ecg_rmssd"), "мс", "#4DA3FF"));
        list.addView(metric("Стресс", mInt("stress"), "", "#FF6B6B"));
        list.addView(metric("SpO₂", mInt("spo2"), "%", "#00E5A0"));
        list.addView(metric("Сосудистый возраст", mInt("vascular_age"), "лет", "#F2B24B"));
        // Starts the pattern fetch. Until it answers, the card shows its prompt text.
        list.addView(cardioIdentityCard());

        // Reads hemoData at build time. fetchHemo calls render itself once data arrives, so the
        // card picks it up then.
        list.addView(hemoCard());
    }

    /** Качество пульсовой волны — признаки формы пульса с сервера. */
    private View pulseQualitiesCard() {
        LinearLayout c = card();
        TextView t = new TextView(getContext()); t.setText("〰️ Качества пульса"); t.setTextSize(15);
        t.setTypeface(null, Typeface.BOLD); t.setTextColor(Color.parseColor("#E6EDF3"));
        t.setPadding(0, 0, 0, dp(8)); c.addView(t);
        pulseBox = new LinearLayout(getContext()); pulseBox.setOrientation(LinearLayout.VERTICAL);
        pulseBox.addView(pText("Сделайте замер на экране «Пульс» — 60 секунд", 13, "#7D8B99", false));
        c.addView(pulseBox);
        // The card is returned with its prompt first. renderPulse later replaces the contents of
        // whatever pulseBox points to when the response arrives.
        fetchPulse();
        return c;
    }
    private void fetchPulse() {
        // Here the device key is read on the calling UI thread before the worker starts, unlike
        // fetchLatest and fetchHemo.
        String dev = QuavinorApi.deviceKey(getContext()).replace(" ", "%20");
        new Thread(() -> { try {
            QuavinorApi.Response r = QuavinorApi.getJson("/v1/models/" + dev + "/pulse", null);
            // p is null when the response has no "pulse" object. The update still runs, and
            // renderPulse then puts back the prompt.
            JSONObject p = new JSONObject(r.body).optJSONObject("pulse");
            runUi(() -> renderPulse(p));
        } catch (Exception ignored) { } }).start();
    }
    /**
     * The name takes all leftover width (zero width with weight 1), so the bold monospace value
     * sits at the right edge. The optional norm text goes on its own line below the row.
     */
    private void pulseRow(String name, String value, String norm) {
        LinearLayout row = new LinearLayout(getContext()); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(6), 0, dp(6));
        TextView n = pText(name, 13, "#7D8B99", false);
        n.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView v = pText(value, 14, "#E6EDF3", true); v.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        row.addView(n); row.addView(v); pulseBox.addView(row);
        if (norm != null) pulseBox.addView(pText(norm, 11, "#5A6673", false));
    }
    private String num(JSONObject p, String k, String unit) {
        // isNull is true for a missing key as well as a JSON null, and both show "—". Values go
        // through optDouble, so an integer 150 prints as "150.0 мс". An empty unit adds no
        // trailing space.
        return p.isNull(k) ? "—" : (p.optDouble(k) + (unit.isEmpty() ? "" : " " + unit));
    }
    private void renderPulse(JSONObject p) {
        if (pulseBox == null) return;
        pulseBox.removeAllViews();
        if (p == null) {
            pulseBox.addView(pText("Сделайте замер на экране «Пульс» — 60 секунд", 13, "#7D8B99", false));
            return;
        }
        pulseRow("Наполнение (перфузия)", num(p, "perfusion_index", "%"), "норма 0,2–20 %");
        pulseRow("Скорость подъёма", num(p, "crest_time_ms", "мс"), "норма 100–200 мс");
        pulseRow("Ширина на полувысоте", num(p, "width_50_ms", "мс"), null);
        pulseRow("Дикротическая выемка", num(p, "notch_time_ms", "мс"), "тонус сосудов");
        pulseRow("Индекс аугментации", num(p, "augmentation_index", "%"), "отражённая волна");
        pulseRow("Индекс жёсткости", num(p, "stiffness_index", ""), "упругость артерий");
        // Unlike the rows above, which show "—" when a value is missing, this row is left out
        // entirely without a value.
        if (!p.isNull("pulse_arrival_ms")) {
            pulseRow("Время прихода (ЭКГ→PPG)", num(p, "pulse_arrival_ms", "мс"), "норма 80–400 мс");
        }
        // A missing quality counts as 0, which shows "качество 0%" in amber.
        double q = p.optDouble("quality", 0);
        // Quality at or above 0.8 is grey, below it amber. For example, 0.755 rounds to 76% and
        // shows amber. A missing beats count shows as 0.
        pulseBox.addView(pText("по " + p.optInt("beats") + " ударам · частота " + Math.round(p.optDouble("fs")) + " Гц · качество " + Math.round(q * 100) + "%", 11, q >= 0.8 ? "#5A6673" : "#F2B24B", false));
        // A reason line is added only when the server sends a non-null reason.
        if (!p.isNull("reason"))
            pulseBox.addView(pText("⚠ " + p.optString("reason"), 11, "#F2B24B", false));
    }

    /** Кардио-идентичность — карта ритмических паттернов ЧСС. */
    private View cardioIdentityCard() {
        LinearLayout c = card();
        TextView t = new TextView(getContext()); t.setText("🧬 КардиоИдентичность"); t.setTextSize(15);
        t.setTypeface(null, Typeface.BOLD); t.setTextColor(Color.parseColor("#E6EDF3"));
        t.setPadding(0, 0, 0, dp(8)); c.addView(t);
        patternBox = new LinearLayout(getContext()); patternBox.setOrientation(LinearLayout.VERTICAL);
        patternBox.addView(pText("Сделайте замер (ЭКГ или HRV) — здесь появится ваша кардио-подпись (паттерн ритма)", 13, "#7D8B99", false));
        c.addView(patternBox);
        // The fetch started here updates the card only if a patterns object comes back. Otherwise
        // this prompt stays.
        fetchPattern();
        return c;
    }

    /** Ритм сердца и волна пульса с датчика; тап запускает или останавливает замер. */
    private View rhythmWaveCard() {
        LinearLayout c = card();
        c.addView(pText("❤️ Ритм сердца · скрининг   (нажмите для замера)", 12, "#7D8B99", false));
        heartRhythm = pText("— нет данных", 20, "#7D8B99", true);
        heartRhythm.setPadding(0, dp(6), 0, 0);
        c.addView(heartRhythm);
        // создаём или переиспользуем, отцепив от прежнего родителя
        if (heartWave == null) heartWave = new WaveformView(getContext());
        else if (heartWave.getParent() instanceof ViewGroup)
            ((ViewGroup) heartWave.getParent()).removeView(heartWave);
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(70));
        wlp.topMargin = dp(8); heartWave.setLayoutParams(wlp);
        c.addView(heartWave);
        // A tap toggles the band's PPG measurement. It does nothing when Band.get() returns null.
        c.setOnClickListener(v -> {
            Band b = Band.get();
            if (b == null) return;
            if (b.ppgActive) b.stopPpg(); else b.startPpg();
        });
        renderRhythm();
        return c;
    }

    private void renderRhythm() {
        if (heartRhythm == null) return;
        Band b = Band.get();
        // While a measurement runs, this message overrides the model's rhythm flag.
        if (b != null && b.ppgActive) {
            heartRhythm.setText("⏱ Идёт замер… держите руку неподвижно");
            heartRhythm.setTextColor(Color.parseColor("#9AA4B2"));
            return;
        }
        // Only "irregular" and "regular" are recognised. Any other value, or none, shows "no
        // data".
        String af = mStr("afib_flag");
        if ("irregular".equals(af)) { heartRhythm.setText("🔴 Нерегулярный"); heartRhythm.setTextColor(Color.parseColor("#FF5470")); }
        else if ("regular".equals(af)) { heartRhythm.setText("🟢 Норма"); heartRhythm.setTextColor(Color.parseColor("#00E5A0")); }
        else { heartRhythm.setText("— нет данных"); heartRhythm.setTextColor(Color.parseColor("#7D8B99")); }
    }

    private View hemoCard() {
        LinearLayout c = card();
        c.addView(pText("❤️‍🩹 Гемодинамика · оценка", 12, "#7D8B99", false));
        // Copied to a local so the card reads one consistent object even if a worker replaces the
        // field meanwhile.
        JSONObject o = hemoData;
        if (o == null) {
            c.addView(pText("— нет данных (нужен пульс за день)", 14, "#7D8B99", true));
            return c;
        }
        // daily_liters goes through optInt, which truncates, so 7.9 shows as 7. The cardiac output
        // is printed as a raw double.
        TextView bigv = pText("≈ " + o.optDouble("co_avg_lpm") + " л/мин   ·   ≈ " + o.optInt("daily_liters") + " л/сут", 18, "#E6EDF3", true);
        bigv.setPadding(0, dp(6), 0, dp(4));
        c.addView(bigv);
        // Only hrr is checked for null. Other missing integers in the lines below show as 0.
        String hrr = o.isNull("hrr") ? "—" : String.valueOf(o.optInt("hrr"));
        c.addView(pText("VO₂max ~" + o.optDouble("vo2max_est") + " · пульс покоя " + o.optInt("hr_rest") + " · макс " + o.optInt("hr_max"), 12, "#9AA4B2", false));
        c.addView(pText("серд. индекс " + o.optDouble("cardiac_index") + " · резерв " + o.optInt("hr_reserve") + " · восст. пульса " + hrr, 12, "#9AA4B2", false));
        return c;
    }

    private void fetchHemo() {
        new Thread(() -> {
            try {
                String dev = QuavinorApi.deviceKey(getContext()).replace(" ", "%20");
                QuavinorApi.Response r = QuavinorApi.getJson("/v1/models/" + dev + "/hemodynamics", null);
                JSONObject o = new JSONObject(r.body);
                // A response with any other status leaves the previous hemoData in place and skips
                // the re-render.
                if ("ok".equals(o.optString("status"))) { hemoData = o; runUi(this::render); }
            } catch (Exception ignored) { }
        }).start();
    }

    private TextView pText(String s, int size, String colorHex, boolean bold) {
        TextView v = new TextView(getContext());
        v.setText(s); v.setTextSize(size); v.setTextColor(Color.parseColor(colorHex));
        if (bold) v.setTypeface(null, Typeface.BOLD);
        return v;
    }

    /**
     * The patterns object is nested under "cardio". Both levels must exist before anything is
     * rendered.
     */
    private void fetchPattern() {
        String dev = QuavinorApi.deviceKey(getContext()).replace(" ", "%20");
        new Thread(() -> {
            try {
                QuavinorApi.Response r = QuavinorApi.getJson("/v1/models/" + dev + "/cardio", null);
                JSONObject c = new JSONObject(r.body).optJSONObject("cardio");
                JSONObject pat = (c == null) ? null : c.optJSONObject("patterns");
                if (pat != null) {
                    runUi(() -> renderPattern(pat));
                }
            } catch (Exception ignored) { }
        }).start();
    }

    private void renderPattern(JSONObject pat) {
        if (patternBox == null) return;
        patternBox.removeAllViews();
        // A missing dominant code becomes "—", which patName shows as "🧬 —".
        String dom = pat.optString("dominant", "—");
        String TXT = "#EAF5EF"; String MUT = "#7FA899";
        patternBox.addView(pText(patName(dom), 17, TXT, true));
        String interp = pat.optString("interpretation", "");
        if (!interp.isEmpty()) patternBox.addView(pText(interp, 13, MUT, false));
        JSONObject sym = pat.optJSONObject("symbolic");
        if (sym != null) {
            // Each share defaults to 0 when its key is absent, and bar then draws only its minimum
            // sliver.
            patternBox.addView(bar("0V — симпатика (жёсткий)", sym.optDouble("0V", 0), 0xFFFF6B6B));
            patternBox.addView(bar("1V — смешанный", sym.optDouble("1V", 0), 0xFFF5B94D));
            patternBox.addView(bar("2LV — плавные волны", sym.optDouble("2LV", 0), 0xFF4DA3FF));
            patternBox.addView(bar("2UV — быстрые чередования", sym.optDouble("2UV", 0), 0xFF00E5A0));
        }
        // The entropy line is shown only when the key is present and non-null.
        if (!pat.isNull("sample_entropy")) {
            TextView e = pText("🌀 Энтропия (сложность): " + pat.optDouble("sample_entropy", 0), 13, MUT, false);
            e.setPadding(0, dp(8), 0, 0); patternBox.addView(e);
        }
    }

    private View bar(String label, double pct, int color) {
        LinearLayout r = new LinearLayout(getContext()); r.setOrientation(LinearLayout.VERTICAL); r.setPadding(0, dp(7), 0, 0);
        r.addView(pText(label + "  —  " + Math.round(pct) + "%", 12, "#7FA899", false));
        View fill = new View(getContext()); fill.setBackgroundColor(color);
        // The bar scales against the screen width less 60 dp. At 1080 px and density 3, full is
        // 900 px, so 25% draws 225 px.
        int full = getResources().getDisplayMetrics().widthPixels - dp(60);
        // A floor of 3 dp keeps a 0% bar visible. Values above 100% run past full.
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams((int) Math.max(dp(3), pct / 100.0 * full), dp(7));
        flp.topMargin = dp(3); fill.setLayoutParams(flp); r.addView(fill);
        return r;
    }

    /**
     * Maps the four known pattern codes to labeled titles. Any other code is shown as it comes,
     * after a generic icon.
     */
    private static String patName(String d) {
        switch (d) {
            case "0V": return "🔴 0V — жёсткий монотонный ритм";
            case "1V": return "🟡 1V — смешанный ритм";
            case "2LV": return "🔵 2LV — плавные волны";
            case "2UV": return "🟢 2UV — быстрые чередования";
            default: return "🧬 " + d;
        }
    }

    // ── Замеры датчиками по одному нажатию ─────────────────
    private View measureBar() {
        LinearLayout c = card();
        TextView t = new TextView(getContext()); t.setText("Замеры"); t.setTextSize(13);
        t.setTypeface(null, Typeface.BOLD); t.setTextColor(Color.parseColor("#E6EDF3"));
        c.addView(t);
        // Each button opens its measurement dialog with the current context. The dialogs are
        // independent of the live PPG toggle on the rhythm card.
        c.addView(measureButton("❤  Снять ЭКГ", "#00E5A0", () -> EcgMeasureDialog.show(getContext())));
        c.addView(measureButton("🫁  Снять SpO₂", "#4DA3FF", () -> Spo2MeasureDialog.show(getContext())));
        c.addView(measureButton("🧘  Снять HRV / Стресс", "#F2B24B", () -> PpgMeasureDialog.show(getContext())));
        return c;
    }

    private android.widget.Button measureButton(String label, String colorHex, Runnable action) {
        android.widget.Button b = new android.widget.Button(getContext());
        b.setText(label); b.setAllCaps(false); b.setTextSize(15);
        b.setTextColor(Color.parseColor("#0B0F14"));
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(Color.parseColor(colorHex)); bg.setCornerRadius(dp(10));
        b.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8); b.setLayoutParams(lp);
        // The click is ignored once the fragment has no context, such as after it is detached.
        b.setOnClickListener(v -> { if (getContext() != null) action.run(); });
        return b;
    }

    private TextView header(String t) {
        TextView h = new TextView(getContext());
        h.setText(t); h.setTextSize(22); h.setTypeface(null, Typeface.BOLD);
        h.setTextColor(Color.parseColor("#E6EDF3"));
        h.setPadding(0, dp(4), 0, dp(12));
        return h;
    }

    /**
     * Shared card container used by every section: rounded dark background, inner padding and a
     * gap below.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(getContext());
        c.setOrientation(LinearLayout.VERTICAL);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(Color.parseColor("#12181F")); bg.setCornerRadius(dp(14)); c.setBackground(bg);
        int p = dp(16); c.setPadding(p, dp(14), p, dp(14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(10); c.setLayoutParams(lp);
        return c;
    }

    private View metric(String title, String value, String unit, String colorHex) {
        LinearLayout c = card();
        TextView t = new TextView(getContext()); t.setText(title); t.setTextSize(13);
        t.setTextColor(Color.parseColor("#7D8B99"));
        c.addView(t);
        TextView v = new TextView(getContext()); v.setTextSize(26); v.setTypeface(null, Typeface.BOLD);
        // A null or empty value shows "—" in a muted color, and the unit is dropped.
        boolean has = value != null && !value.isEmpty();
        v.setText(has ? (value + (unit.isEmpty() ? "" : " " + unit)) : "—");
        v.setTextColor(Color.parseColor(has ? colorHex : "#4C5A67"));
        v.setPadding(0, dp(4), 0, 0);
        c.addView(v);
        return c;
    }

    /** ЭКГ-карточка: подсказка до замера, потом — ЧСС, HRV, ритм и давность замера. */
    private View ecgCard() {
        LinearLayout c = card();
        TextView t = new TextView(getContext()); t.setText("ЭКГ (одноканальная)"); t.setTextSize(13);
        t.setTextColor(Color.parseColor("#7D8B99")); c.addView(t);
        TextView res = new TextView(getContext()); res.setTextSize(15);
        res.setTextColor(Color.parseColor("#E6EDF3")); res.setPadding(0, dp(6), 0, dp(10));
        // Without an ECG heart rate the whole result is replaced by the prompt, even if other ECG
        // fields exist.
        String hr = mStr("ecg_hr");
        if (hr == null) {
            res.setText("Нет замера — нажмите «Снять ЭКГ»");
            res.setTextColor(Color.parseColor("#7D8B99"));
        } else {
            StringBuilder line = new StringBuilder("ЧСС по ЭКГ " + hr + " уд/мин");
            String rmssd = mStr("ecg_rmssd");
            if (rmssd != null) line.append("  ·  HRV ").append(rmssd).append(" мс");
            String rhythm = mStr("ecg_rhythm");
            // Any rhythm value other than "irregular" is shown as an even rhythm.
            if (rhythm != null) line.append("  ·  ").append("irregular".equals(rhythm) ? "ритм нерегулярный ⚠️" : "ритм ровный");
            String age = mStr("ecg_age_min");
            if (age != null) line.append("   · ").append(age).append(" мин назад");
            res.setText(line.toString());
        }
        c.addView(res);
        return c;
    }

    /** Непустое строковое значение из JSON-среза модели (или null). */
    private String mStr(String key) {
        // has plus isNull guard against both a missing key and a JSON null before optString
        // converts the value to text.
        if (models != null && models.has(key) && !models.isNull(key)) {
            String v = models.optString(key, null);
            // An empty string counts as absent, so callers such as renderRhythm and ecgCard need
            // only a null check.
            return (v == null || v.isEmpty()) ? null : v;
        }
        return null;
    }

    /** Округлённое целое из среза модели по первому попавшемуся ключу (или null). */
    private String mInt(String... keys) {
        for (String k : keys) {
            // Rounds to the nearest whole number, so 71.5 gives "72" and 71.4 gives "71". The
            // first usable key wins even when later keys also hold values.
            if (models != null && models.has(k) && !models.isNull(k)) {
                try { return String.valueOf(Math.round(models.optDouble(k))); } catch (Exception e) { /* next */ }
            }
        }
        return null;
    }

    private String bp() {
        String hi = mInt("bp_sys"), lo = mInt("bp_dia");
        return (hi != null && lo != null) ? (hi + "/" + lo) : null;
    }

    private String pulse() {
        Band b = Band.get();
        // The band's live heart rate wins when it is set and above zero. Otherwise the snapshot's
        // heart_rate is rounded and used, or null gives "—".
        if (b != null && b.heartRate != null && b.heartRate > 0) return String.valueOf(b.heartRate);
        return mInt("heart_rate");
    }
}
