package com.talrivex.xcodedevelopers.Users;

import java.util.List;

/**
 * Picks the scroll position in a new result set: the anchored user's index when present,
 * otherwise the fallback index clamped to the set. {@link #NO_TARGET} means "do not scroll".
 */
public final class SearchScrollAnchor {

    public static final int NO_TARGET = -1;

    private SearchScrollAnchor() {
    }

    /**
     * @param anchorId the user id to anchor on, or null
     * @param fallbackIndex index used when {@code anchorId} is not present; negative gives {@link #NO_TARGET}
     * @param currentSet the new result set's user ids, in display order; {@code null}/empty
     *     gives {@link #NO_TARGET}
     */
    public static int resolveIndex(String anchorId, int fallbackIndex, List<String> currentSet) {
        if (currentSet == null || currentSet.isEmpty()) {
            return NO_TARGET;
        }
        if (anchorId != null) {
            // If ids repeat, the first occurrence wins.
            int idx = currentSet.indexOf(anchorId);
            if (idx >= 0) {
                return idx;
            }
        }
        if (fallbackIndex < 0) {
            return NO_TARGET;
        }
        // Clamped to the last index. For example, fallback 10 in a 4-item set gives 3.
        return Math.min(fallbackIndex, currentSet.size() - 1);
    }
}
