package com.talrivex.xcodedevelopers.Extra;

/**
 * Debounces offline. A downgrade is painted only when offered again at least DOWNGRADE_HOLD_MS
 * after the first offer, and cancel restarts the wait.
 */
public final class PresencePaintGate {

    /** Minimum hold-off before a pending offline downgrade is honoured (ms). */
    public static final long DOWNGRADE_HOLD_MS = 4_000L;

    private boolean holding;
    private long holdingSince;

    /** Offer an offline downgrade at the given time.
     *  @return true to paint the downgrade now; false to hold the current paint. */
    public boolean offerDowngrade(long nowMs) {
        if (!holding) {
            // First apparent offline: hold the current paint, start the clock.
            holding = true;
            holdingSince = nowMs;
            return false;
        }
        // Example: the first offer at 10 000 holds, an offer at 13 999 still holds, and an offer
        // at 14 000 paints.
        if (nowMs - holdingSince >= DOWNGRADE_HOLD_MS) {
            // Hold time elapsed: accept offline.
            holding = false;
            // The next offer after this starts a fresh hold.
            return true;
        }
        // Still inside the hold time: keep holding.
        return false;
    }

    /** Drop any pending downgrade. */
    public void cancel() {
        holding = false;
        holdingSince = 0L;
    }

    public boolean isHolding() {
        return holding;
    }
}
