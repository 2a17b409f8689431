package com.zallelin.test2025.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallelin.test2025.AppTestBase;
import com.zallelin.test2025.quavinor.BadgeEngine;

import org.junit.After;

import band.BandStub;

/** Shared steps of the screen tests: finding and tapping views by their text, the linked band. */
abstract class UiBase extends AppTestBase {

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

    /** The band stand-in linked through Band, with the Bluetooth permissions Connect asks for. */
    static BandStub linkedBand() {
        grantBluetooth();
        return connectBand();
    }
}
