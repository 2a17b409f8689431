/*
 * Runs a one-shot job about every five minutes. When a login token and a saved band MAC exist, the
 * job subscribes to RxBus BLE data, routes data-available payloads through SdkBridge.parse back
 * into dataCallback and on to QuavinorSync, and asks the band to reconnect. Each run keeps the job
 * open for 35 s on a main-thread timer, then disposes the subscription, schedules the next run and
 * reports completion. onStopJob does the same teardown when the system ends the run early, so the
 * chain continues.
 */
package com.zallelin.test2025.quavinor;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zallelin.test2025.Util.BleData;
import com.zallelin.test2025.Util.RxBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

/**
 * Periodic JobScheduler wake-up: when logged in with a saved band it reconnects
 * the band and forwards BLE data to {@link QuavinorSync} via {@link SdkBridge}
 * for ~35 s, then reschedules itself.
 */
public final class QuavinorSyncJob extends JobService implements SdkBridge.Sink {

    private static final int JOB_ID = 5178;
    private static final long INTERVAL_MS = 5 * 60 * 1000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Disposable sub;

    public static void schedule(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        // The minimum latency plus the override deadline place each run between 5 and 6 minutes
        // after scheduling; the job re-arms itself on every run instead of being periodic.
        JobInfo info = new JobInfo.Builder(JOB_ID,
                new ComponentName(ctx.getApplicationContext(), QuavinorSyncJob.class))
                .setMinimumLatency(INTERVAL_MS)
                .setOverrideDeadline(INTERVAL_MS + 60_000)
                .setPersisted(true)   // survive reboot
                .build();
        // Scheduling with the same JOB_ID replaces any pending job, so calling this repeatedly
        // still leaves only one queued run.
        try { js.schedule(info); } catch (Exception ignored) { }
    }

    public static void cancel(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null) js.cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        boolean loggedIn = !QuavinorApi.token(this).isEmpty();
        UserProfile p = UserProfile.get();
        boolean hasBand = p != null && p.savedBandMac != null && !p.savedBandMac.isEmpty();
        if (loggedIn && hasBand) {
            sub = RxBus.getInstance().toObservable(BleData.class)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<BleData>() {
                        @Override
                        public void accept(BleData data) {
                            if (Band.ACTION_DATA_AVAILABLE.equals(data.getAction())) {
                                SdkBridge.parse(data.getValue(), QuavinorSyncJob.this);
                            }
                        }
                    }, t -> { });
            // The reconnect is requested only after the subscription exists, so data from the new
            // link is not missed.
            if (Band.get() != null) Band.get().autoReconnect();
        }
        // After 35 s stop listening, re-arm the job and finish.
        main.postDelayed(new Runnable() {
            @Override public void run() {
                if (sub != null && !sub.isDisposed()) sub.dispose();
                schedule(QuavinorSyncJob.this);
                // Passes false because the next run was already queued by schedule, not through a
                // retry.
                jobFinished(params, false);
            }
        }, 35_000);
        // Returning true keeps the job active until the delayed runnable calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (sub != null && !sub.isDisposed()) sub.dispose();
        schedule(this);
        // No retry is requested, since schedule has already queued the next run.
        return false;
    }

    @Override
    public void dataCallback(Map<String, Object> map) {
        if (QuavinorSync.get() != null) QuavinorSync.get().onBleData(map);
    }
}
