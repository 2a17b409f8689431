/*
 * Checks how Band handles a connected band: which commands it writes once the link is ready, how
 * activity, battery, sleep, SpO2, HRV and PPG frames from the stub become live values, and how
 * those values feed the profile's step counts, calorie totals and badges. Each test connects
 * through connectBand and then either sends frames in the band's format or starts a measurement
 * and checks the command bytes the stub received. The PPG test also expects the collected samples
 * to be posted to the test cloud under the device key.
 */
package com.zallelin.test2025.quavinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.zallelin.test2025.Util.BleData;
import com.zallelin.test2025.Util.RxBus;
import com.zallelin.test2025.activity.LoginActivity;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import band.BandStub;

public class BandTest extends BandBase {

    @Test
    public void connectingSavesTheBandAndItsActivityFramesBecomeLiveValuesStepsAndBadges() throws Exception {
        BandStub stub = connectBand();
        assertTrue(Band.get().isBleConnected());
        assertEquals("Подключено: Q-Band", Band.get().statusText);
        // Reloading from storage shows the band address was saved, not only held in memory.
        UserProfile.get().load();
        assertEquals(MAC, UserProfile.get().savedBandMac);
        // On ready: time, battery, realtime activity on, sleep history.
        assertSent(stub, 0x01);
        assertSent(stub, 0x13);
        assertSent(stub, 0x09, 0x01);
        assertSent(stub, 0x6B, 0x00);

        List<BleData> bus = new ArrayList<>();
        Disposable sub = RxBus.getInstance().toObservable(BleData.class).subscribe(bus::add);
        int[] changes = {0};
        Band.get().addListener(() -> changes[0]++);
        // Kept to compare with the bytes the first bus event carries.
        byte[] first = activity(1234, 49900, 123, 72);
        stub.send(first);
        assertFalse(UserProfile.get().earnedBadges.contains("cal500")); // the day's first total: 0 active kcal
        stub.send(bytes(0x13, 87));
        // This second reading moves raw steps from 1234 to 1500 and the band's calorie total from
        // 499 to 1080 kcal, since 49900 and 108000 are hundredths.
        stub.send(activity(1500, 108000, 150, 0));
        idle();
        sub.dispose();

        Band b = Band.get();
        UserProfile p = UserProfile.get();
        assertEquals(1500, (int) b.steps);
        assertEquals(p.totalCaloriesToday(1080 - 499), b.calories, 1);   // BMR share + today's active kcal
        assertEquals(1.5, b.distance, 1e-9);
        assertEquals(72, (int) b.heartRate);          // a 0 in a later frame keeps the last rate
        assertEquals(87, (int) b.battery);
        // Both readings are kept in the steps history in order of arrival.
        assertEquals(Arrays.asList(1234.0, 1500.0), b.history(b.stepsHistory));
        assertTrue(changes[0] > 0);
        assertEquals(266, p.lifetimeSteps);            // the first reading only sets the baseline
        // Today's count equals the lifetime gain here: 1500 - 1234 = 266.
        assertEquals(266, p.todaySteps());
        // The day's history stores the raw band reading 1500, not the 266 delta.
        assertEquals(1500, (int) p.stepHistory.get(UserProfile.dayKey(new Date())));
        // hrlogged follows a nonzero heart rate and cal500 follows the 581 active kcal of 1080 -
        // 499.
        assertTrue(p.earnedBadges.containsAll(Arrays.asList("hrlogged", "cal500", "loyal")));

        // Three bus events: two activity frames and the battery frame, each forwarded with its raw
        // bytes under the same action.
        assertEquals(3, bus.size());
        assertEquals("com.jstylelife.ble.service.ACTION_DATA_AVAILABLE", bus.get(0).getAction());
        assertTrue(Arrays.equals(first, bus.get(0).getValue()));
    }

    @Test
    public void onANewDayCaloriesCountFromTheBandsTotalThenAndAwardedBadgesAreKept() {
        BandStub stub = connectBand();
        UserProfile p = UserProfile.get();
        // A stored day key treated as a previous day, with a stale base, so the next reading must
        // start a new calorie base.
        p.strainDayKey = "2026-01-01";
        p.strainBaseCal = 100;
        stub.send(activity(0, 120000, 0, 0));          // the band's total at the new day's first reading
        // 120000 hundredths is 1200 kcal; as the new base it leaves 0 active kcal, so no cal500
        // yet.
        assertEquals(p.totalCaloriesToday(0), Band.get().calories, 1);
        assertFalse(p.earnedBadges.contains("cal500"));
        stub.send(activity(0, 190000, 0, 72));
        // 190000 gives 1900 kcal, 700 above the 1200 base, which earns cal500.
        assertEquals(p.totalCaloriesToday(700), Band.get().calories, 1);
        assertTrue(p.earnedBadges.containsAll(Arrays.asList("hrlogged", "cal500")));
        p.load();                                       // as after a restart
        assertTrue(p.earnedBadges.containsAll(Arrays.asList("hrlogged", "cal500")));
    }

