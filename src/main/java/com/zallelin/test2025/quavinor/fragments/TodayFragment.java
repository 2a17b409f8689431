/*
 * Builds a scrolling screen entirely in code: a heading, a band card showing the link status, then
 * six tiles laid out two per row, each tile opening StatDetailActivity for its kind. While the
 * fragment is resumed it is a Band listener: onResume registers it and refreshes at once, and
 * onPause unregisters it. onBandChanged writes the status line and each reading through set, which
 * looks up the tile's value view by kind and appends the unit. Views exist only after
 * onCreateView, so updates that arrive before then are dropped by the null check on linkText.
 */
package com.zallelin.test2025.quavinor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zallelin.test2025.R;
import com.zallelin.test2025.activity.ConnectActivity;
import com.zallelin.test2025.activity.StatDetailActivity;
import com.zallelin.test2025.quavinor.Band;
import com.zallelin.test2025.quavinor.UserProfile;

import java.util.Locale;

/** «Сегодня»: связь с браслетом и его живые показатели; плитка открывает подробности. */
public class TodayFragment extends Fragment implements Band.Listener {

    /**
     * Indexed by the StatDetailActivity kinds (HR, CAL, STEPS, BATTERY, DIST, HRV), whose emoji
     * and titles these mirror.
     */
    private static final String[] TITLES = {"Пульс","Калории","Шаги","Батарея","Дистанция","HRV"};
    /**
     * Same order as TITLES; tile reads both arrays with the kind index.
     */
    private static final String[] EMOJI  = {"❤️","🔥","🚶","🔋","📍","📈"};
    /**
     * Read by set. The empty unit for steps avoids a trailing space, so 1200 steps shows "1200"
     * while a pulse of 72 shows "72 уд/м".
     */
    private static final String[] UNITS  = {"уд/м","ккал","","%","км","мс"};

    /**
     * Null until onCreateView runs; onBandChanged uses this to tell whether the views exist.
     */
    private TextView linkText;
    /**
     * One slot per kind. The tile loop runs over this length, so it must match the arrays above.
     */
    private final TextView[] values = new TextView[6];

    /**
     * Converts dp to pixels by screen density, truncating; at density 2.625, dp(16) gives 42.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
    private TextView text(String t, int sp, int color, boolean bold) {
        TextView tv = new TextView(getContext()); tv.setText(t); tv.setTextSize(sp); tv.setTextColor(color);
        if (bold) tv.setTypeface(null, android.graphics.Typeface.BOLD); return tv;
    }
    /**
     * Resolves a color resource to an ARGB int for the text helper.
     */
    private int colorRes(int id) { return getResources().getColor(id); }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle s) {
        ScrollView scroll = new ScrollView(getContext());
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(20), dp(16), dp(24));
        scroll.addView(root);
        root.addView(text("📊 Сегодня", 26, colorRes(R.color.d_text), true));

        LinearLayout link = card();
        link.addView(text("⌚ БРАСЛЕТ", 11, colorRes(R.color.d_muted), true));
        // Shows "—" until the first onBandChanged fills it in.
        linkText = text("—", 15, colorRes(R.color.d_text), false);
        linkText.setPadding(0, dp(6), 0, 0);
        link.addView(linkText);
        // Only without a saved or connected band does the card lead to the connect screen.
        link.setOnClickListener(v -> {
            // When a band is saved and connected, a tap does nothing.
            if (UserProfile.get().savedBandMac.isEmpty() || !Band.get().isBleConnected())
                startActivity(new Intent(getContext(), ConnectActivity.class));
        });
        root.addView(link);

        // Two tiles per row.
        LinearLayout row = null;
        // An even index starts a new row and the odd index that follows joins it, so six tiles
        // make three rows; row is always set at i = 0 before it is used.
        for (int i = 0; i < values.length; i++) {
            if (i % 2 == 0) {
                row = new LinearLayout(getContext()); row.setOrientation(LinearLayout.HORIZONTAL);
                root.addView(row);
            }
            row.addView(tile(i));
        }
        return scroll;
    }

    /**
     * Full width and wrap-content height with a 14dp top margin; tile replaces these params with
     * its own.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(getContext()); c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundResource(R.drawable.d_card); c.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(14);
        c.setLayoutParams(lp); return c;
    }

    private View tile(final int kind) {
        LinearLayout t = card();
        // Zero width with weight 1 gives the two tiles of a row equal halves.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.topMargin = dp(10);
        // Even kinds sit on the left and odd kinds on the right, so the two 5dp margins make a
        // 10dp gap between the tiles.
        if (kind % 2 == 0) lp.rightMargin = dp(5); else lp.leftMargin = dp(5);
        t.setLayoutParams(lp);
        t.addView(text(EMOJI[kind] + " " + TITLES[kind], 13, colorRes(R.color.d_muted), false));
        // Stored at the kind index so that set can find this view later.
        values[kind] = text("—", 24, colorRes(R.color.d_text), true);
        values[kind].setPadding(0, dp(4), 0, 0);
        t.addView(values[kind]);
        t.setOnClickListener(v -> StatDetailActivity.open(getContext(), kind));
        return t;
    }

    @Override public void onResume() {
        super.onResume();
        Band.get().addListener(this);
        // Changes made while the fragment was paused were not delivered, so the views are
        // refreshed straight away.
        onBandChanged();
    }

    @Override public void onPause() {
        super.onPause();
        // Stops Band from calling into a paused fragment and from keeping a reference to it.
        Band.get().removeListener(this);
    }

    @Override public void onBandChanged() {
        if (linkText == null) return;
        Band b = Band.get();
        boolean on = b.isBleConnected();
        // A null statusText is shown as empty, leaving only the connection marker.
        linkText.setText((b.statusText == null ? "" : b.statusText) + (on ? "  ·  🟢 на связи" : "  ·  ⚪ не подключён  →"));
        set(StatDetailActivity.HR, b.heartRate);
        set(StatDetailActivity.CAL, b.calories);
        set(StatDetailActivity.STEPS, b.steps);
        set(StatDetailActivity.BATTERY, b.battery);
        // Distance is formatted with two decimals under Locale.US so the separator is always a
        // dot: 1.5 becomes "1.50", which set then shows as "1.50 км".
        Double d = b.distance;
        set(StatDetailActivity.DIST, d == null ? null : String.format(Locale.US, "%.2f", d));
        set(StatDetailActivity.HRV, b.hrv);
    }

    /** A null value shows "—" without the unit. */
    private void set(int kind, Object v) {
        // String concatenation uses the value's toString, so Integer and the preformatted distance
        // text are handled the same way.
        values[kind].setText(v == null ? "—" : v + (UNITS[kind].isEmpty() ? "" : " " + UNITS[kind]));
    }
}
