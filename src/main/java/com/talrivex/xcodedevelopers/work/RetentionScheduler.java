package com.talrivex.xcodedevelopers.work;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.data.retention.RetentionConfig;
import com.talrivex.xcodedevelopers.data.retention.RetentionRepositoryImpl;

import java.util.concurrent.TimeUnit;

public final class RetentionScheduler {

    private static final String TAG = "RetentionScheduler";

    public static final String UNIQUE_WORK = "retention_reminder_work";

    private static final int FALLBACK_INTERVAL_HOURS = 24;
    private static final int MIN_INTERVAL_HOURS = 1;
    /**
     * 168h is one week.
     */
    private static final int MAX_INTERVAL_HOURS = 168;

    private RetentionScheduler() {}

    /** Clamped WorkManager periodic interval from the live config (1..168h, fallback 24). Never 0/negative,
     *  so PeriodicWorkRequest.Builder cannot throw IllegalArgumentException. */
    public static int resolveIntervalHours() {
        try {
            RetentionConfig cfg = new RetentionRepositoryImpl().getRetentionConfig();
            if (cfg == null) return FALLBACK_INTERVAL_HOURS;
            int h = cfg.getIntervalHours();
            // For example, a configured 0h or 200h schedules every 24h, and 12h passes through
            // unchanged.
            if (h < MIN_INTERVAL_HOURS || h > MAX_INTERVAL_HOURS) return FALLBACK_INTERVAL_HOURS;
            return h;
        } catch (Exception e) {
            return FALLBACK_INTERVAL_HOURS;
        }
    }

    /** Schedule (or re-schedule) the periodic reminder. UPDATE policy so a changed interval is applied
     *  without a duplicate worker. Enqueue is unconditional on enabled — enabled is checked only at
     *  run time (worker doWork). */
    public static void ensureScheduled(Context context) {
        try {
            // The interval is read only at enqueue time, so a config change takes effect the next
            // time this method runs.
            int hours = resolveIntervalHours();
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                    RetentionWorker.class, hours, TimeUnit.HOURS)
                    .addTag(UNIQUE_WORK)
                    .build();
            // The application context is used so WorkManager never holds on to a caller's
            // Activity.
            WorkManager.getInstance(context.getApplicationContext()).enqueueUniquePeriodicWork(
                    UNIQUE_WORK, ExistingPeriodicWorkPolicy.UPDATE, request);
            AppLog.d(TAG, "ensureScheduled: periodic work enqueued every " + hours + "h");
        } catch (Exception e) {
            AppLog.e(TAG, "ensureScheduled failed", e);
        }
    }

    /** Cancel (Retention OFF). Stops scheduled runs only; an already-posted notification stays. */
    public static void cancel(Context context) {
        try {
            // Cancels by the unique name used in ensureScheduled, so both calls must use
            // UNIQUE_WORK.
            WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork(UNIQUE_WORK);
        } catch (Exception e) {
            AppLog.e(TAG, "cancel failed", e);
        }
    }
}
