/*
 * Draws an ECG-style grid and a polyline through the given samples, scaled vertically between
 * their own minimum and maximum so any signal range fills the view's height.
 */
package com.zallelin.test2025.quavinor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class WaveformView extends View {
    private float[] samples = new float[0];
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public WaveformView(Context c) {
        super(c);
        line.setColor(Color.parseColor("#00E5A0"));
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(4f);
        line.setStrokeJoin(Paint.Join.ROUND);

        grid.setColor(Color.parseColor("#1F2A24"));
        grid.setStrokeWidth(1f);
    }

    /**
     * The array is kept by reference, so changing it later shows on the next redraw; null becomes
     * an empty array, which draws only the grid.
     */
    public void setSamples(float[] v) { samples = v == null ? new float[0] : v; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        // With a zero size the grid step would be 0 and the loops would never end.
        if (w <= 0 || h <= 0) return;
        // Сетка (ЭКГ-подобная)
        for (float gx = 0; gx <= w; gx += w / 10f) canvas.drawLine(gx, 0, gx, h, grid);
        for (float gy = 0; gy <= h; gy += h / 4f) canvas.drawLine(0, gy, w, gy, grid);

        int n = samples.length;
        if (n < 2) return;
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float v : samples) { if (v < min) min = v; if (v > max) max = v; }
        // A flat signal would divide by zero, so range becomes 1 and every point lies on the lower
        // padded line.
        float range = max - min; if (range < 0.001f) range = 1f;
        float pad = h * 0.12f;

        path.reset();
        for (int i = 0; i < n; i++) {
            float x = (float) i / (n - 1) * w;
            float norm = (samples[i] - min) / range;
            // The minimum maps to h - pad and the maximum to pad; with h = 200, pad is 24, so
            // points span y 176 down to 24.
            float y = h - pad - norm * (h - 2 * pad);
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        canvas.drawPath(path, line);
    }
}
