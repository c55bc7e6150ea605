/*
 * Static helpers that pick the starting deck index, keep an index within a list's bounds, and
 * decide whether the deck needs rebuilding.
 */
package com.talrivex.xcodedevelopers.Swipe;

public class SwipeDeckPosition {

    private SwipeDeckPosition() {
        // Utility holder
    }

    public static int decideTopPosition(int currentPosition, boolean preferCurrentPosition,
                                        boolean editingProfile) {
        // Editing a profile overrides preferCurrentPosition, and either case returns the top card,
        // index 0.
        if (editingProfile || !preferCurrentPosition) {
            return 0;
        }

        return Math.max(currentPosition, 0);
    }

    public static int clamp(int desiredPosition, int itemCount) {
        if (itemCount <= 0) {
            return 0;
        }

        if (desiredPosition < 0) {
            return 0;
        }

        // An index past the end maps to the last card, e.g. desired 7 with 5 items gives 4.
        if (desiredPosition >= itemCount) {
            return itemCount - 1;
        }

        return desiredPosition;
    }

    public static boolean shouldRebuildDeck(boolean filtersChanged, boolean sourceChanged) {
        return filtersChanged || sourceChanged;
    }
}
