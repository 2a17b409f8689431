package com.zallelin.test2025.screens;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallelin.test2025.AppTestBase;
import com.zallelin.test2025.quavinor.QuavinorApi;

import java.util.ArrayList;
import java.util.List;

/** View-tree look-ups shared by the screen tests. */
abstract class ScreenTestBase extends AppTestBase {

    /** The signed-in device key as the screens put it into URL paths. */
    static String dev() { return QuavinorApi.deviceKey(app()).replace(" ", "%20"); }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    static List<TextView> texts(View v) {
        List<TextView> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** All texts on screen, one a line. */
    static String all(View v) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : texts(v)) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    static boolean has(View v, String part) { return all(v).contains(part); }

    /** Runs the main looper until every part shows at once; on failure tells what the screen had. */
    static void awaitTexts(View v, String... parts) {
        try {
            await(() -> { for (String p : parts) if (!has(v, p)) return false; return true; });
        } catch (AssertionError e) {
            StringBuilder missing = new StringBuilder();
            for (String p : parts) if (!has(v, p)) missing.append(p).append(" | ");
            throw new AssertionError("missing " + missing + "on screen:\n" + all(v));
        }
    }

    /** The first TextView with exactly this text, else the first that starts with it, or null. */
    static TextView find(View v, String prefix) {
        for (TextView t : texts(v)) if (t.getText().toString().equals(prefix)) return t;
        for (TextView t : texts(v)) if (t.getText().toString().startsWith(prefix)) return t;
        return null;
    }

    /** The value beside a label in a row (the label's next sibling). */
    static String value(View v, String label) {
        for (TextView t : texts(v)) {
            if (!t.getText().toString().equals(label)) continue;
            ViewGroup row = (ViewGroup) t.getParent();
            return ((TextView) row.getChildAt(row.indexOfChild(t) + 1)).getText().toString();
        }
        throw new AssertionError("no row " + label + " in:\n" + all(v));
    }

    /** Clicks the text, or the nearest clickable view around it. */
    static void click(View root, String prefix) {
        View v = find(root, prefix);
        assertNotNull("no view " + prefix + " in:\n" + all(root), v);
        while (!v.hasOnClickListeners()) {
            if (!(v.getParent() instanceof View)) throw new AssertionError("nothing to click at " + prefix);
            v = (View) v.getParent();
        }
        v.performClick();
    }
}
