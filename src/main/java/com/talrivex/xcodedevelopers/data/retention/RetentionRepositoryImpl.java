/*
 * Reads the retention reminder settings from the cached Parse config and replaces out-of-range
 * hour values with 24-hour defaults. It returns a disabled config when no config is cached or when
 * reading throws, so callers always get a usable object.
 */
package com.talrivex.xcodedevelopers.data.retention;

import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.parse.ParseConfig;

public class RetentionRepositoryImpl implements RetentionRepository {

    private static final String TAG = "RetentionRepository";

    // Defaults used when the tuning keys are absent: remind on a 24h cadence.
    private static final int DEFAULT_INTERVAL_HOURS = 24;
    private static final int DEFAULT_SUPPRESS_HOURS = 24;

    @Override
    public RetentionConfig getRetentionConfig() {
        try {
            ParseConfig config = ParseConfig.getCurrentConfig();
            // Nothing cached yet: fail closed instead of guessing values.
            if (config == null) {
                return RetentionConfig.disabled();
            }

            boolean enabled = config.getBoolean("retention_enabled", false);
            int intervalHours = config.getInt(
                    "retention_interval_hours",
                    DEFAULT_INTERVAL_HOURS
            );
            int suppressIfActiveHours = config.getInt(
                    "retention_suppress_if_active_hours",
                    DEFAULT_SUPPRESS_HOURS
            );

            // Fall back to the safe defaults for out-of-range values.
            if (intervalHours < 1) intervalHours = DEFAULT_INTERVAL_HOURS;
            // Zero is kept for the suppress window, unlike the interval: for example, an interval
            // of 0 becomes 24, while a suppress value of 0 stays 0 and -3 becomes 24.
            if (suppressIfActiveHours < 0) suppressIfActiveHours = DEFAULT_SUPPRESS_HOURS;

            // A missing retention_enabled key yields false, so the reminder stays off unless the
            // key is set.
            return new RetentionConfig(enabled, intervalHours, suppressIfActiveHours);
        } catch (Exception e) {
            AppLog.e(TAG, "getRetentionConfig: cache unreadable, failing closed to disabled", e);
            return RetentionConfig.disabled();
        }
    }
}
