package com.zallelin.test2025.quavinor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Line graph of a series, scaled to the view between its min and max. */
public class SparklineView extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private List<Double> series = new ArrayList<>();

    public SparklineView(Context c) {
        super(c);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void set(List<Double> series, int color) {
        this.series = series == null ? new ArrayList<>() : series;
        p.setColor(color);
        invalidate();
    }

    @Override protected void onDraw(Canvas cv) {
        int n = series.size();
        float w = getWidth(), h = getHeight(), pad = h * 0.1f;
        if (n == 0 || w <= 0 || h <= 0) return;
        // One point gives no line, so it is shown as a dot.
        if (n == 1) { cv.drawPoint(w / 2f, h / 2f, p); return; }
        double mn = Double.MAX_VALUE, mx = -Double.MAX_VALUE;
        for (double d : series) { mn = Math.min(mn, d); mx = Math.max(mx, d); }
        double range = mx - mn;
        // A flat series (range 0) is drawn as a line at mid height.
        path.reset();
        for (int i = 0; i < n; i++) {
            float x = (float) i / (n - 1) * w;
            float y = range == 0 ? h / 2f : (float) (h - pad - (series.get(i) - mn) / range * (h - 2 * pad));
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        cv.drawPath(path, p);
    }
}
