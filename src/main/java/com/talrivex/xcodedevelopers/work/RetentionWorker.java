package com.talrivex.xcodedevelopers.work;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talrivex.xcodedevelopers.Extra.AnalyticsRepository;
import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.data.retention.RetentionConfig;
import com.talrivex.xcodedevelopers.data.retention.RetentionRepositoryImpl;

import java.util.Calendar;
import java.util.TimeZone;

public class RetentionWorker extends Worker {

    private static final String TAG = "RetentionWorker";

    /** SharedPreferences file (separate from default prefs) holding the retention cap timestamps. */
    public static final String PREFS_NAME = "retention_prefs";
    /** ms since epoch of the last reminder we actually posted — debounce sent-cap. */
    public static final String KEY_LAST_SHOWN_MS = "last_shown_ms";
    /** ms since epoch of the app's last foreground — foreground-suppression cap. */
    public static final String KEY_LAST_FOREGROUND_MS = "last_foreground_ms";

    static final long HOUR_MS = 3600L * 1000L;
    static final long DAY_MS = 24L * HOUR_MS;

    public RetentionWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** Record the given time as "user was active" — drives the foreground-suppression cap. */
    public static void recordForegroundTimestamp(Context context, long nowMs) {
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putLong(KEY_LAST_FOREGROUND_MS, nowMs).apply();
        } catch (Exception e) {
            AppLog.e(TAG, "recordForegroundTimestamp failed", e);
        }
    }

    /**
     * Pure cap decision — no Android deps.
     * Fires only when: enabled && notifications allowed && outside the sent-cap
     * (≥ 1 day since last reminder) && outside the suppress-if-active window.
     */
    public static boolean shouldNotify(RetentionConfig cfg,
                                       boolean notificationsEnabled,
                                       long lastForegroundMs,
                                       long lastShownMs,
                                       long nowMs) {
        if (cfg == null || !cfg.isEnabled()) return false;
        if (!notificationsEnabled) return false;

        // The int hours are widened to long by HOUR_MS, so 24h becomes 86,400,000 ms with no int
        // overflow.
        long suppressMs = cfg.getSuppressIfActiveHours() * HOUR_MS;
        // A zero timestamp means no foreground was ever recorded, and a zero window disables
        // suppression. In both cases this check is skipped.
        if (suppressMs > 0 && lastForegroundMs > 0 && (nowMs - lastForegroundMs) < suppressMs) {
            return false; // user was recently in the app
        }
        // This one-day cap is fixed and independent of the run interval. With a 6h interval, only
        // one of every four runs can post.
        if (lastShownMs > 0 && (nowMs - lastShownMs) < DAY_MS) {
            return false; // already reminded within the last day
        }
        return true;
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            RetentionConfig cfg = new RetentionRepositoryImpl().getRetentionConfig();
            if (cfg == null || !cfg.isEnabled()) {
                AppLog.d(TAG, "doWork: retention disabled, no-op");
                return Result.success(); // enabled:false = total silence
            }

            Context context = getApplicationContext();
            // Here "enabled" means the app switch and permission, not the config flag checked
            // above.
            boolean enabled = RetentionNotifier.notificationsEnabled(context);
            SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            long lastForeground = prefs.getLong(KEY_LAST_FOREGROUND_MS, 0L);
            long lastShown = prefs.getLong(KEY_LAST_SHOWN_MS, 0L);
            // Captured once so that the cap check, the stored timestamp and the analytics weekday
            // all use the same instant.
            long now = System.currentTimeMillis();

            if (!shouldNotify(cfg, enabled, lastForeground, lastShown, now)) {
                AppLog.d(TAG, "doWork: caps suppress the reminder, no-op");
                return Result.success();
            }

            RetentionNotifier.show(context);
            // show() reports no outcome, so the timestamp is recorded for every attempt. The next
            // attempt therefore waits a full day even if the post was dropped.
            prefs.edit().putLong(KEY_LAST_SHOWN_MS, now).apply();
            AppLog.d(TAG, "doWork: retention reminder shown");
            // A formatting/analytics failure must not crash the job after the reminder
            // already posted.
            try {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.setTimeInMillis(now);
                // Calendar.SUNDAY..SATURDAY = 1..7 -> names, UTC.
                String[] days = {"", "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY",
                        "THURSDAY", "FRIDAY", "SATURDAY"};
                AnalyticsRepository.getInstance().trackRetentionPromptShown(
                        "retention_reminder", days[cal.get(Calendar.DAY_OF_WEEK)]);
            } catch (Exception e) {
                AppLog.e(TAG, "doWork: retention event failed", e);
            }
            return Result.success();
        } catch (Exception e) {
            AppLog.e(TAG, "doWork: unexpected failure, swallowing (no retry)", e);
            // Success keeps the periodic schedule running on its interval, with no backoff reruns.
            return Result.success(); // never Result.retry()
        }
    }
}
