/*
 * Shows the circadian-rhythm screen: it fetches one JSON document for the device on a background
 * thread, converts its UTC timestamps into local hours of day using the offset that the same
 * response supplies, and draws them on a 12-hour dial followed by rows of text cards. onCreate
 * builds four fixed header views (title, subtitle, dial, legend), adds a placeholder and starts a
 * fetch. When the response contains a circadian object, fetch posts render to the UI thread;
 * render drops every view after the first four and rebuilds the rest. While the screen is resumed,
 * a Handler moves the dial's "now" hands every 30 seconds without refetching.
 */
package com.zallelin.test2025.activity;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zallelin.test2025.quavinor.QuavinorApi;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Экран «Циркадный ритм» — циферблат 1–12: сон дугой, рассвет/закат и еда метками, CBTmin точкой.
 * Данные — /circadian через QuavinorApi.
 */
public class CircadianActivity extends AppCompatActivity {

    /**
     * Vertical container inside the scroll view; render treats children 0..3 as the fixed header
     * and removes everything from index 4 on.
     */
    private LinearLayout root;
    private Dial dial;
    /**
     * Written by the worker thread in fetch and read on the UI thread in render; volatile makes
     * the new references visible across the two threads.
     */
    private volatile JSONObject cir, guidance, eating;
    /**
     * Offset from UTC in minutes, taken from tz_offset_min and added to every parsed timestamp in
     * lh; it stays 0 until a response with a circadian object arrives.
     */
    private int tz = 0;

    // ——— тема (тёмная + акцент) ———
    private int BG = Color.parseColor("#0B0910");
    private int CARD = Color.parseColor("#15101E");
    private int TXT = Color.parseColor("#F2ECDE");
    private int MUTED = Color.parseColor("#A2917A");
    private int  SUN = Color.parseColor("#FFC61A");

    /**
     * Converts dp to pixels and truncates the result, e.g. at density 2.75 dp(16) = 44.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(BG);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(20), dp(16), dp(28));
        sv.addView(root);
        setContentView(BottomNav.wrap(this, sv, 3));

        TextView t = big("🌙 Циркадный ритм", 24); t.setPadding(0,0,0,dp(2)); root.addView(t);
        root.addView(muted("Настенные часы 1–12: сон дугой, рассвет/закат и еда — метками. Оценка, не диагноз."));

        // Full width (-1 is MATCH_PARENT) and a fixed 300dp height; Dial centres its face in
        // whatever size it gets.
        dial = new Dial(this);
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(-1, dp(300));
        dl.topMargin = dp(10); dial.setLayoutParams(dl);
        root.addView(dial);
        // The legend is the fourth child, the last one that render keeps.
        root.addView(legend());

        // Sits at index 4 and later, so a successful render removes it; if the fetch fails, it
        // stays on screen.
        placeholder();
        // onResume, which follows onCreate, also calls fetch.
        fetch();
    }

    /** Текущее время суток в локальном времени устройства, 0..24. */
    private static double nowLocalH() {
        // Uses the device's default time zone rather than the server's tz, e.g. 14:45 becomes
        // 14.75; seconds are ignored.
        java.util.Calendar c = java.util.Calendar.getInstance();
        return c.get(java.util.Calendar.HOUR_OF_DAY) + c.get(java.util.Calendar.MINUTE) / 60.0;
    }

    /**
     * Created without a Looper argument while the activity is being constructed on the main
     * thread, so the ticks run on the UI thread and may touch the view.
     */
    private final Handler clock = new Handler();
    private final Runnable clockTick = new Runnable() {
        @Override
        public void run() { if (dial != null) dial.tickNow(nowLocalH()); clock.postDelayed(this, 30000L); }
    };
    /**
     * Removing first keeps repeated resumes from starting a second tick chain; each resume also
     * refetches.
     */
    @Override protected void onResume() { super.onResume(); fetch(); clock.removeCallbacks(clockTick); clock.post(clockTick); }
    /**
     * Stops the tick chain while the screen is not in the foreground.
     */
    @Override protected void onPause() { super.onPause(); clock.removeCallbacks(clockTick); }

