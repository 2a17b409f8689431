/*
 * Shows an instruction dialog for an ECG recording and, once the user confirms, a live dialog that
 * starts the recording on the shared Band. A main-thread handler then polls that Band to redraw
 * the waveform, the countdown, the progress bar and the status text. All recording state (active
 * flag, start time, samples, status line) lives in Band. The dialog only reads that state and
 * calls start and stop. Polling stops by itself once the dialog is no longer showing.
 */
package com.zallelin.test2025.quavinor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallelin.test2025.R;

/** Инструкция, запуск и остановка замера ЭКГ. */
public final class EcgMeasureDialog {

    private EcgMeasureDialog() {
    }

    /**
     * Converts dp to pixels by scaling with the display density and truncating; e.g. 20 dp at
     * density 2.75 gives 55 px.
     */
    private static int dp(Context c, int v) {
        return (int) (v * c.getResources().getDisplayMetrics().density);
    }

    /** Диалог 1: инструкция. */
    public static void show(final Context ctx) {
        // Inflated with no parent view, because the AlertDialog supplies the container.
        View v = LayoutInflater.from(ctx).inflate(R.layout.dialog_ecg_howto, null);
        new AlertDialog.Builder(ctx)
                .setView(v)
                .setPositiveButton("Начать замер", (d, w) -> startMeasurement(ctx))
                .setNegativeButton("Отмена", null)
                .show();
    }

    /** Диалог 2: обратный отсчёт 30с + живая волна + стоп. */
    public static void startMeasurement(final Context ctx) {
        final Band b = Band.get();
        // With no Band instance, no dialog appears and no recording starts.
        if (b == null) {
            return;
        }
        final Handler h = new Handler(Looper.getMainLooper());

        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = dp(ctx, 20);
        box.setPadding(p, p, p, p);

        TextView title = new TextView(ctx);
        title.setText("Снятие ECG");
        title.setTextSize(18f);
        title.setTextColor(Color.parseColor("#FFFFFF"));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        box.addView(title);

        final TextView countdown = new TextView(ctx);
        countdown.setTextSize(30f);
        countdown.setTextColor(Color.parseColor("#E5484D"));
        countdown.setPadding(0, dp(ctx, 6), 0, dp(ctx, 6));
        box.addView(countdown);

        final ProgressBar progress = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, dp(ctx, 10));
        plp.bottomMargin = dp(ctx, 10);
        progress.setLayoutParams(plp);
        box.addView(progress);

        final WaveformView wave = new WaveformView(ctx);
        wave.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(ctx, 130)));
        box.addView(wave);

        final TextView status = new TextView(ctx);
        status.setTextSize(13f);
        status.setTextColor(Color.parseColor("#C9CDD6"));
        status.setPadding(0, dp(ctx, 10), 0, 0);
        box.addView(status);

        final Dialog dlg = new AlertDialog.Builder(ctx)
                .setView(box)
                .setNegativeButton("Стоп", (d, w) -> b.stopEcg())
                .setPositiveButton("Закрыть", null)
                .create();
        // Both buttons dismiss the dialog, so this listener also runs after "Стоп". The ecgActive
        // check stops stopEcg being called a second time, while "Закрыть" or a back press still
        // end a running recording.
        dlg.setOnDismissListener(d -> {
            if (b.ecgActive) {
                b.stopEcg();
            }
        });
        dlg.show();

        // Started only after the dismiss listener is set and the dialog is showing, so every way
        // of closing the dialog ends the recording.
        b.startEcg();

        // A one-element array lets the runnable re-post itself by reference.
        final Runnable[] tick = new Runnable[1];
        tick[0] = new Runnable() {
            @Override
            public void run() {
                wave.setSamples(b.ecgWave());
                long elapsed = System.currentTimeMillis() - b.ecgStartMs;
                // Seconds left are rounded down and clamped at 0; e.g. with a 30000 ms window and
                // 12500 ms elapsed, left is 17 and progress is 41. After the recording ends, the
                // countdown shows a check mark and progress stays at 100.
                long left = b.ecgActive ? Math.max(0, (Band.ECG_MS - elapsed) / 1000) : 0;
                countdown.setText(b.ecgActive ? (left + " с") : "✓");
                progress.setProgress(b.ecgActive
                        ? (int) Math.min(100, elapsed * 100 / Band.ECG_MS) : 100);
                status.setText(b.ecgStatusLine());
                // Re-posting only while the dialog is showing ends the 120 ms refresh loop once it
                // closes.
                if (dlg.isShowing()) {
                    h.postDelayed(tick[0], 120);
                }
            }
        };
        h.post(tick[0]);
    }
}
