/*
 * Checks the band's background paths: a foreground service that reconnects the saved band and
 * uploads its readings, a sync job that does the same once a user is signed in, the boot broadcast
 * that starts the service and schedules that job, and the SDK bridge that turns raw frames into
 * maps. Each test installs a band stub at the saved address, drives it by sending frames, and
 * reads the results from the bodies the test cloud received on /api/sync, matched by device key.
 */
package com.zallelin.test2025.quavinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import band.BandStub;

public class BackgroundTest extends BandBase {

    /**
     * Returns the first sync body whose deviceKey matches, or null while none has arrived, so
     * callers can poll it inside await.
     */
    private static JSONObject synced(String deviceKey) {
        for (JSONObject j : cloud.received("/api/sync")) if (deviceKey.equals(j.optString("deviceKey"))) return j;
        return null;
    }

    /**
     * Asks the system job scheduler for the pending job with this fixed id; null means no such job
     * is scheduled.
     */
    private static JobInfo pendingJob() {
        return ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(5178);
    }

    @Test
    public void foregroundServiceReconnectsTheSavedBandAndSyncsItsFrames() throws Exception {
        BandStub stub = BandStub.install(app(), MAC, "Q-Band");
        // The address is stored and saved in the profile before the service is built, since the
        // service is expected to reconnect the saved band.
        UserProfile.get().savedBandMac = MAC;
        UserProfile.get().save();
        ServiceController<QuavinorForegroundService> svc =
                Robolectric.buildService(QuavinorForegroundService.class).create().startCommand(0, 1);
        // The service must already be in the foreground, with this notification text, before any
        // band work is checked.
        Notification n = shadowOf(svc.get()).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals("Синхронизация браслета в фоне", n.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(shadowOf(svc.get()).isForegroundStopped());

        later(8_000);                                  // the first reconnect tick
        idle();
        // Exactly one connection after the first tick; the dropped link later must raise this to
        // two.
        assertEquals(1, stub.connections());
        assertTrue(Band.get().isBleConnected());

        // Sent once before the polling loop, so the sleep stats in the synced body come from this
        // single record starting 2026-12-17 23:00.
        stub.send(sleep(0x26, 0x12, 0x17, 0x23, new int[]{0x11, 0x22}, new int[]{0, 0}));
        String key = QuavinorApi.deviceKey(app());
        // The service subscribes to RxBus on an io thread: the band repeats its frame until heard.
        await(() -> { stub.send(activity(4321, 25050, 310, 71)); idle(); return synced(key) != null; });
        // The activity frame's raw values appear scaled in the stats: 25050 becomes 250.5 kcal and
        // 310 becomes 3.1 km, so both arrive as hundredths.
        JSONObject body = synced(key);
        JSONObject stats = body.getJSONObject("stats");
        assertEquals(MAC, body.getString("bandMac"));
        assertEquals(4321, stats.getDouble("steps"), 0);
        assertEquals(71, stats.getDouble("heartRate"), 0);
        assertEquals(250.5, stats.getDouble("calories"), 1e-9);
        assertEquals(3.1, stats.getDouble("distanceKm"), 1e-9);
        assertEquals(98, stats.getDouble("spo2"), 0);
        // Every resend carries the same 4321 steps, and the first reading only sets the baseline,
        // so no forward delta is ever counted.
        assertEquals(0, stats.getInt("lifetimeSteps"));
        assertEquals(4, stats.getInt("sleepMinutes"));    // deep 2 + light 2
        assertEquals(2, stats.getInt("sleepDeepMin"));
        assertTrue(stats.getString("sleepSummary").startsWith("Сон 0ч 04м"));
        assertEquals(16, body.getJSONObject("body").getInt("age"));

        later(44_000);
        stub.dropLink();                               // the SDK's retry is due in 1.5 s, the tick in 1 s
        // Two seconds cover both the tick and the SDK's retry; a total of exactly two connections
        // shows the drop led to one new link, not two.
        later(2_000);
        assertEquals(2, stub.connections());
        assertTrue(Band.get().isBleConnected());
        svc.destroy();
    }

    @Test
    public void syncJobWithASignedInUserAndASavedBandReconnectsAndSyncs() throws Exception {
        BandStub stub = BandStub.install(app(), MAC, "Q-Band");
        UserProfile.get().savedBandMac = MAC;
        UserProfile.get().save();
        QuavinorSyncJob job = Robolectric.buildService(QuavinorSyncJob.class).create().get();
        // Returning true tells the scheduler the job keeps working after onStartJob returns, even
        // though nothing is connected yet.
        assertTrue(job.onStartJob(null));
        idle();
        assertEquals(0, stub.connections());          // not signed in: nothing to do
        signIn("job@q.test", "tok-job", "dk-job");
        job.onStartJob(null);
        idle();
        assertTrue(Band.get().isBleConnected());
        await(() -> { stub.send(activity(800, 1000, 50, 0)); idle(); return synced("dk-job") != null; });
        assertEquals(800, synced("dk-job").getJSONObject("stats").getDouble("steps"), 0);
        // Returning false tells the scheduler not to reschedule this run; the job is instead
        // expected to have queued its next run, which the pending-job check confirms.
        assertFalse(job.onStopJob(null));
        assertNotNull(pendingJob());                   // re-armed
    }

    @Test
    public void bootStartsTheServiceAndSchedulesTheSyncJob() {
        // Only the broadcast is sent, with no saved band or signed-in user, and the service start
        // and job schedule are still expected.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(QuavinorForegroundService.class.getName(), started.getComponent().getClassName());
        JobInfo job = pendingJob();
        assertEquals(QuavinorSyncJob.class.getName(), job.getService().getClassName());
        // 5 * 60_000 ms is five minutes before the job may first run; a persisted job survives a
        // device reboot.
        assertEquals(5 * 60_000, job.getMinLatencyMillis());
        assertTrue(job.isPersisted());
    }

    @Test
    public void sdkBridgeMapsTheFramesSyncReadsAndBatteryReachesTheServer() throws Exception {
        List<Map<String, Object>> maps = new ArrayList<>();
        // Each parse hands at most one map to the callback; four calls give three maps because the
        // frame with 101 yields none.
        SdkBridge.parse(activity(1200, 9000, 80, 66), maps::add);
        SdkBridge.parse(sleep(0x26, 0x12, 0x17, 0x23, new int[]{0x11}, new int[]{0}), maps::add);
        SdkBridge.parse(bytes(0x13, 101), maps::add);     // not a battery level
        // Only this map is also passed to the sync, so 64 is the battery value the server must
        // receive.
        SdkBridge.parse(bytes(0x13, 64), m -> { maps.add(m); QuavinorSync.get().onBleData(m); });
        assertEquals(3, maps.size());
        assertEquals("23", maps.get(0).get("dataType"));
        @SuppressWarnings("unchecked") Map<String, String> d = (Map<String, String>) maps.get(0).get("dicData");
        assertEquals("1200", d.get("step"));
        assertEquals("66", d.get("heartRate"));
        // Calories and distance arrive as hundredths: 9000 gives "90.0" and 80 gives "0.8".
        assertEquals("90.0", d.get("calories"));
        assertEquals("0.8", d.get("distance"));
        assertEquals("98", d.get("Blood_oxygen"));
        // TempData is compared as a parsed number, so any text form of 36.6 passes.
        assertEquals(36.6, Double.parseDouble(d.get("TempData")), 1e-9);
        assertEquals("121", maps.get(1).get("dataType"));
        assertEquals("9", maps.get(2).get("dataType"));
        String key = QuavinorApi.deviceKey(app());
        // Waits for both the body and lastSyncOk, so the battery assertion runs only after the
        // upload completed.
        await(() -> synced(key) != null && QuavinorSync.get().lastSyncOk());
        assertEquals(64, synced(key).getJSONObject("stats").getDouble("battery"), 0);
    }
}
