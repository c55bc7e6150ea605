/*
 * Decides, from a boost status reply and its error, whether a boost card should show, hide or keep
 * its previous state.
 */
package com.talrivex.xcodedevelopers.Chats;

import java.util.Map;

public final class BoostStatusCard {
    private BoostStatusCard() {
    }

    public enum Visibility {
        SHOW_ACTIVE,
        HIDE_CONFIRMED_INACTIVE,
        KEEP_LAST_KNOWN
    }

    /**
     * Only a Boolean active flag changes the card. An error, a null reply, a missing key, or a
     * non-Boolean value such as the string "true" keeps the last known state.
     */
    public static Visibility resolveVisibility(Map<String, Object> response, Exception error) {
        if (error != null || response == null) {
            return Visibility.KEEP_LAST_KNOWN;
        }
        Object active = response.get("active");
        if (Boolean.TRUE.equals(active)) {
            return Visibility.SHOW_ACTIVE;
        }
        if (Boolean.FALSE.equals(active)) {
            return Visibility.HIDE_CONFIRMED_INACTIVE;
        }
        return Visibility.KEEP_LAST_KNOWN;
    }

    /**
     * Returns the given loader itself as the retry action.
     */
    public static Runnable buildRetryAction(Runnable load) {
        return load;
    }
}
