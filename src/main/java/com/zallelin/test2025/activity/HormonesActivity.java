/*
 * Shows the night's hormone profile from the server. fetch loads the JSON for this device key on a
 * background thread and stores it in data; render or renderEmpty then rebuilds, on the UI thread,
 * everything below the title and subtitle. render draws a score card and one row per hormone, then
 * conclusion, recommendation, progress and disclaimer sections, each skipped when its field is
 * absent or empty. The scroll view is wrapped by BottomNav.wrap with index 3, and the data is
 * fetched again on every resume.
 */
package com.zallelin.test2025.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zallelin.test2025.quavinor.QuavinorApi;

import org.json.JSONArray;
import org.json.JSONObject;

/** Гормоны · ночной профиль. GET /v1/models/{key}/hormones. UI: score ночи + 6 гормонов
 *  (уровень и значение) + заключение + рекомендации + что даст прогресс сна + дисклеймер. */
public class HormonesActivity extends AppCompatActivity {
    /**
     * Fixed palette; WARN has the same value as SUN.
     */
    private final int BG = Color.parseColor("#0B0910"), CARD = Color.parseColor("#15101E");
    private final int TXT = Color.parseColor("#F2ECDE"), MUTED = Color.parseColor("#A2917A");
    private final int SUN = Color.parseColor("#F5B94D"), COSMOS = Color.parseColor("#8FA0FF");
    private final int GOOD = Color.parseColor("#00E5A0"), WARN = Color.parseColor("#F5B94D"),
            BAD = Color.parseColor("#FF6B6B");

