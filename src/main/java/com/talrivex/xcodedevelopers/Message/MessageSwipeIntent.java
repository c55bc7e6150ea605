package com.talrivex.xcodedevelopers.Message;

/**
 *  Pure-Java gate for “this was intended as a horizontal reply swipe”, used by
 * {@link MessageSwipeToReply#onSwiped} so jittery / diagonal drags do not fire actions.
 */
public final class MessageSwipeIntent {

    /** Min |dx| vs |dy| ratio (1.5 ≈ mostly horizontal). */
    public static final float HORIZONTAL_DOMINANCE = 1.5f;
    /** At least this many {@code isCurrentlyActive} passes during the gesture. */
    public static final int MIN_ACTIVE_PASSES = 3;

    private MessageSwipeIntent() {
    }

    /**
     * @param maxAbsDx       peak |dx| while user was dragging
     * @param maxAbsDy       peak |dy| while user was dragging
     * @param activePasses   count of {@link MessageSwipeToReply#onChildDraw} with {@code isCurrentlyActive}
     * @param thresholdPx    min travel to count as a swipe
     */
    public static boolean isReplyIntent(
            final float maxAbsDx,
            final float maxAbsDy,
            final int activePasses,
            final float thresholdPx) {
        // A non-positive threshold can never be met meaningfully, so it rejects outright.
        if (thresholdPx <= 0f) {
            return false;
        }
        // Fewer than 3 active draw passes means a tap or a very short jerk, not a drag.
        if (activePasses < MIN_ACTIVE_PASSES) {
            return false;
        }
        if (maxAbsDx < thresholdPx) {
            return false;
        }
        // Example: a peak dy of 40 needs a peak dx of at least 60. When dy is 0, any dx past the
        // threshold passes.
        return maxAbsDx >= maxAbsDy * HORIZONTAL_DOMINANCE;
    }
}
