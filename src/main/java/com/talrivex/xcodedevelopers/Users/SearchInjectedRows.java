package com.talrivex.xcodedevelopers.Users;

import java.util.Map;

/**
 * Detects search result rows that are sponsored / injected placements,
 * flagged by {@code is_boosted} or {@code is_paid_boost}.
 */
public final class SearchInjectedRows {

    private SearchInjectedRows() {}

    /** True when {@code is_boosted} or {@code is_paid_boost} is {@code true} in this user map. */
    public static boolean isInjected(Map<String, Object> userMap) {
        if (userMap == null) return false;
        Object boosted = userMap.get("is_boosted");
        Object paid = userMap.get("is_paid_boost");
        // Only a Boolean true counts. The string "true", false, null or a missing key do not.
        return Boolean.TRUE.equals(boosted) || Boolean.TRUE.equals(paid);
    }
}
