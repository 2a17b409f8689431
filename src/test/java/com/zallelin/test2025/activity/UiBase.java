package com.zallelin.test2025.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallelin.test2025.AppTestBase;
import com.zallelin.test2025.quavinor.Band;
import com.zallelin.test2025.quavinor.BadgeEngine;

import org.junit.After;

import band.BandStub;

/** Shared steps of the screen tests: finding and tapping views by their text, the linked band. */
abstract class UiBase extends AppTestBase {
    static final String MAC = "AA:BB:CC:DD:EE:01";

    /** BadgeEngine outlives the test; a resumed Home of this test must not get later badges. */
    @After public void dropCelebrationListener() { BadgeEngine.get().setCelebrationListener(null); }

    /** The first shown TextView under v whose text or hint contains s, or null. */
    static TextView find(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().toString().contains(s) || (t.getHint() != null && t.getHint().toString().equals(s))) return t;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        return null;
    }

    /** Taps the view that shows s, or the nearest parent that takes the tap (a card, a row). */
    static void tap(View root, String s) {
        View v = find(root, s);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static Intent started() { return shadowOf(app()).getNextStartedActivity(); }

    static String startedName() {
        Intent i = started();
        return i == null ? null : i.getComponent().getClassName();
    }

    static void grantBluetooth() {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** The band stand-in in range and linked through Band, as Connect leaves it. */
    static BandStub linkedBand() {
        grantBluetooth();
        BandStub b = BandStub.install(app(), MAC, "Q-Band");
        Band.get().connect(MAC, "Q-Band");
        await(() -> Band.get().isBleConnected());
        return b;
    }

    /** A 0x09 realtime activity frame as the band sends it. */
    static byte[] activityFrame(int steps, int cal100, int dist100, int hr) {
        byte[] f = new byte[25];
        f[0] = 0x09;
        for (int i = 0; i < 4; i++) {
            f[1 + i] = (byte) (steps >> (8 * i));
            f[5 + i] = (byte) (cal100 >> (8 * i));
            f[9 + i] = (byte) (dist100 >> (8 * i));
        }
        f[21] = (byte) hr;
        return f;
    }
}
