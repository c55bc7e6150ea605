package com.talrivex.xcodedevelopers.data.retention;

/**
 * Callers still null-check the result, so they do not rely on this contract alone.
 */
public interface RetentionRepository {
    /**
     * Returns the live retention config from Parse Config (synchronous cache read —
     * safe off the UI thread). Never returns null; never throws.
     */
    RetentionConfig getRetentionConfig();
}
