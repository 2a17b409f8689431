package com.zallelin.test2025.quavinor;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallelin.test2025.AppTestBase;

import java.util.Arrays;

import band.BandStub;

/** The band stand-in linked through Band, and the band's frames as the band sends them. */
abstract class BandBase extends AppTestBase {
    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    /** 0x6B sleep record starting 20yy-mm-dd hh:00:00 (BCD given as hex), level and activity bytes. */
    static byte[] sleep(int yy, int mm, int dd, int hh, int[] level, int[] act) {
        byte[] b = new byte[130];
        b[0] = 0x6B;
        b[3] = (byte) yy; b[4] = (byte) mm; b[5] = (byte) dd; b[6] = (byte) hh;
        b[9] = (byte) level.length;
        for (int i = 0; i < level.length; i++) { b[10 + i] = (byte) level[i]; b[70 + i] = (byte) act[i]; }
        return b;
    }

    /** The app wrote a frame starting with these bytes to the band. */
    static void assertSent(BandStub stub, int... prefix) {
        byte[] p = bytes(prefix);
        for (byte[] f : stub.received()) if (f.length >= p.length && Arrays.equals(Arrays.copyOf(f, p.length), p)) return;
        assertTrue("not sent: " + Arrays.toString(p), false);
    }

    /** Every text shown in the dialog, joined by " | ". */
    static String texts(Dialog d) {
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
