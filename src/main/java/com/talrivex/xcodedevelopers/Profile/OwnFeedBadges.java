package com.talrivex.xcodedevelopers.Profile;

import android.content.Context;

/**
 * Badge maths for new activity (comments and likes) on the user's own feeds. The last time the
 * user looked at the own feed is kept per user in SharedPreferences "own_feed_seen_prefs";
 * MainActivity counts activity after that time for the profile tab badge.
 */
public final class OwnFeedBadges {

    public static final String PREFS_NAME = "own_feed_seen_prefs";

    private OwnFeedBadges() {}

    /** Preference key holding the last-seen time of this user; null for a missing uid. */
    public static String prefsKey(String myUid) {
        if (myUid == null || myUid.isEmpty()) return null;
        return "own_feed_seen_" + myUid;
    }

    /** Nothing stored yet (0): there is no baseline, so nothing counts as new. */
    public static boolean isFirstVisit(long seenMs) {
        return seenMs <= 0;
    }

    /** New activity from the server plus activity already counted locally; negatives count as 0. */
    public static int sumUnseen(int further, int pending) {
        return Math.max(further, 0) + Math.max(pending, 0);
    }

    public static boolean shouldShowBadge(int count) {
        return count > 0;
    }

    /** Last-seen time of this user, or 0 when none is stored. */
    public static long readSeen(Context context, String myUid) {
        String key = prefsKey(myUid);
        if (context == null || key == null) return 0;
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(key, 0);
    }

    /** Records that the user has seen the own feed now, which clears the badge on the next count. */
    public static void markSeen(Context context, String myUid) {
        String key = prefsKey(myUid);
        if (context == null || key == null) return;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(key, System.currentTimeMillis()).apply();
    }
}