    private void fetch() {
        // The key is placed in the URL path, so spaces become %20; no other characters are
        // escaped.
        final String dev = QuavinorApi.deviceKey(this).replace(" ", "%20");
        new Thread(() -> {
            try {
                // Each fetch starts its own thread. Any network or JSON exception is swallowed,
                // which leaves the current views as they are.
                QuavinorApi.Response r = QuavinorApi.getJson("/v1/models/" + dev + "/circadian", null);
                JSONObject o = new JSONObject(r.body);
                JSONObject c = o.optJSONObject("circadian");
                // guidance and eating are replaced even when the response has no circadian object,
                // but in that case render is not posted.
                guidance = o.optJSONObject("guidance");
                eating = o.optJSONObject("eating_window");
                // tz is set before render is posted, so render's conversions use the new offset.
                if (c != null) { cir = c; tz = c.optInt("tz_offset_min", 0); runOnUiThread(this::render); }
            } catch (Exception e) { /* покажем плейсхолдер */ }
        }).start();
    }

    // ——— легенда ———
    private TextView legend() {
        // Each pair holds a bullet colour and a label; the colours match the paints used on the
        // dial.
        String[][] items = {{"#5B6CFF"," Сон    "},{"#FFC61A"," Эталон сна ◌    "},
                {"#FF9F43"," Питание    "},{"#F5B94D"," Светлое время    "},{"#FF6B6B"," Мин. темп. (CBTmin)    "},{"#FFFFFF"," Сейчас"}};
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (String[] it : items) {
            // The span covers only the bullet, so the label keeps the TextView's muted colour.
            int s = sb.length(); sb.append("●"); sb.setSpan(new ForegroundColorSpan(Color.parseColor(it[0])), s, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(it[1]);
        }
        TextView t = new TextView(this); t.setText(sb); t.setTextColor(MUTED); t.setTextSize(12); t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setPadding(0, dp(6), 0, 0); return t;
    }

    // ——— время: ISO (UTC) → локальные часы 0..24 ———
    private Long epoch(String iso) {
        if (iso == null || iso.isEmpty()) return null;
        // Keeps only "yyyy-MM-ddTHH:mm:ss" and drops fractional seconds and any zone suffix, so
        // "…T23:10:00.123Z" parses as 23:10:00, always read as UTC. Parse failures return null.
        String s = iso.length() > 19 ? iso.substring(0, 19) : iso;
        try { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
              f.setTimeZone(TimeZone.getTimeZone("UTC")); return f.parse(s).getTime(); }
        catch (Exception e) { return null; }
    }
    /**
     * Shifts UTC epoch milliseconds by tz and takes the hour and minute of the day. Example: 23:10
     * UTC with tz = 180 gives 02:10, so h = 2, m = 10 and the result is about 2.167. Seconds are
     * dropped, and the +24 keeps negative remainders inside 0..24.
     */
    private Double lh(String iso) {
        Long e = epoch(iso); if (e == null) return null;
        long ml = e + tz * 60000L;
        long h = (ml / 3600000L) % 24, m = (ml / 60000L) % 60;
        return (h + m / 60.0 + 24.0) % 24.0;
    }
    /**
     * Rounds to the nearest minute and wraps 24 to 0, e.g. 23.999 becomes 1440 minutes and then
     * "00:00"; null gives a dash.
     */
    private String hm(Double h) {
        if (h == null) return "—";
        long t = Math.round(h * 60);
        int hh = (int) (t / 60) % 24, mm = (int) (t % 60);
        return String.format(Locale.US, "%02d:%02d", hh, mm);
    }
    /**
     * Shifts by dh and wraps into 0..24 before formatting, e.g. h = 23, dh = 2 gives "01:00".
     */
    private String hmShift(Double h, double dh) { return h == null ? "—" : hm(((h + dh) % 24 + 24) % 24); }
    /** "HH:MM" → часы суток (дробные). */
    private Double parseHM(String s) {
        if (s == null || s.isEmpty()) return null;
        // "07:30" becomes 7.5; input without a colon fails on p[1] and returns null.
        try { String[] p = s.trim().split(":"); return Integer.parseInt(p[0]) + Integer.parseInt(p[1]) / 60.0; }
        catch (Exception e) { return null; }
    }

    private void render() {
        // Reads the volatile field once, so the whole pass uses one snapshot. It then strips all
        // views after the four header children before adding new ones.
        JSONObject c = cir; if (c == null) return;
        while (root.getChildCount() > 4) root.removeViewAt(4);

        Double mid = lh(c.optString("sleep_midpoint", null));
        // A missing duration defaults to 480 minutes (8 h) for the arc geometry.
        double durH = c.optInt("sleep_duration_min", 480) / 60.0;
        // Onset and offset are the midpoint minus and plus half the duration, wrapped. Example:
        // mid = 3.5 and 7.5 h give onset -0.25, which wraps to 23.75, and offset 7.25.
        Double onset = mid == null ? null : ((mid - durH / 2) % 24 + 24) % 24;
        Double offset = mid == null ? null : ((mid + durH / 2) % 24 + 24) % 24;
        Double sr = lh(c.optString("sunrise", null)), ss = lh(c.optString("sunset", null));
        Double cbt = lh(c.optString("phase_cbtmin", null));
        JSONObject e = eating;
        // optDouble returns NaN for a value that is not numeric; Dial checks for NaN before
        // drawing the eating layer.
        Double eatF = e != null && e.has("first_h") ? e.optDouble("first_h") : null;
        Double eatL = e != null && e.has("last_h") ? e.optDouble("last_h") : null;
        // The label depends only on the midpoint hour, e.g. mid = 3.0 falls in the 2.5..4.5 band.
        String chrono = mid == null ? "" : mid < 2.5 ? "🐦 Жаворонок" : mid < 4.5 ? "🦉 Сова" : "🦉 Поздняя сова";

        // Эталонное окно (PRC): отбой = закат + 2.5ч, подъём = восход; длительность зажата 7–8.5ч
        Double refOn = null, refOff = null;
        // Example: sunset 20.5 and sunrise 5.0 give on = 23.0 and off = 5.0, a 6 h window, so off
        // becomes 6.5. Sunset 17 and sunrise 8 give 12.5 h, so on moves to 8 - 8.5 = -0.5, which
        // wraps to 23.5.
        if (sr != null && ss != null) {
            double on = (ss + 2.5) % 24, off = sr % 24;
            double dur = (((off - on) % 24) + 24) % 24;
            if (dur < 7) off = (on + 7.5) % 24;          // окно короче 7ч — удлиняем до 7.5ч
            else if (dur > 8.5) on = (((off - 8.5) % 24) + 24) % 24;
            refOn = on; refOff = off;
        }
        // Passes the current time so the hands appear at once instead of waiting for the next
        // tick.
        dial.set(sr, ss, onset, offset, cbt, nowLocalH(), chrono, eatF, eatL, refOn, refOff);

        // легенда циферблата — слои читаются однозначно
        section("ℹ️ Как читать циферблат");
        TextView how = new TextView(this);
        how.setText("Настенные часы 1–12, стрелки показывают текущее время.\n\n"
                + "• 🟦 сон — дуга между часами (напр. с 1 до 7)\n"
                + "• ☀ рассвет · 🌇 закат — с временем (свет длиннее 12ч, поэтому метками, а не дугой)\n"
                + "• 🍽 питание — первый и последний приём\n"
                + "• 🔴 точка — самый глубокий сон (мин. темп. тела)\n"
                + "• ◌ золотой пунктир — эталонное (идеальное) окно сна");
        how.setTextColor(TXT); how.setTextSize(13); how.setBackgroundColor(CARD);
        how.setPadding(dp(14), dp(12), dp(14), dp(12)); how.setLineSpacing(dp(3), 1f);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1, -2); hlp.topMargin = dp(4);
        how.setLayoutParams(hlp); root.addView(how);

        // эталонный ритм vs ваш
        if (refOn != null && refOff != null) {
            section("🎯 Эталонный ритм vs ваш");
            double refDur = (((refOff - refOn) % 24) + 24) % 24;
            row("Идеальное окно сна", hm(refOn) + " – " + hm(refOff) + "  ·  " + String.format(Locale.US, "%.1fч", refDur));
            if (onset != null) {
                // Signed shortest difference in the range -12..12. Example: onset 0.5 and refOn
                // 23.0 give -10.5, which wraps to 13.5, and then 1.5, meaning 1.5 h later than the
                // reference.
                double d = (((onset - refOn + 12) % 24) + 24) % 24 - 12;   // сдвиг отбоя, со знаком
                String verdict;
                // 0.42 h is about 25 minutes of tolerance in either direction.
                if (Math.abs(d) < 0.42) verdict = "совпадает с эталоном 👍";
                else if (d > 0) verdict = String.format(Locale.US, "позже эталона на %.1fч — сдвиньте отбой раньше", d);
                else verdict = String.format(Locale.US, "раньше эталона на %.1fч", -d);
                row("Ваш отбой", hm(onset) + "  ·  " + verdict);
            }
            if (offset != null) row("Ваш подъём", hm(offset));
            TextView note = new TextView(this);
            note.setText("Эталон — идеальное окно сна, привязанное к солнечной ночи (рекомендация фазовой кривой PRC). "
                    + "Золотой пунктир на циферблате — эталон, синяя дуга — ваш фактический сон; зазор между ними и есть смещение ритма. "
                    + "Ориентир, не диагноз.");
            note.setTextColor(MUTED); note.setTextSize(12); note.setBackgroundColor(CARD);
            note.setPadding(dp(14), dp(10), dp(14), dp(12)); note.setLineSpacing(dp(3), 1f);
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-1, -2); nlp.topMargin = dp(4);
            note.setLayoutParams(nlp); root.addView(note);
        }

