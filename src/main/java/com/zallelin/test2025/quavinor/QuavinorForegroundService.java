/*
 * Keeps a sticky foreground service running that listens on the RxBus for BLE data events, sends
 * each data-available payload through SdkBridge.parse, and forwards the parsed maps that come back
 * through dataCallback to the QuavinorSync singleton. The subscription is made in onCreate and
 * disposed in onDestroy. onStartCommand promotes the service to the foreground and re-arms a
 * main-thread reconnect loop. That loop shares the fail-count, disconnect-time and alert-flag
 * fields with the lost-connection notification helpers.
 */
package com.zallelin.test2025.quavinor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zallelin.test2025.R;
import com.zallelin.test2025.Util.BleData;
import com.zallelin.test2025.Util.RxBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

/**
 * Foreground service that keeps the band connected and forwards parsed BLE
 * data to {@link QuavinorSync} while the app is in the background.
 */
public final class QuavinorForegroundService extends Service implements SdkBridge.Sink {

    /**
     * Kept different from ALERT_NOTIF_ID so that posting the lost-connection alert does not
     * replace the ongoing foreground notification.
     */
    private static final int NOTIF_ID = 4711;
    private static final String CH_ID = "quavinor_sync";

    /**
     * The main-looper handler runs reconnectTick on the same thread the Rx consumer observes on,
     * so the loop fields are only touched from the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Disposable sub;

    public static void start(Context ctx) {
        Intent i = new Intent(ctx.getApplicationContext(), QuavinorForegroundService.class);
        // From API 26 a service started this way must call startForeground soon after it starts,
        // which onStartCommand does on every start.
        if (android.os.Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx.getApplicationContext(), QuavinorForegroundService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // If the stream signals an error, the empty error handler ends the subscription without a
        // trace, and it is only re-created when the service is created again.
        sub = RxBus.getInstance().toObservable(BleData.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BleData>() {
                    @Override
                    public void accept(BleData data) {
                        if (Band.ACTION_DATA_AVAILABLE.equals(data.getAction())) {
                            // Passes this service as the sink, so parsed maps arrive in
                            // dataCallback.
                            SdkBridge.parse(data.getValue(), QuavinorForegroundService.this);
                        }
                    }
                }, t -> { });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // If startForeground throws, the service stops itself and returns START_NOT_STICKY so
            // the system does not restart it.
            startForeground(NOTIF_ID, buildNotification());
        } catch (Exception e) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Removing the pending tick first keeps repeated start commands from stacking parallel
        // loops; each start restarts the first delay at 8 s.
        handler.removeCallbacks(reconnectTick);
        handler.postDelayed(reconnectTick, 8000);
        return START_STICKY; // OS restarts us if killed, e.g. low memory
    }

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    /** Builds the ongoing notification required for the foreground service. */
    private Notification buildNotification() {
        // From API 26 a notification needs a channel, so the low-importance channel is created
        // before the builder uses CH_ID.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CH_ID,
                    "Синхронизация браслета", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
        Notification.Builder b = android.os.Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CH_ID) : new Notification.Builder(this);
        return b.setContentTitle("Quavinor")
                .setContentText("Синхронизация браслета в фоне")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build();
    }

    @Override
    public void dataCallback(Map<String, Object> map) {
        // Data that arrives before QuavinorSync.init is dropped.
        if (QuavinorSync.get() != null) QuavinorSync.get().onBleData(map);
    }

    // ~45 s reconnect loop; after repeated failures the band link is hard-reset.
    private int bleFailCount = 0;
    private static final int HARD_RESET_AFTER = 4;
    // Time the band has been disconnected since; used to raise the "connection lost" alert.
    private long disconnectedSinceMs = 0;
    private boolean lostNotified = false;
    private static final long LOST_NOTIFY_MS = 180_000;
    private static final String ALERT_CH = "quavinor_ble_alert";
    private static final int ALERT_NOTIF_ID = 4712;
    /**
     * Runs every 45 s. With a paired band that stays disconnected, the ticks at 0, 45 and 90 s
     * call autoReconnect, the tick at 135 s hard-resets and sets the count back to 0, and the tick
     * at 180 s reaches LOST_NOTIFY_MS and posts the alert.
     */
    private final Runnable reconnectTick = new Runnable() {
        @Override public void run() {
            try {
                Band band = Band.get();
                UserProfile p = UserProfile.get();
                boolean paired = p != null && p.savedBandMac != null && !p.savedBandMac.isEmpty();
                // A missing band or an unpaired profile matches neither branch, so the counters
                // keep their values.
                if (band != null && paired && !band.isBleConnected()) {
                    // Zero means "not disconnected", and it is set only on the first failing tick,
                    // so the elapsed time counts from when the loss was first seen.
                    if (disconnectedSinceMs == 0) disconnectedSinceMs = System.currentTimeMillis();
                    if (++bleFailCount >= HARD_RESET_AFTER) { band.hardReset(); bleFailCount = 0; }
                    else band.autoReconnect();
                    // 3 мин без связи — показать уведомление.
                    if (!lostNotified
                            && System.currentTimeMillis() - disconnectedSinceMs >= LOST_NOTIFY_MS) {
                        showLostConnection();
                        // Posts the alert at most once per disconnect period, until a connected
                        // tick clears it.
                        lostNotified = true;
                    }
                } else if (band != null && band.isBleConnected()) {
                    // A connected tick starts a fresh disconnect period and removes any alert that
                    // is still showing.
                    bleFailCount = 0;
                    disconnectedSinceMs = 0;
                    if (lostNotified) { clearLost(); lostNotified = false; }
                }
            } catch (Exception ignored) { }
            // Reposted outside the try block, so an exception in one tick does not end the loop.
            handler.postDelayed(this, 45_000);
        }
    };

    private void showLostConnection() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                // Uses its own high-importance channel, so the alert can interrupt while the
                // foreground notification stays quiet.
                nm.createNotificationChannel(new NotificationChannel(ALERT_CH,
                        "Связь с браслетом", NotificationManager.IMPORTANCE_HIGH));
            }
            Intent go = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            // NEW_TASK is needed because the settings activity is launched from a service context.
            go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_IMMUTABLE is added only where the platform defines it, from API 23.
            int pf = android.app.PendingIntent.FLAG_UPDATE_CURRENT
                    | (android.os.Build.VERSION.SDK_INT >= 23
                    ? android.app.PendingIntent.FLAG_IMMUTABLE : 0);
            android.app.PendingIntent pi = android.app.PendingIntent.getActivity(this, 7, go, pf);
            Notification.Builder b = android.os.Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(this, ALERT_CH) : new Notification.Builder(this);
            // Auto-cancel removes the alert when it is tapped; clearLost removes it once the band
            // reconnects.
            nm.notify(ALERT_NOTIF_ID, b.setContentTitle("Quavinor — связь потеряна")
                    .setContentText("Браслет не переподключается. Выключите и включите Bluetooth.")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build());
        } catch (Exception ignored) { }
    }

    private void clearLost() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(ALERT_NOTIF_ID);
        } catch (Exception ignored) { }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the reconnect loop, which would otherwise keep firing on the main looper after the
        // service is gone.
        handler.removeCallbacks(reconnectTick);
        if (sub != null && !sub.isDisposed()) sub.dispose();
    }
}
