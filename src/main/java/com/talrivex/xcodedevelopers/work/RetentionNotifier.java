/*
 * Posts the retention reminder, which reopens MainActivity when tapped. show runs ensureChannel
 * first, then notificationsEnabled, then builds and posts the notification. notificationsEnabled
 * checks the app-level notification switch and, on API 33+, POST_NOTIFICATIONS. Every public entry
 * catches and logs its own exceptions, so callers never see a failure.
 */
package com.talrivex.xcodedevelopers.work;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Main.MainActivity;
import com.talrivex.xcodedevelopers.R;

/**
 * Posts the retention-reminder notification — a standard app-open system push.
 *
 * The worker decides only WHETHER to remind (caps). This class decides only HOW to
 * present it and never throws: if POST_NOTIFICATIONS is denied (API 33+) or anything
 * else fails it logs and returns, so the surface fails silently.
 */
public final class RetentionNotifier {

    private static final String TAG = "RetentionNotifier";
    public static final String CHANNEL_ID = "retention_reminder";
    /**
     * Fixed id: each post replaces a reminder still in the shade instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 9001;

    private RetentionNotifier() {}

    private static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return; // channels are API 26+
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Channel already exists: later calls cost only this lookup.
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return;

            // IMPORTANCE_DEFAULT on API 26+ pairs with the PRIORITY_DEFAULT set on the builder,
            // which is what applies below API 26.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.channel_name_retention), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.channel_detail_retention));
            nm.createNotificationChannel(channel);
        } catch (Exception e) {
            AppLog.e(TAG, "ensureChannel failed", e);
        }
    }

    /** Whether the reminder may fire: app-notifications on + POST_NOTIFICATIONS granted (API 33+). */
    public static boolean notificationsEnabled(Context context) {
        try {
            // App-level notification switch.
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                return false;
            }
            // Below API 33 the runtime permission does not exist, so the app-level switch alone
            // decides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return ContextCompat
                        .checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
            }
            return true;
        } catch (Exception e) {
            AppLog.e(TAG, "notificationsEnabled check failed", e);
            // Any failure counts as disabled, so the reminder is dropped rather than posted.
            return false;
        }
    }

    public static void show(Context context) {
        try {
            // Must run before notify, because on API 26+ a notification posted to a channel that
            // does not exist is not shown.
            ensureChannel(context);

            if (!notificationsEnabled(context)) {
                AppLog.e(TAG, "SILENT ABORT: notifications disabled, dropping retention reminder");
                return;
            }

            Intent intent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP with
            // SINGLE_TOP brings an existing MainActivity forward instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses and refreshes one PendingIntent
            // across posts. FLAG_IMMUTABLE is mandatory for apps targeting API 31+.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_notification);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(context.getString(R.string.retention_notification_body));
            builder.setStyle(style);
            builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT); // default priority
            builder.setContentTitle(context.getString(R.string.retention_notification_title));
            // The same body string is used for the collapsed text and the expanded big text, so
            // both views read alike.
            builder.setContentText(context.getString(R.string.retention_notification_body));
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);

            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            // notify can throw SecurityException if the permission was revoked after the check
            // above, which the first catch handles.
            manager.notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException e) {
            // POST_NOTIFICATIONS revoked mid-flight: fail soft, do not crash the job.
            AppLog.e(TAG, "show: notification permission revoked mid-flight", e);
        } catch (Exception e) {
            AppLog.e(TAG, "show failed", e);
        }
    }
}
