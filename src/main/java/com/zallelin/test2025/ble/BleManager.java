package com.zallelin.test2025.ble;

import android.content.Context;

import com.quavinor.sdk.android.QuavinorBand;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one band link: owns the single {@link QuavinorBand}. Frames offered here are queued
 * and go to the band, as given and in order, on the next writeValue.
 */
public final class BleManager {
    private static BleManager instance;

    private final QuavinorBand band;
    private final List<byte[]> pending = new ArrayList<>();

    private BleManager(Context app) { band = new QuavinorBand(app); }

    public static void init(Context c) {
        if (instance == null) instance = new BleManager(c.getApplicationContext());
    }

    public static BleManager getInstance() { return instance; }

    public QuavinorBand getBand() { return band; }

    public void offerValue(byte[] frame) {
        synchronized (pending) { pending.add(frame); }
    }

    public void writeValue() {
        List<byte[]> frames;
        synchronized (pending) {
            frames = new ArrayList<>(pending);
            pending.clear();
        }
        if (!frames.isEmpty()) band.write(frames);
    }
}
