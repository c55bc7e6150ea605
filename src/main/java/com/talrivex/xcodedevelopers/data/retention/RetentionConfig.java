package com.talrivex.xcodedevelopers.data.retention;

/**
 * Live retention-reminder config from Parse Config. All fields come from
 * the cached ParseConfig; an absent or corrupt value degrades via the
 * safe defaults/disabled below, never crashes the reminder path.
 */
public final class RetentionConfig {
    private final boolean enabled;
    private final int intervalHours;
    private final int suppressIfActiveHours;

    /**
     * Stores the values as given with no range checks; RetentionRepositoryImpl resets out-of-range
     * values before constructing one.
     */
    public RetentionConfig(boolean enabled, int intervalHours, int suppressIfActiveHours) {
        this.enabled = enabled;
        this.intervalHours = intervalHours;
        this.suppressIfActiveHours = suppressIfActiveHours;
    }

    /** Safe disabled config — used when config is unreadable so the reminder fails closed. */
    public static RetentionConfig disabled() {
        // Keeps the 24h defaults even when disabled, so any caller reading intervals from this
        // config still gets positive values.
        return new RetentionConfig(false, DEFAULT_INTERVAL_HOURS, DEFAULT_SUPPRESS_HOURS);
    }

    private static final int DEFAULT_INTERVAL_HOURS = 24;
    private static final int DEFAULT_SUPPRESS_HOURS = 24;


    public boolean isEnabled() { return enabled; }

    public int getIntervalHours() { return intervalHours; }

    public int getSuppressIfActiveHours() { return suppressIfActiveHours; }
}
