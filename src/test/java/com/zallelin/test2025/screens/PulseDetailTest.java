/*
 * Robolectric tests of PulseDetailActivity. One serves cardio and hemodynamics documents and
 * checks how each value is formatted. The other runs a PPG measurement through a BandStub, feeding
 * two dense packets built by densePpg, and checks the waveform, the countdown and the analysis
 * upload after the 60 s window, reading the waveform's private buffer through samples.
 */
package com.zallelin.test2025.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.zallelin.test2025.activity.PulseDetailActivity;
import com.zallelin.test2025.quavinor.Band;
import com.zallelin.test2025.quavinor.WaveformView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import band.BandStub;

/** Job 10: the pulse screen. */
public class PulseDetailTest extends ScreenTestBase {

    @Test
    public void cardioAndHemodynamicsRenderTheirRows() {
        signIn("pulse@example.com", "tok", "pulse-rows");
        String d = "/v1/models/" + dev();
        cloud.put(d + "/cardio", "{\"cardio\":{\"heart_rate_bpm\":71.6,\"afib_screen\":{\"flag\":\"regular\"},"
                + "\"ectopic_beats\":2,\"stress\":{\"index_0_100\":35},\"signal_quality\":0.874,"
                + "\"hrv\":{\"rmssd_ms\":42.0,\"sdnn_ms\":55.123},\"hrv_freq\":{\"lf_hf\":1.234,\"reliable\":false},"
                + "\"vascular\":{\"stiffness_index\":40}}}");
        cloud.put(d + "/hemodynamics", "{\"status\":\"ok\",\"hr_rest\":58,\"vo2max_est\":41.5,\"hrr\":null,\"daily_liters\":7.9}");

        View r = root(Robolectric.buildActivity(PulseDetailActivity.class).setup().get());
        awaitTexts(r, "❤️ Сердце", "⚙️ Гемодинамика (оценки из пульса + тела)");
        // Worked roundings: 71.6 bpm shows 72, signal_quality 0.874 87 %, sdnn 55.123 keeps two
        // decimals, and lf_hf 1.234 shows 1.23 with the 60 s note because reliable is false;
        // breathing, absent from the data, and hrr null print —.
        assertEquals("72 уд/м", value(r, "Пульс (в замере)"));
        assertEquals("🟢 Норма", value(r, "Ритм (скрининг)"));
        assertEquals("2", value(r, "Экстрасистолы"));
        assertEquals("35/100", value(r, "Стресс (Баевский)"));
        assertEquals("87 %", value(r, "Качество сигнала"));
        assertEquals("—", value(r, "Дыхание"));
        assertEquals("42 мс", value(r, "RMSSD"));
        assertEquals("55.12 мс", value(r, "SDNN"));
        assertEquals("1.23  (нужно ≥60 с)", value(r, "LF/HF (вегет. баланс)"));
        assertEquals("40/100", value(r, "Индекс жёсткости"));
        assertEquals("58 уд/м", value(r, "Пульс покоя (RHR)"));
        assertEquals("41.5 мл/кг/мин", value(r, "VO2max (оценка)"));
        assertEquals("—", value(r, "Восстановл. пульса (HRR)"));
        // daily_liters 7.9 is rounded to 8 on this screen.
        assertEquals("8 л/сут", value(r, "Прокачка крови"));
        // With a cardio document the no-recent-measurement note is absent.
        assertFalse(has(r, "Нет свежего замера"));
    }

    @Test
    public void measureNeedsABandThenRunsSixtySecondsOfDensePpg() throws Exception {
        signIn("pulse2@example.com", "tok", "pulse-ppg");
        cloud.put("/v1/models/" + dev() + "/hemodynamics", "{\"status\":\"ok\",\"hr_rest\":61}");
        PulseDetailActivity a = Robolectric.buildActivity(PulseDetailActivity.class).setup().get();
        View r = root(a);
        // Only hemodynamics: the hint for a PPG measurement stands above them.
        awaitTexts(r, "Сделайте замер PPG, чтобы добавить HRV", "⚙️ Гемодинамика");
        assertEquals("61 уд/м", value(r, "Пульс покоя (RHR)"));

        click(r, "⏱ Сделать замер");
        // Without a band the tap only shows a toast and PPG stays off.
        assertEquals("Сначала подключите браслет (вкладка подключения)", ShadowToast.getTextOfLatestToast());
        assertFalse(Band.get().ppgActive);

        BandStub band = connectBand();
        click(r, "⏱ Сделать замер");
        assertTrue(Band.get().ppgActive);
        // Two dense PPG packets (0x3A, 3-byte header, big-endian 32-bit samples), 12 samples each.
        band.send(densePpg(1000));
        // Samples 1000–1011 and then 2000–2011 are appended in arrival order.
        band.send(densePpg(2000));
        later(200);
        // The countdown is the text made of digits followed by the unit с.
        TextView countdown = texts(r).stream().filter(t -> t.getText().toString().matches("\\d+ с")).findFirst().get();
        assertTrue(countdown.isShown());
        // 24 samples received in all, 12 in the last packet.
        assertTrue(find(r, "отсчётов 24 · в пакете 12").isShown());
        float[] wave = samples(find(r, "⏱ Идёт замер…"));
        assertEquals(24, wave.length);
        // The waveform holds both packets in order: first 1000, last 2011.
        assertEquals(1000f, wave[0], 0);
        assertEquals(2011f, wave[23], 0);

        // Advancing past 60 s ends the measurement, stops PPG and hides the countdown.
        later(61_000);
        assertFalse(Band.get().ppgActive);
        assertFalse(countdown.isShown());
        // The window the stop flushes reaches the server.
        await(() -> posted().size() == 1);
        JSONObject body = posted().get(0);
        // The uploaded ppg array holds all 24 samples, last 2011.
        assertEquals(24, body.getJSONArray("ppg").length());
        assertEquals(2011, body.getJSONArray("ppg").getInt(23));
    }

    private static List<JSONObject> posted() {
        // Analyze bodies are filtered by this test's device key.
        return cloud.received("/v1/models/analyze").stream()
                .filter(j -> "pulse-ppg".equals(j.optString("device_key"))).collect(Collectors.toList());
    }

    private static byte[] densePpg(int first) {
        // 51 bytes: the 3-byte header and 12 four-byte samples; header bytes 1 and 2 stay zero.
        byte[] f = new byte[3 + 12 * 4];
        f[0] = 0x3A;
        for (int i = 0; i < 12; i++) {
            int v = first + i, o = 3 + i * 4;
            // Big-endian split of each value: 1000 gives the bytes 00 00 03 E8 at offset 3.
            f[o] = (byte) (v >>> 24); f[o + 1] = (byte) (v >>> 16); f[o + 2] = (byte) (v >>> 8); f[o + 3] = (byte) v;
        }
        return f;
    }

    /** The samples of the screen's waveform (the view above the measure button). */
    private static float[] samples(View button) throws Exception {
        android.view.ViewGroup p = (android.view.ViewGroup) button.getParent();
        // The waveform view must sit directly before the button in the same parent.
        WaveformView w = (WaveformView) p.getChildAt(p.indexOfChild(button) - 1);
        Field f = WaveformView.class.getDeclaredField("samples");
        f.setAccessible(true);
        return (float[]) f.get(w);
    }
}
