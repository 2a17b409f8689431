/*
 * On boot broadcasts, starts the foreground service and schedules the sync job.
 */
package com.zallelin.test2025.quavinor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        String a = intent != null ? intent.getAction() : null;
        if ("android.intent.action.BOOT_COMPLETED".equals(a)
                || "android.intent.action.QUICKBOOT_POWERON".equals(a)
                || "android.intent.action.LOCKED_BOOT_COMPLETED".equals(a)) {
            // Each call has its own try, so a failure in one does not stop the other from running.
            try { QuavinorForegroundService.start(ctx); } catch (Exception ignored) {}
            try { QuavinorSyncJob.schedule(ctx); } catch (Exception ignored) {}
        }
    }
}
