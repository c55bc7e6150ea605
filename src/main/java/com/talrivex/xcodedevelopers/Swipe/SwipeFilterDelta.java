package com.talrivex.xcodedevelopers.Swipe;

import androidx.annotation.Nullable;

/**
 * Detects whether a Discovery filter snapshot actually changed between two points in time.
 *
 * Pure logic. No Android dependencies.
 */
public class SwipeFilterDelta {

    /**
     * Compare two filter snapshots. Returns true if any of the seven string filter values differ.
     * The coordinate arguments are not compared.
     * <p>
     * Null-safe: two nulls are equal; null vs non-null is a difference.
     *
     * @return true iff at least one filter value changed
     */
    public boolean hasChanged(@Nullable String oldMinAge, @Nullable String oldMaxAge,
                              @Nullable String oldDistance, @Nullable String oldGender,
                              @Nullable String oldEducation, @Nullable String oldOccupation,
                              @Nullable String oldSmoking,
                              @Nullable String newMinAge, @Nullable String newMaxAge,
                              @Nullable String newDistance, @Nullable String newGender,
                              @Nullable String newEducation, @Nullable String newOccupation,
                              @Nullable String newSmoking,
                              @Nullable Double oldLat, @Nullable Double oldLon,
                              @Nullable Double newLat, @Nullable Double newLon) {

        // Order only affects which check returns first. Any single difference gives true.
        if (!isEqual(oldMinAge, newMinAge)) return true;
        if (!isEqual(oldMaxAge, newMaxAge)) return true;
        if (!isEqual(oldDistance, newDistance)) return true;
        if (!isEqual(oldGender, newGender)) return true;
        if (!isEqual(oldEducation, newEducation)) return true;
        if (!isEqual(oldOccupation, newOccupation)) return true;
        if (!isEqual(oldSmoking, newSmoking)) return true;

        // All seven values matched, including pairs where both sides are null.
        return false;
    }

    private static boolean isEqual(@Nullable String a, @Nullable String b) {
        // The comparison is exact and case-sensitive, so " 5" against "5", or "Male" against
        // "male", counts as a change.
        return a != null ? a.equals(b) : b == null;
    }
}
