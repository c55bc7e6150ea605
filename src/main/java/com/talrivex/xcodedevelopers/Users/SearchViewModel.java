/*
 * Connects a search screen to the shared UserRepository. The screen registers itself through
 * setView and then calls one of the loadUsers overloads. Each overload funnels into the widest
 * one, which hands every filter to getDiscoverUsers with the fixed "search" tag and turns the
 * returned rows into a page plus paging hints. Repository results go to the registered view and
 * are dropped when none is set. Preference writes update the profile and ignore the outcome.
 */
package com.talrivex.xcodedevelopers.Users;

import com.talrivex.xcodedevelopers.Profile.UserRepository;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchViewModel {

    /**
     * Obtained once from UserRepository.getInstance() and kept for the life of this object.
     */
    private final UserRepository userRepo = UserRepository.getInstance();

    /**
     * Implemented by the screen; nextSkip is the value to pass as skip when requesting the
     * following page.
     */
    public interface SearchView {
        void onUsersLoaded(List<Map<String, Object>> users, boolean hasMore, int nextSkip);
        void onUserProfileLoaded(ParseObject profile);
        void onError(Throwable t);
    }

    /**
     * Read when each callback fires, not when the request starts, so whichever view is set (or
     * null) at that moment receives the result.
     */
    private SearchView view;

    public void setView(SearchView view) {
        this.view = view;
    }

    /** Load the profile object of the given user. */
    public void loadCurrentUserProfile(String userId) {
        // Passes the profile or the ParseException on to the view; with no view set, both are
        // discarded.
        userRepo.getProfileById(userId, new UserRepository.ProfileCallback() {
            @Override
            public void onProfileLoaded(ParseObject profile) {
                if (view != null) view.onUserProfileLoaded(profile);
            }
            @Override
            public void onError(ParseException e) {
                if (view != null) view.onError(e);
            }
        });
    }

    /** Loader without name search. */
    public void loadUsers(
            String requesterUserId,
            int minAge,
            int maxAge,
            String gender,
            Double userLatitude,
            Double userLongitude,
            int radiusMiles,
            String school,
            String interest,
            String religion,
            boolean closeFriendsOnly,
            boolean hangingOutOnly,
            String relationship,
            String sortParam,
            int skip,
            int pageSize
    ) {
        // Delegates with null name and surname search, which then flow through with null
        // excludeIds.
        loadUsers(requesterUserId, minAge, maxAge, gender, userLatitude, userLongitude, radiusMiles,
                school, interest, religion, closeFriendsOnly, hangingOutOnly, relationship, sortParam, skip, pageSize,
                null, null);
    }

    /** Loader with explicit name search params. */
    public void loadUsers(
            String requesterUserId,
            int minAge,
            int maxAge,
            String gender,
            Double userLatitude,
            Double userLongitude,
            int radiusMiles,
            String school,
            String interest,
            String religion,
            boolean closeFriendsOnly,
            boolean hangingOutOnly,
            String relationship,
            String sortParam,
            int skip,
            int pageSize,
            String nameSearch,
            String surnameSearch
    ) {
        // Delegates with null excludeIds.
        loadUsers(requesterUserId, minAge, maxAge, gender, userLatitude, userLongitude, radiusMiles,
                school, interest, religion, closeFriendsOnly, hangingOutOnly, relationship, sortParam, skip, pageSize,
                nameSearch, surnameSearch, null);
    }

    /** Overloaded to include excluded IDs. */
    public void loadUsers(
            String requesterUserId,
            int minAge,
            int maxAge,
            String gender,
            Double userLatitude,
            Double userLongitude,
            int radiusMiles,
            String school,
            String interest,
            String religion,
            boolean closeFriendsOnly,
            boolean hangingOutOnly,
            String relationship,
            String sortParam,
            int skip,
            int pageSize,
            String nameSearch,
            String surnameSearch,
            java.util.List<String> excludeIds
    ) {
        userRepo.getDiscoverUsers(
                requesterUserId,
                minAge,
                maxAge,
                gender,
                userLatitude,
                userLongitude,
                radiusMiles,
                school,
                interest,
                religion,
                closeFriendsOnly,
                hangingOutOnly,
                relationship,
                sortParam,
                "search",
                skip,
                pageSize,
                nameSearch,
                surnameSearch,
                excludeIds,
                (List<Map<String, Object>> result, ParseException error) -> {
                    // On failure only onError is called, so onUsersLoaded never fires for that
                    // request.
                    if (error != null) {
                        if (view != null) view.onError(error);
                        return;
                    }

                    // A page exactly as large as pageSize is taken to mean more rows may follow; a
                    // shorter or null result ends paging.
                    boolean hasMore = result != null && result.size() == pageSize;

                    // Injected rows are not counted toward the next page's skip offset
                    int injected = 0;
                    if (result != null) {
                        for (Map<String, Object> row : result) {
                            if (SearchInjectedRows.isInjected(row)) injected++;
                        }
                    }
                    // Example: skip 20 and 25 rows returned, 3 of them injected, gives 25 - 3 + 20
                    // = 42. A null result leaves nextSkip equal to skip.
                    int nextSkip = (result != null ? result.size() : 0) - injected + skip;
                    // The result list is handed over as received and may be null.
                    if (view != null) view.onUsersLoaded(result, hasMore, nextSkip);
                }
        );
    }

    /**
     * Wraps the single key and value in a one-entry map. Both callbacks are empty, so the caller
     * learns nothing about success or failure.
     */
    public void updatePreference(String userId, String key, Object value) {
        Map<String, Object> updates = new HashMap<>();
        updates.put(key, value);
        userRepo.updateProfile(userId, updates, new UserRepository.ProfileCallback() {
            @Override public void onProfileLoaded(ParseObject profile) { /* no-op */ }
            @Override public void onError(ParseException e) { /* no-op */ }
        });
    }

    /** Batch update multiple preferences in one call. */
    public void updatePreferences(String userId, Map<String, Object> updates) {
        // Sends the caller's map in one call instead of one call per key; the outcome is ignored
        // here too.
        userRepo.updateProfile(userId, updates, new UserRepository.ProfileCallback() {
            @Override public void onProfileLoaded(ParseObject profile) { /* no-op */ }
            @Override public void onError(ParseException e) { /* no-op */ }
        });
    }
}
