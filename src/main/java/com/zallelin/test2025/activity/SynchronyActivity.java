/*
 * Loads a rhythm-synchrony model for this device on a background thread, keeps the parsed JSON in
 * a field shared across threads, and rebuilds the screen on the UI thread. onCreate fixes a title
 * and subtitle as the first two children of root. render and renderEmpty remove every child after
 * those two before adding cards, so a repeated fetch replaces the content instead of appending to
 * it. Gauge draws the synchrony percentage as a ring. PhaseWheel puts each rhythm's deviation_h on
 * a 24-hour dial and draws a mean-phase vector whose length is the synchrony divided by 100.
 */
package com.zallelin.test2025.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zallelin.test2025.quavinor.QuavinorApi;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Синхрония ритмов. GET /v1/models/{key}/synchrony. UI: R-кольцо + фазовое колесо
 *  + список ритмов (фаза и отклонение от «солнечной нормы») + заключение +
 *  рекомендации + дисклеймер. */
public class SynchronyActivity extends AppCompatActivity {
    private final int BG = Color.parseColor("#0B0910"), CARD = Color.parseColor("#15101E");
    private final int TXT = Color.parseColor("#F2ECDE"), MUTED = Color.parseColor("#A2917A");
    private final int SUN = Color.parseColor("#F5B94D"), COSMOS = Color.parseColor("#8FA0FF");
    private final int GOOD = Color.parseColor("#00E5A0"), WARN = Color.parseColor("#F5B94D"),
            BAD = Color.parseColor("#FF6B6B");

