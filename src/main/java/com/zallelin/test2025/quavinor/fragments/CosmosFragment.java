/*
 * Builds this screen entirely in code, with no XML layout: a solar-rotation dial and a lunar-day
 * dial side by side, cards that open other activities, a Kp card and a list of space-weather
 * values. onCreateView creates the views and keeps the ones that change in fields. Each onResume
 * calls fetch, which requests "/v1/models/cosmos" on a new thread, takes the "latest" object and
 * passes it to render on the UI thread. render overwrites the fields, and any value the response
 * lacks shows "—". Because onResume comes after onCreateView in the fragment lifecycle, those
 * fields exist before render reads them.
 */
package com.zallelin.test2025.quavinor.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zallelin.test2025.R;
import com.zallelin.test2025.activity.CalendarActivity;
import com.zallelin.test2025.activity.CircadianActivity;
import com.zallelin.test2025.activity.HepaticActivity;
import com.zallelin.test2025.activity.HormonesActivity;
import com.zallelin.test2025.activity.SynchronyActivity;
import com.zallelin.test2025.quavinor.QuavinorApi;
import com.zallelin.test2025.quavinor.ui.RingView;

import org.json.JSONObject;

public class CosmosFragment extends Fragment {

    /**
     * Views that render rewrites after each fetch; the rest of the screen is static once
     * onCreateView returns.
     */
    private RingView dial, moonDial;
    private TextView dialCenter, moonDialCenter, calLine, moonLine, seasonVal;
    private TextView kpVal, kpSub, moonVal, flareVal, cmeVal, windVal, bzVal, ssnVal, updated;

    /**
     * Opaque ARGB colours (alpha FF). MINT marks a low Kp and AMBER a Kp of at least 5 in kpColor;
     * they also tint section labels and dials.
     */
    private static final int MINT = 0xFF00E6A2, AMBER = 0xFFF5B94D, COSMOS = 0xFF8FA0FF;

