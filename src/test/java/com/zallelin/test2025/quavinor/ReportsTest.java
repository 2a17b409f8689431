/*
 * Checks two reporters that post to the test cloud: the crash handler, which sends a report and
 * then hands the exception on to the handler it replaced, and the raw packet probe, which tallies
 * band frames by their first byte and posts at most one debug report in any five seconds.
 */
package com.zallelin.test2025.quavinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import band.BandStub;

public class ReportsTest extends BandBase {

    /**
     * All bodies received on the path whose device_key matches, in arrival order.
     */
    private static List<JSONObject> from(String path, String key) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject j : cloud.received(path)) if (key.equals(j.optString("device_key"))) out.add(j);
        return out;
    }

    @Test
    public void anUncaughtCrashIsReportedThenPassedToThePreviousHandler() throws Exception {
        // Each test's Myapp chains another handler, so this one is put on a known previous handler.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
            CrashReporter.install(app());
            RuntimeException boom = new IllegalStateException("boom-in-test");
            // The installed handler is called directly with a named thread, so no thread actually
            // terminates.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker-7"), boom);
            assertEquals(1, passedOn.size());
            assertSame(boom, passedOn.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
        List<JSONObject> crashes = from("/v1/models/crash", QuavinorApi.deviceKey(app()));
        assertEquals(1, crashes.size());                 // sent before the previous handler runs
        assertEquals("worker-7", crashes.get(0).getString("thread"));
        assertTrue(crashes.get(0).getString("stack").startsWith("java.lang.IllegalStateException: boom-in-test"));
    }

    @Test
    public void bandFramesAreTalliedByOpcodeAndReportedAtMostEveryFiveSeconds() throws Exception {
        // The probe is process-wide: its last report time is set back here, as when 5 s passed.
        Field last = RawPacketProbe.class.getDeclaredField("lastPostMs");
        last.setAccessible(true);
        // A report time of 0 lets the next frame report at once.
        last.setLong(null, 0);
        BandStub stub = connectBand();
        String key = QuavinorApi.deviceKey(app());
        byte[] odd = new byte[30];
        odd[0] = (byte) 0xE7;
        stub.send(odd);
        await(() -> from("/v1/models/debug", key).size() == 1);
        stub.send(odd);
        // A fixed pause, since a report that must not arrive gives await no condition to poll.
        Thread.sleep(300);
        assertEquals(1, from("/v1/models/debug", key).size());   // within 5 s: no second report

        // Just over 5 s ago, so the third frame may report again.
        last.setLong(null, System.currentTimeMillis() - 5001);
        stub.send(odd);
        await(() -> from("/v1/models/debug", key).size() == 2);
        JSONObject e7 = null;
        JSONArray ops = from("/v1/models/debug", key).get(1).getJSONArray("opcodes");
        for (int i = 0; i < ops.length(); i++) if ("0xE7".equals(ops.getJSONObject(i).getString("op"))) e7 = ops.getJSONObject(i);
        // The count covers all three frames, so the first report did not reset the tally; the
        // sample shows the first 24 of the 30 bytes as hex followed by two dots.
        assertEquals(3, e7.getInt("count"));
        assertEquals(30, e7.getInt("maxLen"));
        assertEquals("E7" + "00".repeat(23) + "..", e7.getString("sample"));
    }
}