    @Test
    public void spo2AndHrvMeasurementsShowTheirValueOrTimeOut() {
        LoginActivity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
        PpgMeasureDialog.show(host);                  // no band yet: no dialog, only a status
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Сначала подключите браслет", Band.get().statusText);

        BandStub stub = connectBand();
        Band b = Band.get();
        Spo2MeasureDialog.show(host);
        Dialog spo2 = ShadowDialog.getLatestDialog();
        // The SpO2 start command begins 0x28 0x03; the band's reply below begins 0x28 0x02.
        assertSent(stub, 0x28, 0x03, 0x01, 0x00, 45, 0);
        assertTrue(b.spo2Measuring);
        stub.send(bytes(0x28, 0x02, 0, 97, 0, 0, 0, 0));
        // The reply ends the measurement within 400 ms and sets spo2 from its fourth byte, 97.
        later(400);
        assertFalse(b.spo2Measuring);
        assertEquals(97, (int) b.spo2);
        assertEquals("Готово: SpO₂ 97 %", b.spo2StatusLine());
        // The dialog shows the value and the status line side by side, joined by the texts
        // separator.
        assertTrue(texts(spo2), texts(spo2).contains("97 % | Готово: SpO₂ 97 %"));

        PpgMeasureDialog.show(host);
        Dialog hrv = ShadowDialog.getLatestDialog();
        // The HRV start also begins 0x28 but with 0x04; 61.5 s then pass without any reply.
        assertSent(stub, 0x28, 0x04, 0x01, 0x00, 60, 0);
        later(61_500);                                 // the band sends nothing in the window
        assertFalse(b.hrvMeasuring);
        // A timeout clears hrvMeasuring and shows a dash in place of the value with a retry hint.
        assertTrue(texts(hrv), texts(hrv).contains("— мс | Браслет не прислал значение — попробуйте ещё раз"));

        PpgMeasureDialog.show(host);
        hrv = ShadowDialog.getLatestDialog();
        // Per the assertions below, the third byte of this reply gives heart rate 70 and the fifth
        // gives HRV 45.
        stub.send(bytes(0x28, 0x03, 70, 0, 45, 30, 0, 0));
        later(500);
        assertEquals(45, (int) b.hrv);
        assertEquals(70, (int) b.heartRate);
        assertEquals("Готово: HRV 45 мс", b.hrvStatusLine());
        assertTrue(texts(hrv), texts(hrv).contains("45 мс | Готово: HRV 45 мс"));
    }

    @Test
    public void sleepRecordsOfTheLastNightMakeTheSleepSummary() throws Exception {
        BandStub stub = connectBand();
        // Night of Dec 17 (excluded), then two records of the night of Dec 18.
        stub.send(sleep(0x26, 0x12, 0x16, 0x23, new int[]{0x11}, new int[]{0}));
        // The two records of this night give deep 5, light 4, REM 2 and awake 1 minutes; the
        // summary total of 11 is 5 + 4 + 2, leaving the awake minute out.
        stub.send(sleep(0x26, 0x12, 0x17, 0x23, new int[]{0x11, 0x22, 0x23, 0x30}, new int[]{0, 0, 0, 0x01}));
        stub.send(sleep(0x26, 0x12, 0x18, 0x03, new int[]{0x11, 0x12}, new int[]{0, 0}));
        Band b = Band.get();
        assertEquals(5, (int) b.sleepDeep);
        assertEquals(4, (int) b.sleepLight);
        assertEquals(1, (int) b.sleepAwake);
        assertEquals("Сон 0ч 11м · глубокий 0ч 05м · лёгкий 0ч 04м · REM 0ч 02м · бодрствование 0ч 01м", b.sleepSummary);
        // sleepRecords is JSON array text holding only the last night's records, so the earlier
        // night is absent and two remain.
        JSONArray rec = new JSONArray(b.sleepRecords);
        assertEquals(2, rec.length());
        JSONObject first = rec.getJSONObject(0);
        assertEquals("2026-12-17 23:00:00", first.getString("start"));
        // REM minutes are kept per record; the first record alone holds both REM minutes.
        assertEquals(2, first.getInt("remMin"));
    }

    @Test
    public void ppgMeasurementStreamsDenseSamplesAndPostsThemOnStop() throws Exception {
        BandStub stub = connectBand();
        Band b = Band.get();
        // startPpg is expected to write three commands, 0x28 0x04, 0x07 and 0x3A, each with 0x01;
        // stopPpg later writes the same three with 0x00, 0x00 and 0x03.
        b.startPpg();
        assertTrue(b.ppgActive);
        assertSent(stub, 0x28, 0x04, 0x01, 0x00, 0x50, 0xC3);
        assertSent(stub, 0x07, 0x01);
        assertSent(stub, 0x3A, 0x01);
        // One 0x3A frame of 25 samples: three header bytes, then per sample a zero byte and a
        // 24-bit big-endian value, 70000 up to 70024.
        byte[] f = new byte[3 + 25 * 4];
        f[0] = 0x3A;
        for (int i = 0; i < 25; i++) { int v = 70000 + i; f[3 + 4 * i] = 0; f[4 + 4 * i] = (byte) (v >> 16); f[5 + 4 * i] = (byte) (v >> 8); f[6 + 4 * i] = (byte) v; }
        stub.send(f);
        // ppgWave returns the samples collected so far in order, so the last is 70024.
        float[] wave = b.ppgWave();
        assertEquals(25, wave.length);
        assertEquals(70024f, wave[24], 0f);
        b.stopPpg();
        assertFalse(b.ppgActive);
        assertSent(stub, 0x28, 0x04, 0x00, 0x00, 0x50, 0xC3);
        assertSent(stub, 0x07, 0x00);
        assertSent(stub, 0x3A, 0x03);
        String key = QuavinorApi.deviceKey(app());
        // Stopping is what posts the samples; the first posted ppg value must be the first sample,
        // 70000.
        await(() -> cloud.received("/v1/models/analyze").stream().anyMatch(j -> key.equals(j.optString("device_key"))));
        for (JSONObject j : cloud.received("/v1/models/analyze"))
            if (key.equals(j.optString("device_key"))) assertEquals(70000, j.getJSONArray("ppg").getInt(0));
    }
}
