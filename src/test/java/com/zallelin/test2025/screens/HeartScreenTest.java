/*
 * Robolectric tests of the Heart tab of HomeActivity, opened on tab 1. The first test serves
 * latest, pulse, cardio and hemodynamics documents from the cloud stub, then checks the rendered
 * cards and what each button opens without a band. The second connects a BandStub and checks that
 * the HRV dialog and the rhythm card switch the Band singleton's measuring flags, and that pausing
 * the activity stops PPG.
 */
package com.zallelin.test2025.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.quavinor.sdk.protocol.Command;
import com.zallelin.test2025.activity.HomeActivity;
import com.zallelin.test2025.activity.PulseDetailActivity;
import com.zallelin.test2025.quavinor.Band;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import band.BandStub;

/** Job 7: the Heart tab. */
public class HeartScreenTest extends ScreenTestBase {

    /**
     * Returns the controller rather than the activity so a test can pause it later.
     */
    private static ActivityController<HomeActivity> heartTab() {
        return Robolectric.buildActivity(HomeActivity.class,
                new Intent(app(), HomeActivity.class).putExtra("tab", 1)).setup();
    }

    @Test
    public void serverCardsRenderAndTheButtonsOpenTheirScreens() {
        signIn("heart@example.com", "tok", "heart key");
        String d = "/v1/models/" + dev();
        // The space in the signed-in key must be percent-encoded in the path.
        assertEquals("/v1/models/heart%20key", d);
        cloud.put(d + "/latest", "{\"latest\":{\"ecg_hr\":64,\"ecg_rmssd\":41,\"ecg_rhythm\":\"regular\","
                + "\"hrv_rmssd\":42.6,\"hrv\":10,\"spo2\":97,\"stress\":31,\"heart_rate\":70,\"afib_flag\":\"irregular\"}}");
        cloud.put(d + "/pulse", "{\"pulse\":{\"perfusion_index\":2.5,\"crest_time_ms\":150,\"quality\":0.834,\"beats\":58,\"fs\":54}}");
        cloud.put(d + "/cardio", "{\"cardio\":{\"patterns\":{\"dominant\":\"2LV\",\"interpretation\":\"Плавный ритм\","
                + "\"symbolic\":{\"0V\":10,\"2LV\":50},\"sample_entropy\":1.3}}}");
        cloud.put(d + "/hemodynamics", "{\"status\":\"ok\",\"co_avg_lpm\":5.2,\"daily_liters\":7.9,\"vo2max_est\":41.5,"
                + "\"hr_rest\":58,\"hr_max\":185,\"cardiac_index\":2.9,\"hr_reserve\":127,\"hrr\":null}");

        HomeActivity a = heartTab().get();
        View r = root(a);
        // Four renders (the first, two of latest, one of hemodynamics) each fetch pulse and cardio
        // again; after the fourth pulse request no render is left to wipe the cards.
        await(() -> cloud.log().stream().filter(l -> l.equals("GET " + d + "/pulse")).count() >= 4);
        // quality 0.834 becomes 83%, daily_liters 7.9 is expected as ≈ 7 on this card, and hrr
        // null prints as —.
        awaitTexts(r, "ЧСС по ЭКГ 64 уд/мин  ·  HRV 41 мс  ·  ритм ровный", "🔴 Нерегулярный",
                "по 58 ударам · частота 54 Гц · качество 83%",
                "🔵 2LV — плавные волны", "Плавный ритм", "2LV — плавные волны  —  50%", "0V — симпатика (жёсткий)  —  10%",
                "🌀 Энтропия (сложность): 1.3",
                "≈ 5.2 л/мин   ·   ≈ 7 л/сут", "VO₂max ~41.5 · пульс покоя 58 · макс 185",
                "серд. индекс 2.9 · резерв 127 · восст. пульса —");
        // hrv_rmssd 42.6 is rounded to 43; no vascular age is served, so that row shows —.
        assertEquals("43 мс", value(r, "HRV (вариабельность)"));
        assertEquals("31", value(r, "Стресс"));
        assertEquals("97 %", value(r, "SpO₂"));
        assertEquals("—", value(r, "Сосудистый возраст"));
        assertEquals("70 уд/мин", value(r, "Пульс"));
        assertEquals("2.5 %", value(r, "Наполнение (перфузия)"));
        assertEquals("150.0 мс", value(r, "Скорость подъёма"));
        // afib_flag irregular is drawn in #FF5470.
        assertEquals(Color.parseColor("#FF5470"), find(r, "🔴 Нерегулярный").getCurrentTextColor());

        click(r, "Пульс");
        assertEquals(PulseDetailActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        click(r, "❤  Снять ЭКГ");
        Dialog ecg = ShadowDialog.getLatestDialog();
        assertTrue(has(ecg.getWindow().getDecorView(), "Как снять ЭКГ"));
        ecg.dismiss();

        click(r, "🫁  Снять SpO₂");
        Dialog spo2 = ShadowDialog.getLatestDialog();
        // The not-connected line appears only after the main looper runs, hence idle before
        // checking it.
        idle();
        assertTrue(has(spo2.getWindow().getDecorView(), "Замер SpO₂"));
        assertTrue(has(spo2.getWindow().getDecorView(), "Браслет не подключён"));
        spo2.dismiss();

        // No band: the HRV / stress dialog does not open.
        click(r, "🧘  Снять HRV / Стресс");
        // No new dialog was shown, so the latest is still the dismissed SpO₂ one.
        assertSame(spo2, ShadowDialog.getLatestDialog());
        assertEquals("Сначала подключите браслет", Band.get().statusText);
    }

    @Test
    public void withABandTheRhythmCardTogglesPpgAndLeavingStopsIt() {
        signIn("heart2@example.com", "tok", "heart-band");
        // connectBand attaches a BandStub whose received() lists the frames the app wrote to it.
        BandStub band = connectBand();
        ActivityController<HomeActivity> c = heartTab();
        View r = root(c.get());
        Band b = Band.get();

        click(r, "🧘  Снять HRV / Стресс");
        Dialog hrv = ShadowDialog.getLatestDialog();
        assertTrue(has(hrv.getWindow().getDecorView(), "Замер HRV / Стресс"));
        assertTrue(b.hrvMeasuring);
        hrv.dismiss();

        click(r, "❤️ Ритм сердца");
        assertTrue(b.ppgActive);
        // The frame the band must receive when PPG starts, built by the SDK's Command from type 4,
        // 50000 and true.
        byte[] start = Command.INSTANCE.measurementWithType(4, 50000, true);
        await(() -> band.received().stream().anyMatch(f -> Arrays.equals(f, start)));
        // Advances the clock 200 ms so the status line can be drawn.
        later(200);
        assertTrue(has(r, "⏱ Идёт замер… держите руку неподвижно"));
        // A second tap on the same card stops PPG.
        click(r, "❤️ Ритм сердца");
        assertFalse(b.ppgActive);

        click(r, "❤️ Ритм сердца");
        assertTrue(b.ppgActive);
        // Pausing the activity must also stop PPG, without a tap.
        c.pause();
        assertFalse(b.ppgActive);
    }
}