    /**
     * Children 0 and 1 are the title and subtitle from onCreate; both renderers remove every child
     * from index 2 on and then add their own.
     */
    private LinearLayout root;
    /** Written on the worker thread and read on the UI thread. */
    private volatile JSONObject data;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(BG);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(20), dp(16), dp(28)); sv.addView(root);
        // The wrapper returned by BottomNav.wrap, not the scroll view itself, becomes the content
        // view.
        setContentView(BottomNav.wrap(this, sv, 3));
        root.addView(big("🧬 Гормоны · ночной профиль", 23));
        root.addView(muted("6 гормонов, что задаёт сон. Оценка по сну, не анализ крови."));
        // Placeholder card at index 2, replaced by the first render or renderEmpty.
        addCardText("Считаю гормональный профиль…", MUTED);
        fetch();
    }

    /** Both rebuild from index 2, so the two requests of a first launch do not stack. */
    @Override protected void onResume() { super.onResume(); fetch(); }

    private void fetch() {
        // The key goes into the URL path, and only spaces are escaped here.
        final String dev = QuavinorApi.deviceKey(this).replace(" ", "%20");
        // A new thread for each fetch; if two overlap, whichever posts last is what stays on
        // screen, since each render clears from index 2 first.
        new Thread(() -> {
            try {
                QuavinorApi.Response r = QuavinorApi.getJson("/v1/models/" + dev + "/hormones", null);
                // A body that is not JSON throws here and falls to the catch, so data keeps its
                // earlier value.
                JSONObject o = new JSONObject(r.body);
                // Assigned before the score check, so a response without a score also replaces an
                // earlier full one, and renderEmpty then shows its hint.
                data = o;
                // A missing or null "score" means no night to rate yet: the empty state shows the
                // server's hint. An error keeps the screen's content; before any load it shows
                // the empty state.
                runOnUiThread(o.isNull("score") ? this::renderEmpty : this::render);
            } catch (Exception e) { if (data == null) runOnUiThread(this::renderEmpty); }
        }).start();
    }

    private void render() {
        // render is only posted after data is set; this check keeps it from drawing before that.
        if (data == null) return;
        while (root.getChildCount() > 2) root.removeViewAt(2);
        // A missing score reads as 0, though fetch sends a null score to renderEmpty instead.
        int score = data.optInt("score", 0);

        // шапка: score ночи
        LinearLayout hero = new LinearLayout(this); hero.setOrientation(LinearLayout.HORIZONTAL);
        hero.setBackgroundColor(CARD); hero.setPadding(dp(16), dp(16), dp(16), dp(16));
        hero.setGravity(Gravity.CENTER_VERTICAL); addTop(hero);
        // The colour comes from colOf: e.g. 82 is GOOD, 60 is WARN and 40 is BAD.
        TextView sc = big(String.valueOf(score), 40); sc.setTextColor(colOf(score));
        sc.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); sc.setPadding(0, 0, dp(16), 0);
        hero.addView(sc);
        LinearLayout hc = new LinearLayout(this); hc.setOrientation(LinearLayout.VERTICAL);
        hc.addView(big("Гормональный score ночи", 13));
        hc.addView(pad(muted("0–100: насколько сон прошлой ночи дал гормонам отработать свой ритм."), 3));
        hero.addView(hc);

        JSONArray hs = data.optJSONArray("hormones");
        if (hs != null && hs.length() > 0) {
            section("ГОРМОНЫ НОЧИ", COSMOS);
            for (int i = 0; i < hs.length(); i++) {
                JSONObject h = hs.optJSONObject(i);
                // Array entries that are not JSON objects are skipped.
                if (h == null) continue;
                LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
                box.setBackgroundColor(CARD); box.setPadding(dp(14), dp(11), dp(14), dp(11));
                LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                TextView nm = new TextView(this); nm.setText(h.optString("emoji") + " " + h.optString("ru"));
                nm.setTextColor(TXT); nm.setTextSize(13);
                // Width 0 with weight 1 lets the name take the row's free space and pushes the
                // level to the right edge.
                nm.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
                // «норма» is green; a lowered or raised level is a warning.
                String level = h.optString("level");
                // optInt gives 0 when value is missing, so such a row reads e.g. «норма · 0».
                TextView vv = new TextView(this); vv.setText(level + " · " + h.optInt("value"));
                vv.setTextColor("норма".equals(level) ? GOOD : WARN); vv.setTextSize(13);
                vv.setTypeface(Typeface.MONOSPACE);
                row.addView(nm); row.addView(vv); box.addView(row);
                String note = h.optString("note", "");
                if (!note.isEmpty()) box.addView(pad(muted(note), 4));
                addTop(box);
            }
        }

        String concl = data.optString("conclusion", "");
        if (!concl.isEmpty()) { section("☀️ ЗАКЛЮЧЕНИЕ", SUN); addCardText(concl, TXT); }
        JSONArray recs = data.optJSONArray("recommend");
        if (recs != null && recs.length() > 0) {
            section("✅ РЕКОМЕНДАЦИИ", GOOD);
            // One arrow line for each entry, in array order.
            for (int i = 0; i < recs.length(); i++) actionLine(recs.optString(i));
        }
        JSONArray prog = data.optJSONArray("progress");
        if (prog != null && prog.length() > 0) {
            section("📈 ЧТО ДАСТ ПРОГРЕСС СНА", COSMOS);
            for (int i = 0; i < prog.length(); i++) actionLine(prog.optString(i));
        }
        String disc = data.optString("disclaimer", "");
        if (!disc.isEmpty()) { section("ℹ️ КАК ЭТО СЧИТАЕТСЯ", MUTED); addCardText(disc, MUTED); }
    }

    private void renderEmpty() {
        while (root.getChildCount() > 2) root.removeViewAt(2);
        section("Данные", MUTED);
        // Without data, meaning the first load failed, a fixed message is shown; with data, the
        // server's hint, or a default when hint is missing.
        addCardText(data != null ? data.optString("hint", "Нужна хотя бы одна ночь сна с браслета.")
                : "Нужен сон с браслета — тогда посчитаем гормональный профиль.", MUTED);
    }

    /* ───── helpers ───── */
    private void addTop(View v) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        // Each card gets full width, content height and a 4 dp gap above, then is appended to root
        // below the one before.
        lp.topMargin = dp(4); v.setLayoutParams(lp); root.addView(v); }
    /**
     * Section headings are 13 sp bold with 0.08 em letter spacing, 20 dp above and 6 dp below.
     */
    private void section(String t, int color) { TextView s = big(t, 13); s.setTextColor(color);
        s.setLetterSpacing(0.08f); s.setPadding(0, dp(20), 0, dp(6)); root.addView(s); }
    private void addCardText(String t, int color) {
        TextView x = new TextView(this); x.setText(t); x.setTextColor(color); x.setTextSize(13);
        x.setBackgroundColor(CARD); x.setPadding(dp(14), dp(12), dp(14), dp(12));
        x.setLineSpacing(dp(3), 1f); addTop(x); }
    private void actionLine(String t) {
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
        r.setBackgroundColor(CARD); r.setPadding(dp(14), dp(11), dp(14), dp(11));
        TextView ic = new TextView(this); ic.setText("→ "); ic.setTextColor(SUN); ic.setTextSize(14);
        ic.setTypeface(null, Typeface.BOLD);
        TextView tx = new TextView(this); tx.setText(t); tx.setTextColor(TXT); tx.setTextSize(13);
        tx.setLineSpacing(dp(2), 1f); tx.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        r.addView(ic); r.addView(tx); addTop(r); }
    /** 75 and above is good, 50–74 is a warning, below 50 is bad. */
    private int colOf(int p) { return p >= 75 ? GOOD : p >= 50 ? WARN : BAD; }
    private TextView big(String t, int sp) { TextView x = new TextView(this); x.setText(t); x.setTextColor(TXT);
        x.setTextSize(sp); x.setTypeface(null, Typeface.BOLD); return x; }
    private TextView muted(String t) { TextView x = new TextView(this); x.setText(t); x.setTextColor(MUTED);
        x.setTextSize(12); x.setPadding(0, dp(8), 0, 0); return x; }
    /**
     * Returns the same view with its top padding replaced and the other sides set to 0, so
     * pad(muted(note), 4) turns muted's 8 dp top into 4 dp.
     */
    private TextView pad(TextView t, int top) { t.setPadding(0, dp(top), 0, 0); return t; }
    /**
     * Pixels from dp by screen density, truncated toward zero.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
}