        // ——— окно питания сегодня ———
        section("🍽 Окно питания (сегодня)");
        if (e != null) {
            row("Первый → последний приём", e.optString("first", "—") + " – " + e.optString("last", "—"));
            // span_min is split into hours and minutes, e.g. 605 is shown as "10ч 5м".
            int span = e.optInt("span_min", 0);
            row("Длина окна", (span / 60) + "ч " + (span % 60) + "м · приёмов: " + e.optInt("meals", 0));
        } else row("Записей о еде сегодня нет", "—");

        // ——— карточки метрик ———
        double al = c.optDouble("alignment_score", -1);
        section("🎯 Согласованность");
        LinearLayout ac = new LinearLayout(this); ac.setOrientation(LinearLayout.HORIZONTAL);
        ac.setBackgroundColor(CARD); ac.setPadding(dp(16), dp(14), dp(16), dp(14));
        ac.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, -2); alp.topMargin = dp(4); ac.setLayoutParams(alp);
        // alignment_score defaults to -1 when missing, and any negative value shows a dash. Values
        // of 66 and above are green, 40..66 amber and the rest red.
        TextView big = new TextView(this); big.setText(al < 0 ? "—" : String.valueOf(Math.round(al)));
        big.setTextSize(40); big.setTypeface(null, Typeface.BOLD);
        big.setTextColor(al < 0 ? MUTED : Color.parseColor(al >= 66 ? "#00E5A0" : al >= 40 ? "#F5B94D" : "#FF6B6B"));
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-2, -2, 0); bl.rightMargin = dp(14);
        big.setLayoutParams(bl); ac.addView(big);
        // Treats phase_confidence as a fraction and shows it as a rounded percent, e.g. 0.734 is
        // shown as 73%.
        int conf = (int) Math.round(c.optDouble("phase_confidence", 0) * 100);
        TextView sd = muted("Alignment Score · сон vs солнечный день.\nУверенность оценки фазы " + conf + "%");
        sd.setPadding(0, 0, 0, 0); ac.addView(sd);
        root.addView(ac);

        section("🌙 Сон и фаза");
        row("Середина сна", hm(mid));
        // isNull is true for a missing key as well as JSON null. Hours come from the truncated
        // durH and minutes from the raw value, e.g. 455 is shown as "7ч 35м".
        row("Длительность", c.isNull("sleep_duration_min") ? "—" : ((int) durH) + "ч " + (c.optInt("sleep_duration_min") % 60) + "м");
        row("Фаза (CBTmin)", hm(cbt));
        // The value is formatted as an hour of day directly, without the tz shift used for
        // timestamps.
        row("Хронотип (MSFsc)", c.isNull("chronotype_msfsc") ? "—" : hm(c.optDouble("chronotype_msfsc")));
        row("Восход · Закат", hm(sr) + " · " + hm(ss));

        section("📏 Регулярность");
        row("SRI (регулярность)", c.isNull("sri") ? "—" : String.valueOf(Math.round(c.optDouble("sri"))));
        row("Социальный джетлаг", c.isNull("social_jetlag_min") ? "—" : c.optInt("social_jetlag_min") + " мин");

        // ——— направленный гид (PRC) ———
        JSONObject g = guidance;
        if (g != null) {
            section("↔ Рекомендация фазы (PRC)");
            TextView vb = big(g.optString("verdict", "—"), 17);
            // Only direction "aligned" turns the verdict green; any other value uses the accent
            // colour.
            vb.setTextColor("aligned".equals(g.optString("direction")) ? Color.parseColor("#00E5A0") : SUN);
            vb.setBackgroundColor(CARD); vb.setPadding(dp(14), dp(14), dp(14), dp(14));
            LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(-1, -2); vlp.topMargin = dp(4);
            vb.setLayoutParams(vlp); root.addView(vb);

            section("✅ Что сделать сегодня");
            JSONArray la = g.optJSONArray("light_am");
            // Reads the first two elements as start and end; a missing element becomes an empty
            // string.
            action("☀️", "Яркий свет (утро)", la != null ? la.optString(0) + "–" + la.optString(1) : "—");
            action("🌙", "Затемнение (DLMO)", g.isNull("winddown") ? "—" : "с " + g.optString("winddown"));
            action("☕", "Кофеин-стоп", g.isNull("caffeine_stop") ? "—" : "после " + g.optString("caffeine_stop"));
            action("🍽", "Ужин закрыть", g.isNull("dinner_close") ? "—" : "к " + g.optString("dinner_close"));
            JSONArray sw = g.optJSONArray("sleep_window");
            action("🛏", "Окно сна", sw != null ? sw.optString(0) + "–" + sw.optString(1) : "—");
            action("💡", "Свет избегать после", g.isNull("evening_light_after") ? "—" : g.optString("evening_light_after"));
        }

        // The footer is always the last view added.
        root.addView(muted("Свет-совет строит только солнечный день. Тот же вердикт и окна — в кабинете и Grafana (один источник). Солнечная активность — отдельный слой, не совет по здоровью."));
    }

    /**
     * Added only by onCreate, at index 4, so render removes it together with the earlier content.
     */
    private void placeholder() {
        section("Данные"); root.addView(muted("Нужны ночи ношения браслета — оценка ритма появится после сбора. Носите браслет ночью для точной фазы."));
    }

    // ——— строительные блоки ———
    private void section(String t) { TextView s = big(t, 15); s.setTextColor(SUN); s.setPadding(0, dp(20), 0, dp(6)); root.addView(s); }
    /**
     * The label has weight 1 and takes the leftover width, which pushes the bold value to the
     * right at its natural width.
     */
    private void row(String l, String v) {
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setBackgroundColor(CARD);
        r.setPadding(dp(14), dp(11), dp(14), dp(11));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(4); r.setLayoutParams(lp);
        TextView a = new TextView(this); a.setText(l); a.setTextColor(MUTED); a.setTextSize(14);
        a.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        TextView b = new TextView(this); b.setText(v); b.setTextColor(TXT); b.setTextSize(15); b.setTypeface(null, Typeface.BOLD);
        r.addView(a); r.addView(b); root.addView(r);
    }
    /**
     * Same layout as row, with an icon in front and the value in the accent colour.
     */
    private void action(String ic, String l, String v) {
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setBackgroundColor(CARD);
        r.setPadding(dp(14), dp(12), dp(14), dp(12)); r.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(4); r.setLayoutParams(lp);
        TextView i = new TextView(this); i.setText(ic); i.setTextSize(20); i.setPadding(0, 0, dp(12), 0); r.addView(i);
        TextView a = new TextView(this); a.setText(l); a.setTextColor(TXT); a.setTextSize(14); a.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1)); r.addView(a);
        TextView b = new TextView(this); b.setText(v); b.setTextColor(SUN); b.setTextSize(15); b.setTypeface(null, Typeface.BOLD); r.addView(b);
        root.addView(r);
    }
    private TextView big(String t, int sp) { TextView x = new TextView(this); x.setText(t); x.setTextColor(TXT); x.setTextSize(sp); x.setTypeface(null, Typeface.BOLD); return x; }
    private TextView muted(String t) { TextView x = new TextView(this); x.setText(t); x.setTextColor(MUTED); x.setTextSize(12); x.setPadding(0, dp(10), 0, 0); return x; }

    // ═══════════════════════════════════════════════════════════
    // Циферблат 12ч: 12 сверху, час отображается как (h mod 12).
    // Сон — дугой через полночь; метки на окружности.
    // ═══════════════════════════════════════════════════════════
    static class Dial extends android.view.View {
        /**
         * One Paint serves all drawing, so each step sets its own style, colour, width, cap and
         * text settings, and the path effect, typeface and cap are reset after use so they do not
         * leak into later layers.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * A null field means its layer is skipped in onDraw.
         */
        Double sr, ss, on, off, cbt, eatF, eatL, refOn, refOff; String chrono;
        /**
         * NaN until set or tickNow runs; the hands are drawn only when this is a number.
         */
        double now = Double.NaN;
        Dial(android.content.Context c) { super(c); }
        /**
         * Replaces every layer at once and asks for a redraw.
         */
        void set(Double sr, Double ss, Double on, Double off, Double cbt, double now, String chrono, Double eatF, Double eatL, Double refOn, Double refOff) {
            this.sr = sr; this.ss = ss; this.on = on; this.off = off; this.cbt = cbt; this.now = now; this.chrono = chrono; this.eatF = eatF; this.eatL = eatL; this.refOn = refOn; this.refOff = refOff; invalidate();
        }
        /** Только сдвигаем стрелки «сейчас» и перерисовываем. */
        void tickNow(double h) { this.now = h; invalidate(); }
        // 12-часовой угол: hh 0..12 → -90..+270
        private float ang(double hh) { return (float) (((hh % 12) / 12.0) * 360.0 - 90.0); }
        /**
         * Measures forward time on a 24-hour wrap but scales 12 h to 360°. Example: 23.0 to 7.0 is
         * 8 h, or 240°; spans over 12 h exceed 360 and are clamped in seg.
         */
        private float sweep(double a, double b) { return (float) ((((b - a) % 24 + 24) % 24) / 12.0 * 360.0); }
        /**
         * Polar to canvas coordinates; y grows downward, which matches the clockwise angles.
         */
        private float[] pt(double hh, float r, float cx, float cy) {
            double a = Math.toRadians(ang(hh));
            return new float[]{cx + (float) (Math.cos(a) * r), cy + (float) (Math.sin(a) * r)};
        }
        // подпись в точке дуги
        private void arcLabel(Canvas cv, String txt, double midH, float r, float cx, float cy, int color, float ts) {
            // The 0.35·ts baseline shift roughly centres the text on the point.
            float[] m = pt(midH, r, cx, cy);
            p.setStyle(Paint.Style.FILL); p.setColor(color); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(ts); p.setFakeBoldText(true);
            cv.drawText(txt, m[0], m[1] + ts * 0.35f, p); p.setFakeBoldText(false);
        }
        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight(), cx = w / 2f, cy = h / 2f, d = getResources().getDisplayMetrics().density;
            // The radius leaves a 14dp margin inside the smaller side of the view.
            float R = Math.min(w, h) / 2f - 14 * d;

            // ——— циферблат ———
            p.setStyle(Paint.Style.FILL); p.setColor(Color.parseColor("#0F0B16"));
            // The face is filled first and then outlined at the same radius.
            cv.drawCircle(cx, cy, R + 3 * d, p);
            p.setStyle(Paint.Style.STROKE); p.setColor(Color.parseColor("#2A2436")); p.setStrokeWidth(2.5f);
            cv.drawCircle(cx, cy, R + 3 * d, p);

            // минутные штрихи (60) + крупные часовые
            for (int m = 0; m < 60; m++) {
                // Every fifth tick is an hour mark, drawn longer, thicker and lighter.
                boolean big = m % 5 == 0;
                double a = Math.toRadians((m / 60.0) * 360.0 - 90.0);
                float r0 = R - (big ? R * 0.05f : R * 0.025f);
                p.setColor(Color.parseColor(big ? "#9AA4B2" : "#3A4450")); p.setStrokeWidth(big ? 2.8f : 1.3f);
                cv.drawLine(cx + (float) Math.cos(a) * R, cy + (float) Math.sin(a) * R,
                            cx + (float) Math.cos(a) * r0, cy + (float) Math.sin(a) * r0, p);
            }
            // цифры часов 1–12
            p.setStyle(Paint.Style.FILL); p.setColor(Color.parseColor("#EAD9A8")); p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(R * 0.115f); p.setFakeBoldText(true); p.setTypeface(Typeface.SERIF);
            for (int hr = 1; hr <= 12; hr++) {
                // Numbers sit 13.5% of R inside the rim; the small y offset lowers the baseline to
                // centre the digits.
                float[] pp = pt(hr, R - R * 0.135f, cx, cy);
                cv.drawText(String.valueOf(hr), pp[0], pp[1] + R * 0.04f, p);
            }
            // Restores the typeface and bold flag so later text is not serif.
            p.setTypeface(Typeface.DEFAULT); p.setFakeBoldText(false);

            // ——— дуги данных ———
            float ww = R * 0.085f, rS = R * 0.58f, rMark = R * 0.76f, rE = R * 0.42f;

            // эталонное окно сна (PRC) — золотистый пунктир позади «вашего» сна
            if (refOn != null && refOff != null) {
                // Ring radii from outside to inside: rMark for the sun marks, rRef just outside
                // the sleep ring, rS for sleep and CBTmin, and rE for eating.
                float rRef = rS + ww * 0.82f;
                p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
                p.setColor(Color.parseColor("#FFC61A")); p.setStrokeWidth(ww * 0.30f);
                // Dashes of 7 px on and 7 px off; the effect is cleared right after the arc
                // because the Paint is shared.
                p.setPathEffect(new android.graphics.DashPathEffect(new float[]{7, 7}, 0));
                android.graphics.RectF rr = new android.graphics.RectF(cx - rRef, cy - rRef, cx + rRef, cy + rRef);
                cv.drawArc(rr, ang(refOn), sweep(refOn, refOff), false, p);
                p.setPathEffect(null);
                // торцы-скобки
                for (double hEnd : new double[]{refOn, refOff}) {
                    // Short radial ticks across the dashed ring mark both ends of the reference
                    // window.
                    float[] a = pt(hEnd, rRef - ww * 0.26f, cx, cy), b = pt(hEnd, rRef + ww * 0.26f, cx, cy);
                    p.setStrokeWidth(2.4f); cv.drawLine(a[0], a[1], b[0], b[1], p);
                }
            }

            // сон (дуга через полночь) — фактический, рисуется поверх эталона
            if (on != null && off != null) {
                // A dim full ring is drawn first so the coloured arc sits on a visible track.
                track(cv, cx, cy, rS, ww);
                seg(cv, cx, cy, rS, ang(on), sweep(on, off), Color.parseColor("#5B6CFF"), ww);
                double dur = (((off - on) % 24) + 24) % 24;
                p.setStyle(Paint.Style.FILL); p.setColor(Color.parseColor("#BFC8FF")); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(R * 0.056f);
                // The label sits at the arc's midpoint, e.g. on = 23.75 and 7.5 h put it at 27.5,
                // which ang reads as 3.5 on the dial.
                float[] sm = pt(on + dur / 2, rS, cx, cy);
                cv.drawText(String.format(Locale.US, "сон %.1fч", dur), sm[0], sm[1] + R * 0.02f, p);
            }

            // фаза CBTmin (момент минимума температуры) — точка на сон-дуге
            if (cbt != null) {
                // Drawn at the sleep-ring radius as a red disc, a dark inner disc 3 px smaller,
                // and a small red centre, which gives a ringed dot.
                float[] q = pt(cbt, rS, cx, cy);
                p.setStyle(Paint.Style.FILL); p.setColor(Color.parseColor("#FF6B6B"));
                cv.drawCircle(q[0], q[1], ww * 0.36f, p); p.setColor(Color.parseColor("#0F0B16")); cv.drawCircle(q[0], q[1], ww * 0.36f - 3, p);
                p.setColor(Color.parseColor("#FF6B6B")); cv.drawCircle(q[0], q[1], ww * 0.15f, p);
            }

            // ——— метки на окружности ———
            if (sr != null) drawMark(cv, cx, cy, sr, rMark, R, "☀", fmtHM(sr));   // рассвет
            if (ss != null) drawMark(cv, cx, cy, ss, rMark, R, "🌇", fmtHM(ss));   // закат

            // еда
            if (eatF != null && eatL != null && !eatF.isNaN() && !eatL.isNaN()) {
                double span = (((eatL - eatF) % 24) + 24) % 24;
                // A span over 11 h would cover almost the whole 12-hour face or wrap past itself,
                // so only two icons are drawn. Example: 8.0 to 20.5 is 12.5 h, so icons are used.
                if (span > 11.0) {
                    p.setStyle(Paint.Style.FILL); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(R * 0.06f);
                    float[] a = pt(eatF, rE, cx, cy); cv.drawText("🍽", a[0], a[1] + R * 0.02f, p);
                    float[] b = pt(eatL, rE, cx, cy); cv.drawText("🍽", b[0], b[1] + R * 0.02f, p);
                } else {
                    track(cv, cx, cy, rE, ww * 0.85f);
                    seg(cv, cx, cy, rE, ang(eatF), sweep(eatF, eatL), Color.parseColor("#FF9F43"), ww * 0.85f);
                }
            }

            // ——— стрелки «сейчас» ———
            if (!Double.isNaN(now)) {
                // The fractional hour sets the minute hand, e.g. 14.75 gives 0.75, which is 270° -
                // 90° = 180°, pointing at 9.
                double amin = now % 1.0;                       // минуты
                double minuteAngle = Math.toRadians((amin) * 360.0 - 90.0);
                // The hour hand goes through pt, which reduces now modulo 12.
                float[] pHour = pt(now, R * 0.36f, cx, cy);    // часовая
                p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
                p.setColor(Color.WHITE); p.setStrokeWidth(6.5f); cv.drawLine(cx, cy, pHour[0], pHour[1], p);
                p.setStrokeWidth(3.4f); cv.drawLine(cx, cy, cx + (float) Math.cos(minuteAngle) * R * 0.60f, cy + (float) Math.sin(minuteAngle) * R * 0.60f, p);
                p.setStyle(Paint.Style.FILL); p.setColor(Color.WHITE); cv.drawCircle(cx, cy, R * 0.035f, p);
                p.setColor(Color.parseColor("#FF6B6B")); cv.drawCircle(cx, cy, R * 0.016f, p);
            }
        }
        /**
         * A full circle in the neutral track colour, with the stroke width of the arc drawn over
         * it.
         */
        private void track(Canvas cv, float cx, float cy, float r, float ww) {
            p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.BUTT);
            p.setColor(Color.parseColor("#20242E")); p.setStrokeWidth(ww); cv.drawCircle(cx, cy, r, p);
        }
        private void seg(Canvas cv, float cx, float cy, float r, float startDeg, float sweepDeg, int col, float ww) {
            android.graphics.RectF rr = new android.graphics.RectF(cx - r, cy - r, cx + r, cy + r);
            p.setStyle(Paint.Style.STROKE);
            // Sweeps of 360° or more are clamped to a full ring with butt caps; shorter arcs get
            // rounded ends.
            if (sweepDeg >= 360f) { p.setStrokeCap(Paint.Cap.BUTT); sweepDeg = 360f; } else p.setStrokeCap(Paint.Cap.ROUND);
            p.setColor(col); p.setStrokeWidth(ww); cv.drawArc(rr, startDeg, sweepDeg, false, p);
            // Resets the cap so the next layer starts from butt ends.
            p.setStrokeCap(Paint.Cap.BUTT);
        }
        /**
         * Like hm but without a leading zero on the hour, e.g. 6.5 gives "6:30".
         */
        private String fmtHM(double h) {
            long t = Math.round(h * 60);
            int hh = (int) (t / 60) % 24, mm = (int) (t % 60);
            return String.format(Locale.US, "%d:%02d", hh, mm);
        }
        /**
         * The icon is drawn at radius r and the time label 0.115·R further in along the same
         * angle.
         */
        private void drawMark(Canvas cv, float cx, float cy, double hh, float r, float R, String icon, String time) {
            float[] q = pt(hh, r, cx, cy);
            p.setStyle(Paint.Style.FILL); p.setTextAlign(Paint.Align.CENTER); p.setColor(Color.parseColor("#F5B94D"));
            p.setTextSize(R * 0.075f); cv.drawText(icon, q[0], q[1] + R * 0.02f, p);
            p.setColor(Color.parseColor("#C9B896")); p.setTextSize(R * 0.046f);
            float[] tp = pt(hh, r - R * 0.115f, cx, cy);
            cv.drawText(time, tp[0], tp[1] + R * 0.016f, p);
        }
    }
}
