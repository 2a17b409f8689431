/*
 * Shows one band metric, chosen by the integer "kind" extra, as a full screen built entirely in
 * code. onCreate builds the view tree once and keeps references to the big value, sparkline and
 * min/avg/max labels. While the activity is resumed it is registered as a Band listener, and each
 * change rereads the current value and history for its metric. It then pushes the history to the
 * sparkline and recomputes the summary figures. open() is the entry point that supplies the kind.
 */
package com.zallelin.test2025.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zallelin.test2025.R;
import com.zallelin.test2025.quavinor.Band;
import com.zallelin.test2025.quavinor.ui.SparklineView;

import java.util.List;
import java.util.Locale;

/** Detail screen for one metric: large value, sparkline graph,
 *  min/avg/max and a description. */
public class StatDetailActivity extends AppCompatActivity implements Band.Listener {

    /**
     * Kind codes double as indexes into the parallel arrays below, so their order must match
     * TITLES, EMOJI, UNITS, TINTS and INFO.
     */
    public static final int HR = 0, CAL = 1, STEPS = 2, BATTERY = 3, DIST = 4, HRV = 5;

    private static final String[] TITLES = {"Пульс","Калории","Шаги","Батарея","Дистанция","HRV"};
    private static final String[] EMOJI  = {"❤️","🔥","🚶","🔋","📍","📈"};
    private static final String[] UNITS  = {"уд/м","ккал за день","шагов за день","% заряда","км за день","мс"};
    private static final int[] TINTS = {
            Color.parseColor("#FF5470"), Color.parseColor("#FF9F43"),
            Color.parseColor("#4DA3FF"), Color.parseColor("#4DE1C1"),
            Color.parseColor("#00E5A0"), Color.parseColor("#B07BFF")};
    private static final String[] INFO = {
        "Пульс — число ударов сердца в минуту. В покое типично 60–100 уд/м. Растёт при активности, стрессе и кофеине. Держите браслет плотно и руку неподвижно для точности.",
        "Калории — оценка потраченной энергии за день по движению, пульсу, возрасту, росту и весу. Заполните реальные данные тела в Профиле для точности.",
        "Шаги — ваше движение за день. Достигайте цели, чтобы копить стрики и получать бейджи!",
        "Заряд батареи браслета. Обычно держится несколько дней. Заряжайте при падении ниже ~15%.",
        "Дистанция за день, рассчитанная из шагов и длины шага. Укажите реальный рост в Профиле (выше рост — длиннее шаг).",
        "HRV — вариабельность пульса, разброс интервалов между ударами. Выше HRV — как правило, лучше восстановление и ниже стресс."
    };

    /**
     * Fixed for the activity's life in onCreate; onBandChanged switches on it to pick which Band
     * field and history to show.
     */
    private int kind;
    private TextView bigValue, minV, avgV, maxV;
    private SparklineView spark;

    /**
     * Callers should pass one of the kind constants; onCreate indexes TINTS and the other arrays
     * with it directly, so a value outside 0..5 throws there.
     */
    public static void open(Context c, int kind) {
        Intent i = new Intent(c, StatDetailActivity.class);
        i.putExtra("kind", kind);
        c.startActivity(i);
    }

