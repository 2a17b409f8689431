/*
 * Builds the bottom navigation in code. wrap stacks a screen's content above a bar of text tabs,
 * each showing an icon over a title and drawn in green when its index equals current. Tapping any
 * tab starts HomeActivity with that index in the "tab" extra. TITLES and ICONS are parallel arrays
 * read by the same index.
 */
package com.zallelin.test2025.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallelin.test2025.R;

/**
 * Нижняя навигация: 5 вкладок — Сегодня, Сердце, Питание, Космос, Профиль.
 */
public final class BottomNav {
    private BottomNav() {}

    static final String[] TITLES = {"Сегодня","Сердце","Питание","Космос","Профиль"};
    static final String[] ICONS = {"📊","🫀","🍽️","🌌","👤"};

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating. For example, 60
     * dp at density 2.75 gives 165 px.
     */
    private static int dp(Activity a, int v) {
        return (int) (v * a.getResources().getDisplayMetrics().density);
    }

    /** Заворачивает экран в каркас с нижней навигацией, выделяя current. */
    public static View wrap(final Activity act, View content, final int current) {
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(act.getResources().getColor(R.color.d_bg));

        // A height of 0 with weight 1 gives the content all vertical space the bar leaves free.
        // The bar is added second, so it sits at the bottom.
        content.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(content);
        root.addView(bar(act, current));
        return root;
    }

    private static LinearLayout bar(final Activity act, final int current) {
        LinearLayout bar = new LinearLayout(act);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(Color.parseColor("#0A0E13"));
        // The loop length comes from TITLES only, so an ICONS array shorter than TITLES would
        // throw ArrayIndexOutOfBoundsException here.
        for (int i = 0; i < TITLES.length; i++) {
            final int idx = i;
            TextView tv = new TextView(act);
            tv.setText(ICONS[i] + "\n" + TITLES[i]);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(12f);
            tv.setLineSpacing(0, 1.1f);
            // A current outside 0 to 4 leaves every tab in the faint colour.
            tv.setTextColor(act.getResources().getColor(
                i == current ? R.color.d_green : R.color.d_faint));
            // A width of 0 with weight 1 splits the bar width equally among the tabs, and each tab
            // has a fixed height of 60 dp.
            tv.setLayoutParams(new LinearLayout.LayoutParams(0, dp(act, 60), 1f));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent it = new Intent(act, HomeActivity.class);
                    it.putExtra("tab", idx);
                    // These flags bring back an existing HomeActivity on the stack with the new
                    // tab instead of stacking another copy. Other screens close themselves; Home
                    // stays and takes the tab in onNewIntent.
                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    act.startActivity(it);
                    if (!(act instanceof HomeActivity)) act.finish();
                }
            });
            bar.addView(tv);
        }
        // Отступ под системную навигационную полосу.
        ViewCompat.setOnApplyWindowInsetsListener(bar, (v, insets) -> {
            // Only the bottom padding is replaced with the system window bottom inset, and the
            // other padding is kept. The insets are returned unconsumed, so they still reach other
            // views.
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                insets.getSystemWindowInsetBottom());
            return insets;
        });
        return bar;
    }
}
