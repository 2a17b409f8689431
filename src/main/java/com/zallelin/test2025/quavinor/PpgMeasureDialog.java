/*
 * Opens a dialog for a single HRV and stress measurement, computed by the band's firmware. It asks
 * the shared Band to measure once, then polls Band every 400 ms on the main thread to show the HRV
 * value, a progress bar and the status line. A value is shown only when Band holds a reading newer
 * than the current measurement's start. Polling ends once the dialog is closed.
 */
package com.zallelin.test2025.quavinor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Замер HRV + стресс: диалог с текущим значением, прогрессом и статусом замера.
 */
public final class PpgMeasureDialog {

    private PpgMeasureDialog() {
    }

    /**
     * Converts dp to pixels by density, truncating the fraction.
     */
    private static int dp(Context c, int v) {
        return (int) (v * c.getResources().getDisplayMetrics().density);
    }

    public static void show(final Context ctx) {
        final Band b = Band.get();
        // With no Band instance, nothing is shown.
        if (b == null) {
            return;
        }
        // Without a BLE connection, no dialog opens and no measurement is requested; only Band's
        // statusText is changed.
        if (!b.isBleConnected()) {
            b.statusText = "Сначала подключите браслет";
            return;
        }
        final Handler h = new Handler(Looper.getMainLooper());

        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = dp(ctx, 22);
        box.setPadding(p, p, p, p);

        TextView title = new TextView(ctx);
        title.setText("Замер HRV / Стресс");
        title.setTextSize(18f);
        title.setTextColor(Color.parseColor("#FFFFFF"));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        box.addView(title);

        TextView hint = new TextView(ctx);
        hint.setText(
                "Наденьте браслет плотно, рука неподвижна на столе, 60 секунд. "
                        + "HRV и стресс считает прошивка браслета.");
        hint.setTextSize(13f);
        hint.setTextColor(Color.parseColor("#9AA4B2"));
        hint.setPadding(0, dp(ctx, 4), 0, dp(ctx, 12));
        box.addView(hint);

        final TextView value = new TextView(ctx);
        value.setText("— мс");
        value.setTextSize(44f);
        value.setTypeface(null, android.graphics.Typeface.BOLD);
        value.setTextColor(Color.parseColor("#4DA3FF"));
        value.setGravity(Gravity.CENTER);
        box.addView(value);

        final ProgressBar progress = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, dp(ctx, 10));
        plp.topMargin = dp(ctx, 10);
        plp.bottomMargin = dp(ctx, 6);
        progress.setLayoutParams(plp);
        box.addView(progress);

        final TextView status = new TextView(ctx);
        status.setTextSize(13f);
        status.setTextColor(Color.parseColor("#C9CDD6"));
        box.addView(status);

        // Результат показывается прямо в диалоге.
        final Dialog dlg = new AlertDialog.Builder(ctx)
                .setView(box)
                .setPositiveButton("Закрыть", null)
                .create();
        dlg.show();

        // Requested once per dialog; from then on the dialog only reads the results and state that
        // Band stores.
        b.measureHrvOnce();

        final Runnable[] tick = new Runnable[1];
        tick[0] = new Runnable() {
            @Override
            public void run() {
                // A reading counts as fresh only if it arrived at or after the current measurement
                // start, and a start of 0 counts as no measurement. An HRV value left from an
                // earlier measurement therefore shows as "— мс".
                boolean fresh = b.hrvFreshMs >= b.hrvMeasStartMs && b.hrvMeasStartMs > 0;
                value.setText(fresh && b.hrv != null ? (b.hrv + " мс") : "— мс");
                long elapsed = System.currentTimeMillis() - b.hrvMeasStartMs;
                // While measuring, progress is elapsed time as a percentage of HRV_WINDOW_MS,
                // capped at 100; e.g. 15000 ms of a 60000 ms window gives 25. When not measuring,
                // the bar is full.
                progress.setProgress(b.hrvMeasuring
                        ? (int) Math.min(100, elapsed * 100 / Band.HRV_WINDOW_MS) : 100);
                status.setText(b.hrvStatusLine());
                // Stops rescheduling once the dialog is closed, which ends the loop.
                if (dlg.isShowing()) {
                    h.postDelayed(tick[0], 400);
                }
            }
        };
        h.post(tick[0]);
    }
}