    /**
     * Converts dp to pixels by multiplying by screen density and truncating, e.g. dp(16) at
     * density 2.75 gives 44.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
    private TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(null, android.graphics.Typeface.BOLD);
        return t;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setTheme(R.style.QuavinorTheme);
        // A missing extra falls back to the heart rate screen.
        kind = getIntent().getIntExtra("kind", HR);
        int tint = TINTS[kind];
        int muted = getResources().getColor(R.color.d_muted);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(getResources().getColor(R.color.d_bg));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(16), dp(12), dp(16), dp(16));
        scroll.addView(root);
        // The scroll view is wrapped by BottomNav rather than set directly, so the screen sits
        // inside that shared navigation layout.
        setContentView(BottomNav.wrap(this, scroll, 0));

        // Header: back button
        TextView back = text("‹ Назад", 15, getResources().getColor(R.color.d_blue), false);
        back.setPadding(0, 0, dp(20), dp(4));
        LinearLayout row = new LinearLayout(this);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        row.addView(back);
        back.setOnClickListener(v -> finish());
        root.addView(row);

        TextView emoji = text(EMOJI[kind], 42, tint, false);
        emoji.setGravity(Gravity.CENTER);
        root.addView(emoji);

        // Starts as a dash; the first real value arrives when onResume calls onBandChanged.
        bigValue = text("—", 44, getResources().getColor(R.color.d_text), true);
        bigValue.setGravity(Gravity.CENTER);
        root.addView(bigValue);
        TextView unit = text(UNITS[kind], 14, muted, false);
        unit.setGravity(Gravity.CENTER);
        unit.setPadding(0, 0, 0, dp(14));
        root.addView(unit);

        spark = new SparklineView(this);
        spark.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(180)));
        root.addView(spark);

        // min / avg / max
        LinearLayout mini = new LinearLayout(this);
        mini.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-1, -2);
        mlp.topMargin = dp(14); mini.setLayoutParams(mlp);
        root.addView(mini);
        // Only the value TextViews are kept; onBandChanged writes into them while the labels stay
        // static.
        minV = addMini(mini, "Мин", tint);
        avgV = addMini(mini, "Средн", tint);
        maxV = addMini(mini, "Макс", tint);

        // Description
        LinearLayout desc = new LinearLayout(this);
        desc.setOrientation(LinearLayout.VERTICAL);
        desc.setBackgroundResource(R.drawable.d_card);
        desc.setPadding(dp(14), dp(14), dp(14), dp(14));
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, -2);
        dlp.topMargin = dp(16);
        desc.setLayoutParams(dlp);
        desc.addView(text("О метрике «" + TITLES[kind] + "»", 15, getResources().getColor(R.color.d_text), true));
        TextView dt = text(INFO[kind], 13, muted, false);
        dt.setPadding(0, dp(6), 0, 0);
        desc.addView(dt);
        root.addView(desc);
    }

    /**
     * Adds one summary box to the row and returns its value view. Width 0 with weight 1 makes the
     * three boxes split the row equally.
     */
    private TextView addMini(LinearLayout parent, String label, int tint) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setBackgroundResource(R.drawable.d_pill_outline);
        box.setPadding(0, dp(10), 0, dp(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1.0f);
        lp.leftMargin = dp(4); lp.rightMargin = dp(4);
        box.setLayoutParams(lp);
        TextView v = text("—", 16, tint, true);
        box.addView(v);
        box.addView(text(label, 11, getResources().getColor(R.color.d_muted), false));
        parent.addView(box);
        return v;
    }

    @Override protected void onResume() {
        super.onResume();
        // Register before the immediate refresh so no change between the two is missed;
        // onBandChanged relies on the views created in onCreate.
        Band.get().addListener(this);
        onBandChanged();
    }

    @Override protected void onPause() {
        super.onPause();
        // Unregistering here stops updates to a screen that is no longer visible.
        Band.get().removeListener(this);
    }

    @Override public void onBandChanged() {
        Band band = Band.get();
        String val; List<Double> series;
        // Any kind not listed, including HR, falls to the heart rate branch.
        switch (kind) {
            case CAL:     val = band.calories != null ? String.valueOf(band.calories) : "—"; series = band.history(band.calHistory); break;
            case STEPS:   val = band.steps != null ? String.valueOf(band.steps) : "—"; series = band.history(band.stepsHistory); break;
            case BATTERY: val = band.battery != null ? String.valueOf(band.battery) : "—"; series = band.history(band.batteryHistory); break;
            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            case DIST:    val = band.distance != null ? String.format(Locale.US, "%.2f", band.distance) : "—"; series = band.history(band.distHistory); break;
            case HRV:     val = band.hrv != null ? String.valueOf(band.hrv) : "—"; series = band.history(band.hrvHistory); break;
            default:      val = band.heartRate != null ? String.valueOf(band.heartRate) : "—"; series = band.history(band.hrHistory); break;
        }
        bigValue.setText(val);
        spark.set(series, TINTS[kind]);
        // With an empty history the summary labels keep their previous text, a dash on first
        // display.
        if (!series.isEmpty()) {
            // mx starts at -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive
            // double, which would break an all-negative series. For example [70, 75, 81] gives min
            // 70, max 81 and avg 226/3, shown as 75.3.
            double mn = Double.MAX_VALUE, mx = -Double.MAX_VALUE, sum = 0;
            for (double d : series) { mn = Math.min(mn, d); mx = Math.max(mx, d); sum += d; }
            minV.setText(fmt(mn));
            avgV.setText(fmt(sum / series.size()));
            maxV.setText(fmt(mx));
        }
    }

    /**
     * Whole numbers print without a decimal part, so 72.0 becomes "72", while others get one
     * decimal, so 72.46 becomes "72.5".
     */
    private static String fmt(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.format(Locale.US, "%.1f", d);
    }
}