    /**
     * Converts density-independent units to pixels, truncating the fraction: at density 2.75,
     * dp(16) gives 44 pixels.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
    /**
     * setTextSize with a bare number uses sp, so sp is scaled text size. A null typeface with BOLD
     * gives the default family in bold.
     */
    private TextView text(String t, int sp, int color, boolean bold) {
        TextView tv = new TextView(getContext()); tv.setText(t); tv.setTextSize(sp); tv.setTextColor(color);
        if (bold) tv.setTypeface(null, android.graphics.Typeface.BOLD); return tv;
    }
    private int colorRes(int id) { return getResources().getColor(id); }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle s) {
        ScrollView scroll = new ScrollView(getContext());
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(20), dp(16), dp(24));
        scroll.addView(root);

        // Main and muted text colours, read once here and reused for every static label below.
        int t = colorRes(R.color.d_text), m = colorRes(R.color.d_muted);
        root.addView(text("🌌 Космос", 26, t, true));
        root.addView(pad(text("Космопогода и Солнечный Календарь (ГКК)", 13, m, false), 2, 16));

        // --- Two-column solar + lunar row ---
        LinearLayout cal = card();
        cal.addView(sectionLabel("☀ СОЛНЕЧНЫЙ", COSMOS));
        FrameLayout dialBox = new FrameLayout(getContext());
        // The box is a fixed 110dp square. The ring fills it (-1 is MATCH_PARENT), and the
        // wrap_content (-2) centre text is added later, so the FrameLayout draws it on top of the
        // ring.
        LinearLayout.LayoutParams dp110 = new LinearLayout.LayoutParams(dp(110), dp(110));
        dp110.gravity = Gravity.CENTER_HORIZONTAL; dp110.topMargin = dp(8); dialBox.setLayoutParams(dp110);
        // Until data arrives, the dial keeps these start values; render calls set again with the
        // same 27 and colour but the server's day.
        dial = new RingView(getContext()); dial.setStrokeDp(12); dial.set(4, 27, COSMOS);
        dialBox.addView(dial, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout centerTxt = new LinearLayout(getContext());
        centerTxt.setOrientation(LinearLayout.VERTICAL); centerTxt.setGravity(Gravity.CENTER);
        dialCenter = text("—", 22, t, true); dialCenter.setGravity(Gravity.CENTER);
        centerTxt.addView(dialCenter);
        centerTxt.addView(text("день оборота", 10, m, false));
        FrameLayout.LayoutParams ctp = new FrameLayout.LayoutParams(-2, -2);
        ctp.gravity = Gravity.CENTER; dialBox.addView(centerTxt, ctp);
        cal.addView(dialBox);
        calLine = text("—", 13, m, false); calLine.setGravity(Gravity.CENTER);
        cal.addView(pad(calLine, 10, 0));
        seasonVal = text("—", 14, AMBER, true); seasonVal.setGravity(Gravity.CENTER);
        cal.addView(pad(seasonVal, 6, 0));

        LinearLayout lunar = card();
        lunar.addView(sectionLabel("🌙 ЛУННЫЙ", AMBER));
        FrameLayout moonBox = new FrameLayout(getContext());
        LinearLayout.LayoutParams mbp = new LinearLayout.LayoutParams(dp(110), dp(110));
        mbp.gravity = Gravity.CENTER_HORIZONTAL; mbp.topMargin = dp(8); moonBox.setLayoutParams(mbp);
        // Same layout as the solar dial, with 30 in place of 27 and the amber colour.
        moonDial = new RingView(getContext()); moonDial.setStrokeDp(12); moonDial.set(1, 30, AMBER);
        moonBox.addView(moonDial, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout moonCtr = new LinearLayout(getContext());
        moonCtr.setOrientation(LinearLayout.VERTICAL); moonCtr.setGravity(Gravity.CENTER);
        moonDialCenter = text("—", 22, t, true); moonDialCenter.setGravity(Gravity.CENTER);
        moonCtr.addView(moonDialCenter);
        moonCtr.addView(text("лунный день", 10, m, false));
        FrameLayout.LayoutParams mctp = new FrameLayout.LayoutParams(-2, -2);
        mctp.gravity = Gravity.CENTER; moonBox.addView(moonCtr, mctp);
        lunar.addView(moonBox);
        moonLine = text("—", 13, m, false); moonLine.setGravity(Gravity.CENTER);
        lunar.addView(pad(moonLine, 10, 0));

        // place both side by side
        LinearLayout twoCol = new LinearLayout(getContext());
        twoCol.setOrientation(LinearLayout.HORIZONTAL);
        // Width 0 with weight 1 on both cards splits the row into equal halves, and the two 5dp
        // margins leave a 10dp gap between them.
        LinearLayout.LayoutParams lpLeft = new LinearLayout.LayoutParams(0, -2, 1f);
        // These params replace the full-width ones that card() set, so the two cards sit side by
        // side instead of each taking the whole width.
        lpLeft.topMargin = dp(14); lpLeft.rightMargin = dp(5); cal.setLayoutParams(lpLeft);
        LinearLayout.LayoutParams lpRight = new LinearLayout.LayoutParams(0, -2, 1f);
        lpRight.topMargin = dp(14); lpRight.leftMargin = dp(5); lunar.setLayoutParams(lpRight);
        twoCol.addView(cal); twoCol.addView(lunar);
        root.addView(twoCol);

        // --- circadian deep-dive link ---
        LinearLayout circ = card();
        circ.addView(sectionLabel("🌙 ЦИРКАДНЫЙ РИТМ — СОЛНЕЧНЫЙ ДЕНЬ", COSMOS));
        circ.addView(text("Соответствие сна и света твоему ритму: Alignment, фаза, регулярность, советы  →", 13, m, false));
        // Each link card starts its activity through an explicit Intent; the card has no other
        // content that reacts to taps.
        circ.setOnClickListener(v -> startActivity(new Intent(getContext(), CircadianActivity.class)));
        root.addView(circ);

        // --- hormones deep-dive link ---
        LinearLayout horm = card();
        horm.addView(sectionLabel("🧬 ГОРМОНЫ — НОЧНОЙ ПРОФИЛЬ", COSMOS));
        horm.addView(text("6 гормонов, что задаёт сон: score ночи, заключение после пробуждения, рекомендации и что даст прогресс сна  →", 13, m, false));
        horm.setOnClickListener(v -> startActivity(new Intent(getContext(), HormonesActivity.class)));
        root.addView(horm);

        // --- hepatic/metabolic deep-dive link ---
        LinearLayout hep = card();
        hep.addView(sectionLabel("🫄 ПЕЧЕНЬ · МЕТАБОЛИЧЕСКИЙ РИТМ", COSMOS));
        hep.addView(text("Фаза печени по глюкозе, расцепление с солнцем от поздней еды и чувствительность к углеводам по времени суток  →", 13, m, false));
        hep.setOnClickListener(v -> startActivity(new Intent(getContext(), HepaticActivity.class)));
        root.addView(hep);

        // --- rhythm synchrony link ---
        LinearLayout syn = card();
        syn.addView(sectionLabel("🌀 СИНХРОНИЯ РИТМОВ", COSMOS));
        syn.addView(text("Держат ли сон, печень, еда и пульс фазу вместе: порядок Курамто и фазовое колесо, привязка к солнцу  →", 13, m, false));
        syn.setOnClickListener(v -> startActivity(new Intent(getContext(), SynchronyActivity.class)));
        root.addView(syn);

        // --- Гелио-27 calendar deep-dive link ---
        LinearLayout helio = card();
        helio.addView(sectionLabel("📅 КАЛЕНДАРЬ ГЕЛИО-27", AMBER));
        helio.addView(text("Сутки от заката, месяц = оборот Солнца: час от заката, дата эры, микросезон и сетка оборота  →", 13, m, false));
        helio.setOnClickListener(v -> startActivity(new Intent(getContext(), CalendarActivity.class)));
        root.addView(helio);

        // --- big Kp card ---
        LinearLayout kp = card();
        kp.addView(sectionLabel("ГЕОМАГНИТНАЯ АКТИВНОСТЬ", MINT));
        // kpVal starts in MINT, but render recolours it through kpColor once a value arrives.
        kpVal = text("Kp —", 30, MINT, true); kp.addView(pad(kpVal, 6, 0));
        kpSub = text("прогноз —", 13, colorRes(R.color.d_muted), false); kp.addView(kpSub);
        root.addView(kp);

        // --- space weather parameters ---
        LinearLayout sw = card();
        sw.addView(sectionLabel("КОСМОПОГОДА", COSMOS));
        // kv adds a label/value row to the card and returns only the value view, which render
        // later fills.
        moonVal  = kv(sw, "🌙 Луна");
        flareVal = kv(sw, "☀ Вспышка (GOES)");
        cmeVal   = kv(sw, "💥 КВМ за 48ч");
        windVal  = kv(sw, "🌬 Солнечный ветер");
        bzVal    = kv(sw, "🧭 Bz");
        ssnVal   = kv(sw, "🌑 Солнечные пятна (SSN)");
        root.addView(sw);

        TextView note = text("Это контекст, а не диагноз. Мы не утверждаем, что Солнце управляет самочувствием — приложение показывает космопогоду, а личную чувствительность выявят твои собственные данные (HRV × Kp) со временем.", 12, colorRes(R.color.d_faint), false);
        note.setLineSpacing(0, 1.25f); root.addView(pad(note, 18, 8));
        updated = text("", 11, colorRes(R.color.d_faint), false); updated.setGravity(Gravity.CENTER);
        root.addView(pad(updated, 12, 0));

        return scroll;
    }

    // --- view helpers ---
    private TextView kv(LinearLayout parent, String label) {
        // The label gets width 0 and weight 1, so it takes all the free space and pushes the bold
        // value to the right edge of the row.
        LinearLayout row = new LinearLayout(getContext()); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(9), 0, dp(9));
        TextView l = text(label, 14, colorRes(R.color.d_muted), false);
        l.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        TextView v = text("—", 15, colorRes(R.color.d_text), true);
        row.addView(l); row.addView(v); parent.addView(row); return v;
    }
    private LinearLayout card() {
        // Every card is vertical, full width and 14dp below the previous view; the two-column row
        // replaces these layout params.
        LinearLayout c = new LinearLayout(getContext()); c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundResource(R.drawable.d_card); c.setPadding(dp(18), dp(16), dp(18), dp(18));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(14); c.setLayoutParams(lp); return c;
    }
    private TextView sectionLabel(String s, int color) {
        // The 4dp bottom padding separates the label from the card content; calling pad on this
        // view would replace it.
        TextView t = text(s, 11, color, true); t.setLetterSpacing(0.14f); t.setPadding(0, 0, 0, dp(4)); return t;
    }
    private TextView pad(TextView tv, int top, int bottom) {
        // Only the top and bottom padding are replaced, and they are given in dp; the left and
        // right padding stay as they were.
        tv.setPadding(tv.getPaddingLeft(), dp(top), tv.getPaddingRight(), dp(bottom)); return tv;
    }

    /**
     * Refetches on every resume, so returning to the screen refreshes the values; each call starts
     * a separate thread.
     */
    @Override public void onResume() { super.onResume(); fetch(); }

    private void fetch() {
        // Any network or JSON failure is swallowed, and the views keep their last values or
        // placeholders. A body without "latest" gives null, and render then returns at once.
        new Thread(() -> {
            try {
                QuavinorApi.Response r = QuavinorApi.getJson("/v1/models/cosmos", null);
                JSONObject latest = new JSONObject(r.body).optJSONObject("latest");
                // The response arrives on a worker thread, so the views are only touched through
                // runOnUiThread. The isAdded checks drop results that come back, or are run, after
                // the fragment has been detached.
                if (isAdded() && getActivity() != null) getActivity().runOnUiThread(() -> { if (isAdded()) render(latest); });
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * isNull is true both for a missing key and for JSON null. Otherwise optString turns a number
     * into text, so 3 becomes "3".
     */
    private String num(JSONObject o, String k) { return (o.isNull(k)) ? "—" : o.optString(k); }

    private void render(JSONObject o) {
        if (o == null || getContext() == null) return;
        // Truncated toward zero, and 0 when the key is missing, so the line then reads "CR 0".
        int cr = (int) o.optDouble("cr", 0);

        // solar rotation dial
        int rot = (int) Math.round(o.optDouble("rotation_day", 0));
        if (rot > 0) { dial.set(rot, 27, COSMOS); dialCenter.setText(String.valueOf(rot)); }
        // round1 keeps one decimal; a missing schwabe_year shows as "0.0 лет".
        calLine.setText("CR " + cr + "  ·  ☀ цикл Швабе " + round1(o.optDouble("schwabe_year", 0)) + " лет");
        seasonVal.setText("🌍 сезон: " + (o.optBoolean("storm_season", false) ? "буря-сезон" : "тихий"));

        // lunar day dial
        int ld = (int) Math.round(o.optDouble("lunar_day", 0));
        if (ld > 0) { moonDial.set(ld, 30, AMBER); moonDialCenter.setText(String.valueOf(ld)); }
        // Example: a moon_phase text, moon_illum 0.634 and moon_age 9.27 give the phase, then "
        // (63%)", then "  ·  возраст 9.3 сут".
        moonLine.setText(num(o, "moon_phase") + illum(o) + "  ·  возраст " + round1(o.optDouble("moon_age", 0)) + " сут");

        // big Kp
        double kp = o.optDouble("kp", -1);
        kpVal.setText(kp < 0 ? "Kp —" : "Kp " + round1(kp));
        kpVal.setTextColor(kpColor(kp));
        // The storm marker appears only when Kp is 5 or more; a missing Kp (-1) never adds it.
        kpSub.setText("прогноз (3 дня): " + num(o, "kp_forecast_max") + (kp >= 5 ? "  ·  ⚠ буря" : ""));

        // space weather key/value
        moonVal.setText(num(o, "moon_phase") + illum(o));
        flareVal.setText(num(o, "flare_class"));
        cmeVal.setText(num(o, "cme_count"));
        // The num check comes first because optDouble without a fallback gives NaN for a missing
        // key. A speed of 412.7 shows as "413 км/с".
        windVal.setText(num(o, "solar_wind_speed").equals("—") ? "—" : Math.round(o.optDouble("solar_wind_speed")) + " км/с");
        // Bz is printed with Java's default double text, so -3.2 shows as "-3.2 нТл", with no
        // rounding.
        bzVal.setText(num(o, "solar_wind_bz").equals("—") ? "—" : o.optDouble("solar_wind_bz") + " нТл");
        ssnVal.setText(!o.isNull("ssn") ? String.valueOf(Math.round(o.optDouble("ssn"))) : "—");

        // This text is set only after a successful render, so it stays empty when every fetch has
        // failed.
        updated.setText("обновлено с сервера");
    }

    /**
     * Multiplies the fraction by 100 and rounds, so 0.634 becomes "  (63%)". A missing value adds
     * nothing, which leaves the phase text alone.
     */
    private String illum(JSONObject o) { return o.isNull("moon_illum") ? "" : "  (" + Math.round(o.optDouble("moon_illum")*100) + "%)"; }
    /**
     * Rounds half up to one decimal: 2.67 becomes 26.7, which rounds to 27 and gives "2.7".
     */
    private String round1(double v) { return String.valueOf(Math.round(v * 10) / 10.0); }

    /**
     * The checks run from the highest threshold down, so the first match wins. Kp 6.3 is red, 5.0
     * is AMBER, 4.3 is light amber, 3.9 is MINT, and -1 is the muted colour.
     */
    private int kpColor(double kp) {
        if (kp < 0) return colorRes(R.color.d_muted);
        if (kp >= 6) return Color.parseColor("#FF6B6B");
        if (kp >= 5) return AMBER;
        if (kp >= 4) return Color.parseColor("#F5C36B");
        return MINT;
    }
}
