/*
 * Builds a dialog in code that starts a single SpO2 reading on the band and shows its value, a
 * progress bar and a status line until the user closes it. show() lays out the views, shows the
 * dialog, triggers the measurement, then polls the band's public fields every 300 ms on the main
 * looper. The poll changes nothing on the band: it only reads the start and fresh timestamps, the
 * value, the measuring flag and the status line. It stops rescheduling itself once the dialog is
 * no longer showing.
 */
package com.zallelin.test2025.quavinor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Диалог разового замера SpO2: значение, прогресс (~46 сек) и строка статуса браслета. */
public final class Spo2MeasureDialog {
    private Spo2MeasureDialog() {}

    /**
     * Converts dp to pixels by truncating, e.g. 22 dp at density 2.625 gives 57.75, so 57 px.
     */
    private static int dp(Context c, int v) {
        return (int) (v * c.getResources().getDisplayMetrics().density);
    }

    public static void show(Context ctx) {
        final Band band = Band.get();
        // Without a band instance nothing is shown and no measurement starts.
        if (band == null) return;
        final Handler handler = new Handler(Looper.getMainLooper());

        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(ctx, 22);
        box.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(ctx);
        title.setText("Замер SpO₂");
        title.setTextSize(18);
        title.setTextColor(Color.parseColor("#FFFFFF"));
        title.setTypeface(null, Typeface.BOLD);
        box.addView(title);

        TextView hint = new TextView(ctx);
        hint.setText("Для точного SpO₂ переверните съёмный модуль на ТЫЛЬНУЮ (внешнюю) сторону запястья — там перфузия выше и сенсор ловит. Рука тёплая, лежит неподвижно, телефон не трогайте ~45 секунд.");
        hint.setTextSize(13);
        hint.setTextColor(Color.parseColor("#9AA4B2"));
        hint.setPadding(0, dp(ctx, 4), 0, dp(ctx, 12));
        box.addView(hint);

        final TextView value = new TextView(ctx);
        value.setText("— %");
        value.setTextSize(46);
        value.setTypeface(null, Typeface.BOLD);
        value.setTextColor(Color.parseColor("#00E5A0"));
        value.setGravity(Gravity.CENTER);
        box.addView(value);

        final ProgressBar progress = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 10));
        plp.topMargin = dp(ctx, 10);
        plp.bottomMargin = dp(ctx, 6);
        progress.setLayoutParams(plp);
        box.addView(progress);

        final TextView status = new TextView(ctx);
        status.setTextSize(13);
        status.setTextColor(Color.parseColor("#C9CDD6"));
        box.addView(status);

        final Dialog dlg = new AlertDialog.Builder(ctx)
                .setView(box).setPositiveButton("Закрыть", null).create();
        dlg.show();

        band.measureSpo2Once();
        final Runnable refresh = new Runnable() {
            @Override public void run() {
                // A value counts only if it was stamped at or after the current measurement's
                // start, and a start of 0 means none has begun; otherwise the dialog shows a dash
                // instead of an older reading.
                boolean fresh = band.spo2FreshMs >= band.spo2MeasStartMs && band.spo2MeasStartMs > 0;
                value.setText((fresh && band.spo2 != null ? band.spo2 : "—") + " %");
                long elapsed = System.currentTimeMillis() - band.spo2MeasStartMs;
                // While measuring, progress is the elapsed share of the window, e.g. half the
                // window elapsed gives 50; the min caps overruns at 100, and once measuring ends
                // the bar is set straight to 100.
                progress.setProgress(band.spo2Measuring
                        ? (int) Math.min(100, elapsed * 100 / Band.SPO2_WINDOW_MS) : 100);
                status.setText(band.spo2StatusLine());
                if (dlg.isShowing()) handler.postDelayed(this, 300);
            }
        };
        handler.post(refresh);
    }
}
