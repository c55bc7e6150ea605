package com.talrivex.xcodedevelopers.Start;

/**
 * Pure decision logic for signup/auth routing, kept free of Android and
 * Parse types.
 */
public final class SignupRoutingPolicy {

    private SignupRoutingPolicy() {}

    public enum SplashDecision { GO_MAIN, GO_REGISTER, SHOW_RETRY, LOGOUT_TO_START }

    /**
     * Decides where the splash screen routes the user.
     *
     * @param fetchSucceeded       whether the remote profile fetch succeeded
     * @param forceLogout          whether the user must be logged out
     * @param profileExists        whether a remote profile exists
     * @param registrationComplete whether registration is complete
     * @param name                 the profile's user name
     */
    public static SplashDecision decideSplash(boolean fetchSucceeded, boolean forceLogout,
                                              boolean profileExists,
                                              boolean registrationComplete, String name) {
        // Checked first: a forced logout wins even when the fetch failed.
        if (forceLogout) return SplashDecision.LOGOUT_TO_START;
        // Profile state is unreliable after a failed fetch, so the user retries instead of being
        // routed on it.
        if (!fetchSucceeded) return SplashDecision.SHOW_RETRY;
        // A missing profile goes to main, not to registration.
        if (!profileExists) return SplashDecision.GO_MAIN;
        if (!registrationComplete) return SplashDecision.GO_REGISTER;
        // A completed registration with a null or blank name is still sent back to registration.
        return isNamePresent(name) ? SplashDecision.GO_MAIN : SplashDecision.GO_REGISTER;
    }

    /** A name is present only if it is non-null and not blank. */
    public static boolean isNamePresent(String name) {
        return name != null && !name.trim().isEmpty();
    }

    /**
     * Returns true when a remote profile exists and the payload carries a name.
     *
     * @param hasRemoteProfile whether the write believes a remote profile exists
     * @param nameInPayload    the payload's user name value (empty = absent)
     */
    public static boolean shouldBlockOverwrite(boolean hasRemoteProfile, String nameInPayload) {
        // Example: an existing profile with name "  " does not block; with name "A" it does.
        return hasRemoteProfile && isNamePresent(nameInPayload);
    }

    /**
     * Offers continuing offline only when that is possible and the user was
     * never established as an existing user.
     *
     * @param establishedExistingUser whether existing-user status was established
     */
    public static boolean shouldOfferOfflineContinue(boolean establishedExistingUser,
                                                     boolean canContinueOffline) {
        // Offline continue is never offered once existing-user status was established, even when
        // it is possible.
        return canContinueOffline && !establishedExistingUser;
    }
}