    /**
     * Children 0 and 1 are the title and subtitle from onCreate; everything from index 2 on is
     * rebuilt on each render.
     */
    private LinearLayout root;
    /**
     * Written by the fetch thread and read on the UI thread, so volatile makes the new object
     * visible there. The catch branch in fetch also checks it to decide whether an empty state is
     * needed.
     */
    private volatile JSONObject data;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(BG);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(20), dp(16), dp(28)); sv.addView(root);
        setContentView(BottomNav.wrap(this, sv, 3));
        root.addView(big("🌀 Синхрония ритмов", 23));
        root.addView(muted("Держат ли ритмы тела фазу вместе. Порядок Курамото, привязка к солнцу."));
        // This loading card is child 2, so the first render or renderEmpty removes it.
        addCardText("Считаю фазовую синхронию…", MUTED);
        fetch();
    }

    /**
     * Refreshes on each return to the screen. onResume also follows onCreate on first start, so
     * two requests are started then.
     */
    @Override protected void onResume() { super.onResume(); fetch(); }

    private void fetch() {
        // Only spaces are escaped, as %20; any other character goes into the path as it is.
        final String dev = QuavinorApi.deviceKey(this).replace(" ", "%20");
        new Thread(() -> {
            try {
                QuavinorApi.Response r = QuavinorApi.getJson("/v1/models/" + dev + "/synchrony", null);
                JSONObject o = new JSONObject(r.body);
                // Stored before the null check below, so renderEmpty can read the server's "hint"
                // from this same response.
                data = o;
                // A missing or null "synchrony" field means there is nothing to draw, so the empty
                // state is shown. Views may only be touched on the UI thread, hence runOnUiThread.
                // A network or parse error keeps the screen's content; before any load it shows
                // the empty state.
                runOnUiThread(o.isNull("synchrony") ? this::renderEmpty : this::render);
            } catch (Exception e) { if (data == null) runOnUiThread(this::renderEmpty); }
        }).start();
    }

    private void render() {
        if (data == null) return;
        while (root.getChildCount() > 2) root.removeViewAt(2);
        // render only runs when "synchrony" is non-null; optInt gives 0 if the value is not
        // numeric. It is treated as a percentage.
        int sync = data.optInt("synchrony", 0);
        JSONArray rhythms = data.optJSONArray("rhythms");

        // шапка: R-кольцо + подпись
        LinearLayout hero = new LinearLayout(this); hero.setOrientation(LinearLayout.HORIZONTAL);
        hero.setBackgroundColor(CARD); hero.setPadding(dp(16), dp(16), dp(16), dp(16));
        hero.setGravity(Gravity.CENTER_VERTICAL); addTop(hero);
        Gauge g = new Gauge(this); g.set(sync, colOf(sync));
        LinearLayout.LayoutParams gl = new LinearLayout.LayoutParams(dp(92), dp(92)); gl.rightMargin = dp(14);
        g.setLayoutParams(gl); hero.addView(g);
        LinearLayout hc = new LinearLayout(this); hc.setOrientation(LinearLayout.VERTICAL);
        hc.addView(big("Синхрония", 13));
        double shift = data.optDouble("shift_h", 0);
        // Negative values already carry their minus sign, so only a "+" is added for zero and
        // above: 1.24 shows "+1.2ч", -0.5 shows "-0.5ч".
        hc.addView(pad(muted("Сдвиг группы от солнца: " + (shift >= 0 ? "+" : "") + fmt1(shift) + "ч. "
                + "Тесный пучок фаз = синхронно."), 3));
        hero.addView(hc);

        // фазовое колесо
        section("ФАЗОВОЕ КОЛЕСО · К СОЛНЦУ ↑", COSMOS);
        // Converts the percentage to the 0..1 factor PhaseWheel scales its vector by: 75 becomes
        // 0.75.
        PhaseWheel pw = new PhaseWheel(this); pw.set(rhythms, sync / 100.0);
        // -1 is MATCH_PARENT for width; the height is fixed at 220dp.
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(-1, dp(220)); pl.topMargin = dp(4);
        pw.setLayoutParams(pl); pw.setBackgroundColor(CARD); pw.setPadding(dp(8), dp(8), dp(8), dp(8));
        root.addView(pw);

        // список ритмов: фаза vs ожидаемая
        section("РИТМЫ · ФАЗА vs ОЖИДАЕМАЯ", SUN);
        // A missing "rhythms" array leaves the list empty; the section header is still shown.
        for (int i = 0; rhythms != null && i < rhythms.length(); i++) {
            JSONObject r = rhythms.optJSONObject(i);
            double dev = r.optDouble("deviation_h", 0);
            // Colours by absolute deviation in hours: 0.6 is GOOD, -1.8 is WARN (1.8 is below
            // 2.5), 3.0 is BAD.
            int dc; if (Math.abs(dev) < 1) dc = GOOD; else if (Math.abs(dev) < 2.5) dc = WARN; else dc = BAD;
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBackgroundColor(CARD); row.setPadding(dp(14), dp(11), dp(14), dp(11));
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(4);
            row.setLayoutParams(lp);
            TextView nm = new TextView(this); nm.setText(r.optString("emoji") + " " + r.optString("ru"));
            nm.setTextColor(TXT); nm.setTextSize(13);
            // Zero width with weight 1 lets the name take the leftover space and pushes the phase
            // value to the right edge.
            nm.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            TextView vv = new TextView(this);
            // The server's "phase" text is shown unchanged, followed by the signed deviation, for
            // example "+0.4ч".
            vv.setText(r.optString("phase") + "  " + (dev >= 0 ? "+" : "") + fmt1(dev) + "ч");
            vv.setTextColor(dc); vv.setTextSize(13); vv.setTypeface(Typeface.MONOSPACE);
            row.addView(nm); row.addView(vv); root.addView(row);
        }

        String concl = data.optString("conclusion", "");
        // The conclusion section appears only when the server sent non-empty text.
        if (!concl.isEmpty()) { section("☀️ ЗАКЛЮЧЕНИЕ", SUN); addCardText(concl, TXT); }
        JSONArray recs = data.optJSONArray("recommend");
        if (recs != null && recs.length() > 0) {
            section("✅ РЕКОМЕНДАЦИИ", GOOD);
            for (int i = 0; i < recs.length(); i++) actionLine(recs.optString(i));
        }
        section("ℹ️ КАК ЭТО СЧИТАЕТСЯ", MUTED);
        // The server disclaimer comes before the fixed explanation; when it is absent the card
        // starts with the two blank lines.
        addCardText(data.optString("disclaimer", "")
                + "\n\nКаждый ритм — осциллятор со своей фазой. Считаем порядок Курамото R по отклонениям фаз "
                + "от солнечной нормы: тесный пучок фаз (все на месте или сдвинуты одинаково) = высокая синхрония; "
                + "разброс = внутреннее рассогласование. Это оценка фазовых отношений, не измерение биологических часов.",
                MUTED);
    }

    private void renderEmpty() {
        while (root.getChildCount() > 2) root.removeViewAt(2);
        section("Данные", MUTED);
        // With a response, it uses the server hint or a default. With no response at all (the
        // first load failed), it uses a different local message.
        addCardText(data != null ? data.optString("hint", "Нужно ≥2 ритма с фазой (сон + ещё один).")
                : "Нужны сон + ещё один ритм (еда/CGM) — тогда посчитаем синхронию.", MUTED);
    }

    /* ───── helpers ───── */
    private void addTop(View v) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        // Full width and wrap height, with a 4dp gap above each card.
        lp.topMargin = dp(4); v.setLayoutParams(lp); root.addView(v); }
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
    /**
     * Percent bands: 88 and up is GOOD, 70 to 87 is WARN, below 70 is BAD. For example, 72 gives
     * WARN.
     */
    private int colOf(int p) { return p >= 88 ? GOOD : p >= 70 ? WARN : BAD; }
    private TextView big(String t, int sp) { TextView x = new TextView(this); x.setText(t); x.setTextColor(TXT);
        x.setTextSize(sp); x.setTypeface(null, Typeface.BOLD); return x; }
    private TextView muted(String t) { TextView x = new TextView(this); x.setText(t); x.setTextColor(MUTED);
        x.setTextSize(12); x.setPadding(0, dp(8), 0, 0); return x; }
    private TextView pad(TextView t, int top) { t.setPadding(0, dp(top), 0, 0); return t; }
    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale is.
     */
    private String fmt1(double v) { return String.format(Locale.US, "%.1f", v); }
    /**
     * Truncates to whole pixels: 16dp at density 2.75 is 44.0, which gives 44.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    /** Кольцо R. */
    static class Gauge extends View {
        private int pct, col = Color.WHITE; private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        Gauge(Context c){super(c);}
        void set(int pct,int col){this.pct=pct;this.col=col;invalidate();}
        @Override protected void onDraw(Canvas cv){
            // The stroke is 9% of the smaller side, and the radius is inset by half the stroke
            // plus 2px so the ring stays inside the view. At 184px: sw is 16.56 and r is 92 - 8.28
            // - 2 = 81.72.
            float w=getWidth(),h=getHeight(),cx=w/2f,cy=h/2f,sw=Math.min(w,h)*0.09f,r=Math.min(w,h)/2f-sw/2f-2;
            box.set(cx-r,cy-r,cx+r,cy+r); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
            // A grey full circle is the track under the coloured arc.
            p.setColor(Color.parseColor("#2A2436")); p.setStrokeWidth(sw); cv.drawArc(box,0,360,false,p);
            // Starts at -90° (top) and sweeps clockwise. pct is clamped to 0..100 for the sweep
            // only, so 75 gives 270°, while the text below shows pct unclamped.
            p.setColor(col); p.setStrokeWidth(sw); cv.drawArc(box,-90,Math.max(0,Math.min(100,pct))/100f*360f,false,p);
            p.setStyle(Paint.Style.FILL); p.setColor(Color.parseColor("#F2ECDE")); p.setTextAlign(Paint.Align.CENTER);
            p.setFakeBoldText(true); p.setTextSize(r*0.62f); p.setTypeface(Typeface.MONOSPACE);
            // Moves the baseline down by 0.22r so the digits sit about the ring's centre.
            cv.drawText(String.valueOf(pct),cx,cy+r*0.22f,p);
        }
    }

    /** Фазовое колесо: ритмы на циферблате + вектор средней фазы длиной R. */
    static class PhaseWheel extends View {
        /**
         * R is the 0..1 fraction from render and sets the length of the mean vector.
         */
        private JSONArray rhythms; private double R;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        PhaseWheel(Context c){super(c);}
        void set(JSONArray r,double R){this.rhythms=r;this.R=R;invalidate();}
        /**
         * Screen y grows downward, so 0h maps to -90°, which is straight up. +6h maps to 0°
         * (right), -6h to the left, and ±12h to the bottom.
         */
        private double ang(double devH){ // 24ч → 360°, 0ч → вверх (к солнцу)
            return Math.toRadians(devH/24.0*360.0 - 90.0); }
        @Override protected void onDraw(Canvas cv){
            // 22dp is kept outside the dial for the sun label and the emoji labels drawn at
            // R0+12dp.
            float w=getWidth(),h=getHeight(),cx=w/2f,cy=h/2f,R0=Math.min(w,h)/2f-dp(22);
            // циферблат
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2); p.setColor(Color.parseColor("#2A2436"));
            cv.drawCircle(cx,cy,R0,p);
            // метка «солнце» сверху
            p.setColor(Color.parseColor("#F5B94D")); p.setStrokeWidth(3);
            cv.drawLine(cx,cy-R0-dp(3),cx,cy-R0+dp(6),p);
            p.setStyle(Paint.Style.FILL); p.setColor(Color.parseColor("#F5B94D")); p.setTextSize(dp(9)); p.setTextAlign(Paint.Align.CENTER);
            cv.drawText("☀ солнце",cx,cy-R0-dp(8),p);
            // вектор фазового параметра порядка
            double sx=0,sy=0;int n=0;
            // Sums unit vectors of every rhythm angle. Only the direction of this sum is used
            // below; the vector's length comes from R, not from the sum.
            for(int i=0;rhythms!=null&&i<rhythms.length();i++){double a=ang(rhythms.optJSONObject(i).optDouble("deviation_h",0)); sx+=Math.cos(a); sy+=Math.sin(a); n++;}
            for(int i=0;rhythms!=null&&i<rhythms.length();i++){
                JSONObject rr=rhythms.optJSONObject(i); double dev=rr.optDouble("deviation_h",0); double a=ang(dev);
                float ex=cx+(float)(R0*Math.cos(a)), ey=cy+(float)(R0*Math.sin(a));
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.5f); p.setColor(Color.parseColor("#3A3350"));
                cv.drawLine(cx,cy,ex,ey,p);
                p.setStyle(Paint.Style.FILL); p.setColor(Color.parseColor("#8FA0FF")); cv.drawCircle(ex,ey,dp(5),p);
                p.setColor(Color.parseColor("#F2ECDE")); p.setTextSize(dp(11)); p.setTextAlign(Paint.Align.CENTER);
                float lx=cx+(float)((R0+dp(12))*Math.cos(a)), ly=cy+(float)((R0+dp(12))*Math.sin(a));
                cv.drawText(rr.optString("emoji"),lx,ly+dp(4),p);
            }
            // Example: rhythms at 0h and +6h give the sum (1,-1), and atan2 gives -45°, pointing
            // up-right like +3h. If the sum is exactly zero, atan2 returns 0 and the vector points
            // right.
            if(n>0){ double ma=Math.atan2(sy,sx); float len=(float)(R*R0); float ex=cx+(float)(len*Math.cos(ma)), ey=cy+(float)(len*Math.sin(ma));
                p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeWidth(dp(3)); p.setColor(Color.parseColor("#00E5A0"));
                cv.drawLine(cx,cy,ex,ey,p); p.setStyle(Paint.Style.FILL); cv.drawCircle(ex,ey,dp(4),p);
            }
            p.setColor(Color.parseColor("#F2ECDE")); p.setTextSize(dp(11)); p.setTextAlign(Paint.Align.CENTER);
            // Shows R rounded to a whole percent: 0.756 becomes "R=76%".
            cv.drawText("R="+Math.round(R*100)+"%",cx,cy+dp(4),p);
        }
        /**
         * Same conversion as the activity's dp, repeated here because this static nested view
         * cannot call it.
         */
        private int dp(int v){return (int)(v*getResources().getDisplayMetrics().density);}
    }
}
