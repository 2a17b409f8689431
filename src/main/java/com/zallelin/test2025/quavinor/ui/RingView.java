package com.zallelin.test2025.quavinor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Ring dial: a dim full track with an arc of value/max over it, starting at the top. */
public class RingView extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private int value, max = 1, color = Color.WHITE;
    private float stroke;

    public RingView(Context c) {
        super(c);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        setStrokeDp(10);
    }

    public void setStrokeDp(int dp) { stroke = dp * getResources().getDisplayMetrics().density; invalidate(); }

    public void set(int value, int max, int color) {
        this.value = value; this.max = max; this.color = color; invalidate();
    }

    @Override protected void onDraw(Canvas cv) {
        // Inset by half the stroke so the ring and its round caps stay inside the view.
        float h = stroke / 2f;
        box.set(h, h, getWidth() - h, getHeight() - h);
        p.setStrokeWidth(stroke);
        p.setColor(Color.parseColor("#26333F"));
        cv.drawArc(box, 0, 360, false, p);
        // A max of 0 or less draws no arc; the fraction is clamped to 0..1.
        float f = max <= 0 ? 0 : Math.max(0, Math.min(1, (float) value / max));
        p.setColor(color);
        cv.drawArc(box, -90, f * 360f, false, p);
    }
}
