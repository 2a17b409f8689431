/*
 * Runs a full ECG capture against the band stub: without a band nothing is recorded, a how-to
 * dialog leads into the capture, synthetic packets with a beat every 0.8 s drive the live text and
 * waveform, and stopping yields a heart rate, one stored history row and the samples posted to the
 * test cloud. A second capture with no packets is expected to end by itself without adding a row.
 */
package com.zallelin.test2025.quavinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.zallelin.test2025.activity.LoginActivity;
import com.zallelin.test2025.daomananger.DbManager;
import com.zallelin.test2025.model.EcgHistoryData;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import band.BandStub;

public class EcgTest extends BandBase {

    /** ECG packet seq: [0x07, seq, 121 LE 16-bit samples] of a 128 Hz trace with an R spike every 0.8 s. */
    private static byte[] ecgPacket(int seq) {
        // 244 bytes: the 0x07 marker, the sequence number, then 121 samples of two bytes each, low
        // byte first.
        byte[] b = new byte[244];
        b[0] = 0x07;
        b[1] = (byte) seq;
        for (int i = 0; i < 121; i++) {
            // n is the sample's index over the whole trace, so consecutive packets continue the
            // same rhythm.
            int n = seq * 121 + i;
            // 102.4 samples is 0.8 s at 128 Hz; d is how far n lies from the nearest multiple of
            // it.
            double d = Math.abs(n - Math.round(n / 102.4) * 102.4);   // samples from the nearest beat
            // Baseline 2000, a 3800 peak on the beat sample and 2700 on samples within 1.5 of it.
            int v = 2000 + (d < 0.5 ? 1800 : d < 1.5 ? 700 : 0);
            b[2 + 2 * i] = (byte) v;
            b[3 + 2 * i] = (byte) (v >> 8);
        }
        return b;
    }

    /**
     * Reads the private samples array of the first WaveformView in the dialog by reflection, so
     * the field name must match the view's code.
     */
    private static float[] wave(Dialog d) throws Exception {
        View v = find(d.getWindow().getDecorView());
        Field f = WaveformView.class.getDeclaredField("samples");
        f.setAccessible(true);
        return (float[]) f.get(v);
    }

    /**
     * Depth-first search of the view tree, returning the first WaveformView found or null.
     */
    private static View find(View v) {
        if (v instanceof WaveformView) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View w = find(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    @Test
    public void ecgCaptureGivesTheHeartRateKeepsAHistoryRowAndPostsTheSamples() throws Exception {
        signIn("ecg@q.test", "tok-ecg", "dk-ecg");
        LoginActivity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Band b = Band.get();
        EcgMeasureDialog.startMeasurement(host);       // no band yet: nothing is recorded
        later(150);
        assertFalse(b.ecgActive);
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Браслет не подключён"));
        ShadowDialog.getLatestDialog().dismiss();
        BandStub stub = connectBand();

        EcgMeasureDialog.show(host);
        AlertDialog howTo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(howTo).contains("Как снять ЭКГ"));
        // Confirming the how-to dialog starts the capture and opens a second dialog, which becomes
        // the latest one.
        howTo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog capture = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(b.ecgActive);
        assertSent(stub, 0x07, 0x01);
        assertSent(stub, 0x28, 0x04, 0x01, 0x00, 0xFF, 0xFF);

        for (int seq = 0; seq < 22; seq++) stub.send(ecgPacket(seq));   // ~20.8 s of trace
        later(150);
        String live = texts(capture);
        // The live text must show a seconds counter and the count of 22 packets received.
        assertTrue(live, live.matches("(?s).*\\| \\d+ с \\|.*пакетов: 22\\..*"));
        // The waveform holds 640 samples, 5 s at 128 Hz, though 2662 were sent.
        assertEquals(640, wave(capture).length);

        capture.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // «Стоп»
        idle();
        later(150);
        assertFalse(b.ecgActive);
        assertSent(stub, 0x28, 0x04, 0x00, 0x00, 0x00, 0x00);
        String result = texts(capture);
        // A beat every 0.8 s is 60 / 0.8 = 75 beats a minute.
        assertTrue(result, result.contains("✓ | ") && result.contains("ЧСС 75 уд/мин"));

        List<EcgHistoryData> rows = DbManager.getDaoSession().getEcgHistoryDataDao().loadAll();
        assertEquals(1, rows.size());
        EcgHistoryData row = rows.get(0);
        assertEquals("ecg@q.test", row.getUserId());
        assertEquals(75, row.getHeartRate());
        assertEquals(MAC, row.getAddress());
        // The row stores every sample as comma-separated text: 22 × 121 = 2662 values.
        assertEquals(22 * 121, row.getArrayECGData().split(",").length);

        int[] posted = {0};
        // Posts may be split, so each poll sums the sample counts of all bodies for this device
        // key until they reach 2662.
        await(() -> {
            posted[0] = 0;
            for (JSONObject j : cloud.received("/v1/models/ecg"))
                if ("dk-ecg".equals(j.optString("device_key"))) posted[0] += j.optJSONArray("ecg").length();
            return posted[0] == 22 * 121;
        });

        // A capture the band sends nothing for ends by itself after 30 s, without a row.
        EcgMeasureDialog.startMeasurement(host);
        Dialog empty = ShadowDialog.getLatestDialog();
        assertTrue(b.ecgActive);
        // 30.2 s passes just beyond the 30 s limit.
        later(30_200);
        assertFalse(b.ecgActive);
        assertTrue(texts(empty).contains("Нет данных ЭКГ от браслета — повторите замер"));
        // Still one row, so the empty capture stored nothing.
        assertEquals(1, DbManager.getDaoSession().getEcgHistoryDataDao().loadAll().size());
    }
}
