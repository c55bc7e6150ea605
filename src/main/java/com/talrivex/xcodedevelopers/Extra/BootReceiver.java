/*
 * Restarts the app's background service and its retention scheduling when the device finishes
 * booting (including locked boot) or when one of two app-defined broadcast actions arrives.
 * onReceive filters the action, then calls ServiceClass.startService followed by
 * RetentionScheduler.ensureScheduled. scheduleRetry can post a one-shot wake-up alarm that sends
 * the retry action back to this same receiver after a fixed delay, and onReceive accepts that
 * action like a boot event.
 */
package com.talrivex.xcodedevelopers.Extra;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.talrivex.xcodedevelopers.work.RetentionScheduler;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG        = "BootReceiver";
    private static final int    RETRY_DELAY_MS = 15_000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which matches none of the accepted actions below, so
        // the receiver returns without starting anything.
        String action = intent != null ? intent.getAction() : null;
        AppLog.d(TAG, "Received: " + action);

        // equals is called on each constant, so a null action needs no separate check.
        boolean shouldStart =
                Intent.ACTION_BOOT_COMPLETED          .equals(action) ||
                        Intent.ACTION_LOCKED_BOOT_COMPLETED   .equals(action) ||
                        "com.talrivex.RETRY_KEEP_ALIVE"         .equals(action) ||
                        "com.talrivex.NOTIFICATION_DISMISSED"   .equals(action);

        if (!shouldStart) return;

        ServiceClass.startService(context);
        RetentionScheduler.ensureScheduled(context);
    }

    private void scheduleRetry(Context context) {
        try {
            AlarmManager am = (AlarmManager)
                    context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;

            Intent retryIntent = new Intent(context, BootReceiver.class);
            retryIntent.setAction("com.talrivex.RETRY_KEEP_ALIVE");

            // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one
            // PendingIntent, so a new alarm replaces a pending retry rather than adding a second
            // one.
            PendingIntent pi = PendingIntent.getBroadcast(
                    context, 0, retryIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // Elapsed realtime counts from boot and ignores wall-clock changes; the alarm wakes
            // the device roughly 15 seconds after this call.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + RETRY_DELAY_MS,
                    pi);

        } catch (Exception ex) {
            // Failures, such as a missing system service call throwing, are only logged and no
            // retry is posted.
            AppLog.e(TAG, "Failed to schedule retry: " + ex.getMessage());
        }
    }
}
