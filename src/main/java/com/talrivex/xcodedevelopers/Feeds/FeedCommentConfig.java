/*
 * Reads the feed-comment switch and maximum comment length from Parse Config, caching the last
 * successful background fetch in static volatile fields. commentsEnabled and maxLength return the
 * cached value when there is one; otherwise they read the locally current config. Any missing
 * value or exception falls back to enabled and 500 characters. refreshAsync fetches at most once
 * per five-minute window measured with elapsedRealtime, and runs its callback whether the fetch
 * succeeds or fails. resetForTest clears the cache so the next refresh fetches.
 */
package com.talrivex.xcodedevelopers.Feeds;

import android.os.SystemClock;

import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;

public final class FeedCommentConfig {
    private FeedCommentConfig() {
    }

    private static final String TAG = "FeedCommentConfig";

    /**
     * Five minutes: 5 × 60 × 1000 = 300,000 ms.
     */
    private static final long TTL_MS = 5L * 60L * 1000L;

    private static volatile Boolean cachedEnabled;
    private static volatile Integer cachedMaxLen;
    private static volatile long lastFetchMs = 0L;

    public static boolean commentsEnabled() {
        Boolean c = cachedEnabled;
        if (c != null) return c;
        try {
            ParseConfig cfg = snapshot();
            return cfg == null ? true : cfg.getBoolean("feed_comments_enabled", true);
        } catch (Exception e) {
            return true;
        }
    }

    public static int maxLength() {
        Integer c = cachedMaxLen;
        // A cached non-positive length is ignored: if the server sends 0, the cache holds 0, the
        // snapshot also gives 0, and 500 is returned.
        if (c != null && c > 0) return c;
        try {
            ParseConfig cfg = snapshot();
            int v = cfg == null ? 500 : cfg.getInt("feed_comment_max_length", 500);
            return v > 0 ? v : 500;
        } catch (Exception e) {
            return 500;
        }
    }

    public static void refreshAsync(final Runnable onDone) {
        final long now = SystemClock.elapsedRealtime();
        // Skips the fetch only after a successful one within the TTL; cachedEnabled stays null
        // until the first success, so until then every call fetches.
        if (cachedEnabled != null && (now - lastFetchMs) < TTL_MS) {
            if (onDone != null) onDone.run();
            return;
        }
        try {
            ParseConfig.getInBackground(new ConfigCallback() {
                @Override
                public void done(ParseConfig config, ParseException e) {
                    if (e == null && config != null) {
                        cachedEnabled = config.getBoolean("feed_comments_enabled", true);
                        // The raw value is cached even when it is not positive; maxLength does the
                        // filtering.
                        cachedMaxLen = config.getInt("feed_comment_max_length", 500);
                        lastFetchMs = SystemClock.elapsedRealtime();
                        AppLog.d(TAG, "config refreshed enabled=" + cachedEnabled + " maxLen=" + cachedMaxLen);
                    } else {
                        // lastFetchMs is left alone, so the next refreshAsync call tries again
                        // instead of waiting out the TTL.
                        AppLog.w(TAG, "config refresh failed, keeping previous values");
                    }
                    if (onDone != null) onDone.run();
                }
            });
        } catch (Exception e) {
            AppLog.w(TAG, "config refresh threw, keeping previous values");
            if (onDone != null) onDone.run();
        }
    }

    public static void resetForTest() {
        cachedEnabled = null;
        cachedMaxLen = null;
        lastFetchMs = 0L;
    }

    private static ParseConfig snapshot() {
        try {
            return ParseConfig.getCurrentConfig();
        } catch (Exception e) {
            return null;
        }
    }
}
