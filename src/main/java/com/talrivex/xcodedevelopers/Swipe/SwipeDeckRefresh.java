package com.talrivex.xcodedevelopers.Swipe;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.talrivex.xcodedevelopers.Profile.ProfileClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pure helpers for replacing the deck contents.
 * No dependency on Android. Safe to unit test in plain JVM.
 */
public final class SwipeDeckRefresh {

    private SwipeDeckRefresh() {
    }

    /**
     * Build a list of profiles from a fresh backend page.
     *
     * @param page fresh rows from backend (raw maps from Parse function)
     * @param excludedIds IDs of profiles to filter out
     * @return a fresh list of unique profiles
     */
    @NonNull
    public static List<ProfileClass> buildReplacementPage(@Nullable List<Map<String, Object>> page,
                                                          Set<String> excludedIds) {
        // An empty prior list is passed, so no card already in the deck is offered for comparison.
        List<ProfileClass> prior = new ArrayList<>();

        // The result is copied into a new ArrayList, so callers get a mutable list of their own.
        return new ArrayList<>(
            ParseUtilities.filterDuplicateProfiles(prior, page, excludedIds)
        );
    }

    /**
     * Mutate `target` in place to reflect `source` contents, preserving the object reference.
     *
     * @param target the list to update; nothing happens when null
     * @param source the desired content (may be empty)
     */
    public static void swapInPlace(@Nullable List<ProfileClass> target,
                                   @Nullable List<ProfileClass> source) {
        if (target == null) {
            return;
        }

        // Clearing happens before the source check, so a null source leaves target empty rather
        // than unchanged.
        target.clear();

        if (source != null) {
            target.addAll(source);
        }
    }
}
