/*
 * Shows a paged two-column grid of user profiles that match the signed-in user's search filters,
 * with preset chips, a filter sheet, boost entry points and a subscription upsell. Every refresh
 * goes first through SearchViewModel.loadCurrentUserProfile. Its onUserProfileLoaded callback
 * merges the profile's show_* values, the filter sheet's saved prefs and any persisted preset into
 * a SearchReloadGate.Identity. When the gate allows, it copies that identity into the stringCheck*
 * fields and calls fetchUsers(true). fetchUsers sends those fields, the skip and the sort cursor
 * to loadUsers, and the result comes back through onUsersLoaded or onError. The shared fields
 * isLoading, currentSkip, staleLoadResponses and the scroll anchor tie fetchUsers and these
 * callbacks together.
 */
package com.talrivex.xcodedevelopers.Users;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talrivex.xcodedevelopers.Chats.BillingViewModel;
import com.talrivex.xcodedevelopers.Extra.AnalyticsRepository;
import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.EventClass;
import com.talrivex.xcodedevelopers.Main.ShowcaseHelper;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.talrivex.xcodedevelopers.Profile.ProfileClass;
import com.talrivex.xcodedevelopers.Profile.SubscriptionFragment;
import com.talrivex.xcodedevelopers.R;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.MapHelper;

/**
 * Holds its search state in instance fields, so the list, seen uids and liked uids outlive a
 * recreated view while the views and the view model are rebuilt in onCreateView.
 */
public class SearchUserFragment extends Fragment {

    /**
     * Sent as the limit of every page request; the next page's skip is taken from the server's
     * nextSkipValue rather than computed from this value.
     */
    private static final int PAGE_LIMIT = 20;

    private SearchViewModel usersViewModel;
    private SearchUserAdapter usersAdapter;

    /**
     * The rows the adapter shows. onUsersLoaded and clearDisplayedUsers replace it with a new list
     * instead of editing it in place.
     */
    private ArrayList<ProfileClass> arrayUserClass;

    /**
     * Coordinates sent with each load, written only by applyIdentity; they stay null when the own
     * profile has no usable coordinates.
     */
    private Double currentLat, currentLng;
    /**
     * Keyset cursor taken from the last non-injected row of the previous page, sent with the next
     * page request; fetchUsers(true) clears it so the first page goes out without a cursor.
     */
    private String currentSortAnchor;
    private String currentSortAnchorId;
    /**
     * Scroll anchor from captureScrollAnchor, consumed once by restoreScrollAnchor;
     * pendingScrollIndex of -1 means no anchor is pending.
     */
    private String pendingScrollUid;
    private int pendingScrollIndex = -1;
    private int pendingScrollTop = 0;

    /** Own age and state, loaded with the own profile; used to resolve presets. */
    private int ownAgeYears = -1; // -1 = not loaded yet
    private String ownState = "";

    private ShimmerFrameLayout shimmerUsersView;

    private RecyclerView recyclerViewUserView;
    LinearLayout linearLayoutUsersEmpty;
    RelativeLayout relativeLayoutUsersContent;

    ParseUser parseUser;
    String currentUser;
    SharedPreferences prefs;

    /**
     * Filter currently applied. fetchUsers reads these fields, not prefs, so every path that
     * changes filters must write them before it fetches.
     */
    String stringCheckGender;
    String stringCheckAgesMin;
    String stringCheckAgesMax;
    String stringCheckLocation;
    String stringCheckMarital;
    String stringCheckSexual;
    String stringCheckSeeking;
    SwipeRefreshLayout swipeRefreshLayout;

    // Photo filter, "ANY" by default.
    String stringCheckHasPhoto = "ANY";
    // Sort order passed to loadUsers.
    String stringCheckSortBy = "recent";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.search_fragment, container, false);
        parseUser = ParseUser.getCurrentUser();
        AnalyticsRepository.getInstance().trackEvent("search_tab_opened", new HashMap<>());

        // Filter button opens the filter sheet.
        ImageButton filterButton = v.findViewById(R.id.imageButtonSearchFilter);
        filterButton.setOnClickListener(view -> {
            SearchFilterBottomSheet sheet = new SearchFilterBottomSheet();
            // Clears the preset before reading the sheet's prefs, so the manual filter is not
            // overlaid by an old preset. The unchecks from clearCheck are ignored by
            // bindPresetChip's listener, so no preset is applied here.
            sheet.setOnFiltersAppliedListener(() -> {
                persistActivePreset(null);
                if (chipGroupPresets != null) chipGroupPresets.clearCheck();
                // Prefs are copied into the fields first because fetchUsers reads only the fields.
                syncFilterVariablesFromPrefs();
                fetchUsers(true);
            });
            sheet.show(getParentFragmentManager(), "SearchFilterBottomSheet");
        });

        // Show the filter coach mark once the button is laid out.
        filterButton.post(new Runnable() {
            @Override public void run() {
                // The runnable runs after layout, when the fragment may already be detached or its
                // activity finishing; showing a coach mark then would use a dead activity.
                if (getActivity() == null || !isAdded()
                        || getActivity().isFinishing() || getActivity().isDestroyed()) return;
                List<ShowcaseHelper.Step> steps = new ArrayList<>();
                steps.add(new ShowcaseHelper.Step(filterButton,
                        getString(R.string.search_filter_coach_title),
                        getString(R.string.search_filter_coach_desc)));
                ShowcaseHelper.showSequence(getActivity(), steps, "search_filter_sequence_v1", false);
            }
        });

        // Boost entry point.
        ImageButton btnBoostEntry = v.findViewById(R.id.imageButtonSearchBoost);
        btnBoostEntry.setOnClickListener(view -> openBoostPurchaseSheet());
        syncBoostEntryVisibility();

        // One-time coach mark for the boost entry.
        if (btnBoostEntry != null) {
            btnBoostEntry.post(new Runnable() {
                @Override public void run() {
                    if (getActivity() == null || !isAdded()
                            || getActivity().isFinishing() || getActivity().isDestroyed()) return;
                    // This coach mark is gated by its own prefs flag, written right after showing.
                    // Once the flag is true, every later run returns here.
                    if (prefs != null && prefs.getBoolean("search_boost_coach_shown", false)) return;
                    List<ShowcaseHelper.Step> steps = new ArrayList<>();
                    steps.add(new ShowcaseHelper.Step(btnBoostEntry,
                            getString(R.string.boost_coach_title),
                            getString(R.string.boost_coach_desc)));
                    ShowcaseHelper.showSequence(getActivity(), steps, "search_boost_coach_shown", false);
                    if (prefs != null) prefs.edit().putBoolean("search_boost_coach_shown", true).apply();
                }
            });
        }

        // Binds the chip listeners and restores the persisted chip. The profile callback refreshes
        // the chips again once the own age and state are known.
        setupPresetChips(v);

        Toolbar toolbar = v.findViewById(R.id.toolbarSearch);
        toolbar.setNavigationOnClickListener(view -> navigateToTalrivexTab(this, view));

        shimmerUsersView = v.findViewById(R.id.shimmerUsersView);
        // The shimmer placeholder runs until the first onUsersLoaded stops it and reveals the
        // grid.
        shimmerUsersView.startShimmer();

        // Safety check: only use currentUser if ParseUser exists
        if (parseUser != null) {
            currentUser = parseUser.getObjectId();
        }

        // Private prefs file "pref" (mode 0), shared with the filter sheet, the preset store and
        // the coach mark flag.
        prefs = getActivity().getSharedPreferences("pref", 0);

        // A new view model is made for each view. Its callbacks below write the fragment fields,
        // and onDestroyView detaches them.
        usersViewModel = new SearchViewModel();
        usersViewModel.setView(new SearchViewModel.SearchView() {
            @Override
            public void onUserProfileLoaded(ParseObject user) {
                // user_birthage is stored as a string. For example " 34 " becomes 34, while a
                // missing or non-numeric value becomes -1, which the preset policy receives as
                // unknown.
                try {
                    String ageStr = user.getString("user_birthage");
                    ownAgeYears = ageStr != null ? Integer.parseInt(ageStr.trim()) : -1;
                } catch (Exception e) {
                    ownAgeYears = -1;
                }
                String stateStr = user.getString("user_state");
                ownState = stateStr != null ? stateStr.trim() : "";
                String nameStr = user.getString("user_name");
                ownUsername = nameStr != null ? nameStr : "";
                // Fall back to the cover when no real profile image is set.
                String photoStr = user.getString("user_image");
                // "image" and "cover" are treated as placeholder values. With user_image "image"
                // and user_cover "cover", ownPhotoUrl becomes "". With user_image "" and
                // user_cover "c.jpg", it becomes "c.jpg".
                if (photoStr == null || photoStr.isEmpty() || "image".equals(photoStr)) {
                    photoStr = user.getString("user_cover");
                    if (photoStr == null || "cover".equals(photoStr)) photoStr = "";
                }
                ownPhotoUrl = photoStr;
                // Chips are refreshed here because whether the same-age and same-province chips
                // are shown depends on the age and state just read.
                refreshPresetChips();

                // Absent show_* values default to ANY; they may still be forced to ANY below when
                // the filter is not customized.
                String tempCheckMarital = user.getString("show_marital");
                if (tempCheckMarital == null) tempCheckMarital = "ANY";
                String tempCheckSexual = user.getString("show_sexual");
                if (tempCheckSexual == null) tempCheckSexual = "ANY";
                String tempCheckSeeking = user.getString("show_seeking");
                if (tempCheckSeeking == null) tempCheckSeeking = "ANY";

                // Only split here; the applied age range comes from SearchFilterDerivation below.
                String ages = user.getString("show_ages");
                if (ages != null) {
                    String[] parts = ages.trim().split("\\s*-\\s*");
                    String agesMinPart = parts[0];
                    String agesMaxPart = parts.length > 1 ? parts[1] : "";
                }

                String tempCheckLocation = user.getString("show_location");
                // An ANYWHERE location is written back to the server as ANY and used locally as
                // ANY.
                if ("ANYWHERE".equals(tempCheckLocation)) {
                    HashMap<String, Object> locParams = MapHelper.create("show_location", "ANY");
                    usersViewModel.updatePreferences(currentUser, locParams);
                    tempCheckLocation = "ANY";
                }
                String tempCheckGender = null;
                tempCheckLocation = resolveSearchDefaults(tempCheckGender, tempCheckLocation)[1];

                String latStr = user.getString("user_latitude");
                String lngStr = user.getString("user_longitude");
                Double lat = null, lng = null;
                // Both coordinates must be present, and the string "0.0" in either one counts as
                // no location, so lat and lng stay null.
                if (latStr != null && lngStr != null && !latStr.equals("0.0") && !lngStr.equals("0.0")) {
                    try {
                        lat = Double.parseDouble(latStr);
                        lng = Double.parseDouble(lngStr);
                    } catch (Exception e) {
                        lng = null;
                    }
                }

                // show_gender is decoded through resolveSearchDefaults: WOMAN becomes FEMALE, MAN
                // becomes MALE, and anything else becomes ANY.
                String resolvedGender = resolveSearchDefaults(user.getString("show_gender"), null)[0];

                String resolvedHasPhoto = SearchFilterBottomSheet.getHasPhoto(prefs);
                String resolvedSortBy = SearchFilterBottomSheet.getSortBy(prefs);

                // A saved sheet gender overrides the server value only when it is exactly MALE,
                // FEMALE or ANY; an empty or unknown saved value keeps the decoded one.
                if (prefs != null && prefs.getBoolean("search_filter_customized", false)) {
                    String savedGender = prefs.getString("search_filter_gender", "");
                    if ("MALE".equals(savedGender)
                            || "FEMALE".equals(savedGender)
                            || "ANY".equals(savedGender)) {
                        resolvedGender = savedGender;
                    }
                }

                final boolean customized = prefs != null && prefs.getBoolean("search_filter_customized", false);

                // Without a customized filter, all four axes are neutral, which overrides both the
                // server values and any saved gender.
                if (!customized) {
                    resolvedGender    = "ANY";
                    tempCheckMarital  = "ANY";
                    tempCheckSexual   = "ANY";
                    tempCheckSeeking  = "ANY";
                    AppLog.d("Search_Filter", "Reset active: neutrals forced (customized=false)");
                }

                // Saved age range and city from the filter sheet; SearchFilterDerivation decides which apply.
                String savedMinAge = prefs != null ? prefs.getString("search_filter_min_age", "") : null;
                String savedMaxAge = prefs != null ? prefs.getString("search_filter_max_age", "") : null;
                String savedCity = prefs != null ? prefs.getString("search_filter_city", "") : null;
                // Returns {minAge, maxAge, location}. Both the customized flag and the saved
                // strings are passed, so the derivation decides which saved values apply.
                String[] agesAndRegion = SearchFilterDerivation.resolve(
                        customized, savedMinAge, savedMaxAge, savedCity);

                String newAgesMin   = agesAndRegion[0];
                String newAgesMax   = agesAndRegion[1];
                String newLocation  = agesAndRegion[2];

                // Overlay the persisted preset, if any, on the new identity.
                SearchPresetPolicy.PresetFilter preset = SearchPresetPolicy.resolve(
                        loadPersistedPreset(), ownAgeYears, ownState);

                SearchReloadGate.Identity newIdentity = SearchReloadGate.Identity.withCoords(
                        resolvedGender, newAgesMin, newAgesMax, newLocation,
                        tempCheckMarital, tempCheckSexual, tempCheckSeeking,
                        resolvedHasPhoto, resolvedSortBy, lat, lng)
                        .withPreset(preset);

                // The gate compares the new identity with the one built from the current fields.
                // It also receives the swipe-refresh flag and whether the list is empty. When it
                // declines, only the refresh spinner is stopped, because a swipe refresh had
                // turned it on.
                if (SearchReloadGate.shouldReload(newIdentity, currentIdentity(),
                        forceUsersReloadOnProfileCallback, arrayUserClass.isEmpty())) {
                    // The fields are written before fetchUsers because the fetch reads them.
                    applyIdentity(newIdentity);
                    fetchUsers(true);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onUsersLoaded(List<Map<String, Object>> users, boolean hasMore, int nextSkipValue) {
                // Each response that arrives while the counter is positive is dropped. For
                // example, one reset during a load sets the counter to 1: the next arrival is
                // discarded and the following one is shown.
                if (staleLoadResponses > 0) {
                    staleLoadResponses--;
                    return;
                }
                isLoading = false;
                hasMoreUsers = hasMore;

                // Page 0 starts a fresh list; later pages append to the shown one.
                // Rows are mapped to ProfileClass, skipping duplicates and malformed rows.
                ArrayList<ProfileClass> fetched = currentSkip == 0
                        ? new ArrayList<>() : new ArrayList<>(arrayUserClass);
                if (currentSkip == 0) {
                    seenSearchUids.clear();
                }
                // boostIdx counts boosted raw rows in order, including rows later dropped as
                // malformed or duplicate, and is reported as the impression position.
                int boostIdx = 0;
                for (Map<String, Object> userMap : users) {
                    try {
                        Object isBoostedRaw = userMap.get("is_boosted");
                        if (Boolean.TRUE.equals(isBoostedRaw)) {
                            Object uidRaw = userMap.get("user_uid");
                            if (uidRaw instanceof String && !((String) uidRaw).isEmpty()) {
                                AnalyticsRepository.getInstance().trackAIPersonaImpression(
                                        (String) uidRaw, boostIdx, "search");
                            }
                            boostIdx++;
                        }
                        ProfileClass profile = ParseUtilities.mapToObjectSafely(userMap, ProfileClass.class);
                        if (profile == null) continue;
                        // Once page 0 yields a mappable row, fetchUsers starts sending the
                        // injected uid list with every following page.
                        if (currentSkip == 0) snapshotActive = true;
                        // Injected uids are gathered only from page 0, without duplicates;
                        // fetchUsers(true) clears the list again.
                        if (currentSkip == 0 && SearchInjectedRows.isInjected(userMap)) {
                            Object injUid = userMap.get("user_uid");
                            if (injUid instanceof String && !((String) injUid).isEmpty()
                                    && !injectedSnapshotUids.contains(injUid)) {
                                injectedSnapshotUids.add((String) injUid);
                            }
                        }
                        // Carry the server-side is_liked flag over to the profile.
                        Object isLiked = userMap.get("is_liked");
                        if (isLiked instanceof Boolean && (Boolean) isLiked) {
                            profile.setLiked(true);
                        }
                        // Carry is_paid_boost over so the adapter can mark boosted rows.
                        Object isPaidBoost = userMap.get("is_paid_boost");
                        if (isPaidBoost instanceof Boolean && (Boolean) isPaidBoost) {
                            profile.setPaidBoost(true);
                        }
                        // Prefer display_photo when the row carries one.
                        Object displayPhoto = userMap.get("display_photo");
                        if (displayPhoto instanceof String && !((String) displayPhoto).trim().isEmpty()) {
                            profile.setDisplay_photo(((String) displayPhoto).trim());
                        }
                        // Remember liked uids for the session.
                        if (profile.isLiked() && profile.getUser_uid() != null) {
                            sessionLikedUids.add(profile.getUser_uid());
                        }
                        String profileUid = profile.getUser_uid();
                        // Set.add returns false for a uid already on screen, so repeats across
                        // pages are skipped. Rows without a uid are never deduplicated.
                        if (profileUid != null && !seenSearchUids.add(profileUid)) continue;
                        fetched.add(profile);
                    } catch (Exception e) {
                        // A row that throws is logged and skipped, and the rest of the page is
                        // still processed.
                        AppLog.w("SearchUserFragment", "Skipping malformed profile row", e);
                    }
                }

                arrayUserClass = fetched;

                // Take the sort cursor from the last non-injected raw row that carries a usable anchor.
                for (int i = users.size() - 1; i >= 0; i--) {
                    Map<String, Object> m = users.get(i);
                    if (SearchInjectedRows.isInjected(m)) continue;
                    SearchSortAnchor anchor = SearchSortAnchor.fromRow(m);
                    if (anchor.isUsable()) {
                        currentSortAnchor = anchor.presenceIso;
                        currentSortAnchorId = anchor.objectId;
                        break;
                    }
                }

                // A new adapter is made when none exists or when the recycler holds another one.
                // This is the case for the new RecyclerView of a recreated view.
                if (usersAdapter == null || recyclerViewUserView.getAdapter() != usersAdapter) {
                    usersAdapter = new SearchUserAdapter(arrayUserClass, getActivity(), sessionLikedUids);
                    usersAdapter.setOnBoostBadgeClickListener(SearchUserFragment.this::openBoostExplainer);
                    recyclerViewUserView.setAdapter(usersAdapter);
                    // After a swipe refresh, the grid jumps to the top instead of keeping its
                    // position.
                    if (forceUsersReloadOnProfileCallback) {
                        recyclerViewUserView.scrollToPosition(0);
                    }
                } else {
                    usersAdapter.updateDataSet(arrayUserClass);
                }
                // Runs after the data set is replaced. It does nothing unless fetchUsers(true)
                // captured an anchor.
                restoreScrollAnchor();

                // The next skip comes from the server, so injected or filtered rows do not break
                // paging.
                currentSkip = nextSkipValue;

                swipeRefreshLayout.setRefreshing(false);

                // The shimmer-to-grid switch happens once; later pages find the shimmer already
                // stopped.
                if (shimmerUsersView != null && shimmerUsersView.isShimmerStarted()) {
                    shimmerUsersView.stopShimmer();
                    shimmerUsersView.setVisibility(View.GONE);
                    recyclerViewUserView.setVisibility(View.VISIBLE);
                }

                // The empty-state panel and the result panel are shown exclusively, based on the
                // list just assigned.
                boolean hasUsers = arrayUserClass != null && !arrayUserClass.isEmpty();
                relativeLayoutUsersContent.setVisibility(hasUsers ? View.VISIBLE : View.GONE);
                linearLayoutUsersEmpty.setVisibility(hasUsers ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onError(Throwable throwable) {
                if (staleLoadResponses > 0) {
                    staleLoadResponses--;
                    return;
                }
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                // The pending anchor is dropped on failure so that a later unrelated page does not
                // jump to an old position.
                discardScrollAnchor();
                // 403 means search needs a subscription.
                if (throwable instanceof ParseException
                        && ((ParseException) throwable).getCode() == 403) {
                    if (isAdded() && getActivity() != null) {
                        showVipLock();
                    }
                }
            }
        });

        // The list survives view recreation, so it is only created when the fragment instance has
        // none yet.
        if (arrayUserClass == null) {
            arrayUserClass = new ArrayList<>();
        }

        recyclerViewUserView = v.findViewById(R.id.recyclerViewUsersView);
        relativeLayoutUsersContent = v.findViewById(R.id.relativeLayoutUsersContent);
        relativeLayoutUsersContent.setVisibility(View.VISIBLE);
        linearLayoutUsersEmpty = v.findViewById(R.id.linearLayoutUsersEmpty);
        linearLayoutUsersEmpty.setVisibility(View.GONE);
        final MaterialButton btnResetFilters = v.findViewById(R.id.buttonSearchResetFilters);
        if (btnResetFilters != null) {
            btnResetFilters.setOnClickListener(view -> resetAllFilters());
        }

        recyclerViewUserView.setHasFixedSize(true);
        // GridLayoutManager extends LinearLayoutManager, so the anchor code's LinearLayoutManager
        // checks accept this grid.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        recyclerViewUserView.setLayoutManager(gridLayoutManager);
        recyclerViewUserView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (dy > 0) {
                    // Pages load when scrolling down within six items of the end. For example,
                    // with 20 rows, a last visible position of 14 (14 >= 20 - 6) triggers the next
                    // page.
                    if (!isLoading && hasMoreUsers &&
                            gridLayoutManager.findLastVisibleItemPosition() >= arrayUserClass.size() - 6) {
                        fetchUsers(false);
                    }
                }
            }
        });

        swipeRefreshLayout = v.findViewById(R.id.userSwipeRefreshLayout);
        // SwipeRefresh needs swipeRefreshLayout to be assigned first.
        SwipeRefresh();
        return v;
    }

    /**
     * Set true by fetchUsers and back to false by onUsersLoaded or onError, only after the
     * stale-response check.
     */
    private boolean isLoading = false;
    /**
     * Copied from the server's hasMore flag; a reset sets it back to true.
     */
    private boolean hasMoreUsers = true;
    /**
     * Offset of the next request: zero after a reset, then the server's nextSkipValue.
     */
    private int currentSkip = 0;
    /** Responses still due from loads superseded by a reset; each is ignored on arrival. */
    private int staleLoadResponses = 0;

    /**
     * Set by swipe refresh and cleared in onResume. While set, the gate is told to reload and the
     * new adapter scrolls to the top.
     */
    private boolean forceUsersReloadOnProfileCallback = false;
    /**
     * Uids already on screen, used to skip duplicates; cleared when page 0 arrives and by
     * clearDisplayedUsers.
     */
    private final Set<String> seenSearchUids = new HashSet<>();
    private final Set<String> sessionLikedUids = new HashSet<>();
    /**
     * Injected uids from the first page, sent back as a copy so the server can avoid repeating
     * them.
     */
    private final List<String> injectedSnapshotUids = new ArrayList<>();
    private boolean snapshotActive = false;

    /**
     * Fetch a page of users from the server via SearchViewModel.
     *
     * @param reset true = first page (resets skip and the sort cursor).
     */
    private void fetchUsers(boolean reset) {
        // While a page is loading, a next-page call returns without effect; a reset call proceeds
        // and the response of the superseded load is ignored.
        if (isLoading) {
            if (!reset) return;
            // Counts the in-flight response this reset supersedes; onUsersLoaded and onError drop
            // that many responses.
            staleLoadResponses++;
        }
        if (reset) {
            // The anchor must be captured before the skip and the list state are reset.
            captureScrollAnchor();
            currentSkip = 0;
            hasMoreUsers = true;
            currentSortAnchor = null;
            currentSortAnchorId = null;
            injectedSnapshotUids.clear();
            snapshotActive = false;
            // The spinner is shown only when rows are already on screen; an empty grid relies on
            // the shimmer or the empty state.
            if (swipeRefreshLayout != null && !arrayUserClass.isEmpty()) {
                swipeRefreshLayout.setRefreshing(true);
            }
        }
        isLoading = true;

        // Ages are parsed together. If either string fails, both fall back, so "20" and "" give 16
        // and 100000, not 20 and 100000.
        int minAge = 16, maxAge = 100000;
        try {
            minAge = Integer.parseInt(stringCheckAgesMin);
            maxAge = Integer.parseInt(stringCheckAgesMax);
        } catch (Exception e) {
            // fall back to the default range
            minAge = 16;
            maxAge = 100000;
        }

        // The last argument is a copy of the injected uids once the snapshot is active, and null
        // otherwise, including on every reset request.
        usersViewModel.loadUsers(
                stringCheckGender,              // gender
                minAge,                         // minAge
                maxAge,                         // maxAge
                stringCheckLocation,            // location
                currentLat,                     // latitude
                currentLng,                     // longitude
                0,
                stringCheckMarital,             // maritalStatus
                stringCheckSexual,              // sexualOrientation
                stringCheckSeeking,             // seekingFilter
                false,
                false,
                stringCheckHasPhoto,            // hasPhoto
                stringCheckSortBy,              // sortBy
                currentSkip,                    // skip
                PAGE_LIMIT,                     // limit
                currentSortAnchor,              // sort cursor (null on the first page)
                currentSortAnchorId,            // sort cursor tiebreaker (null on the first page)
                snapshotActive ? new ArrayList<>(injectedSnapshotUids) : null // injected uids already shown
        );
    }

    /* ============================================================
       Filter Logic
    ============================================================ */

    /** Clears all saved filters and the active preset, then reloads from the first page. */
    private void resetAllFilters() {
        if (prefs != null) {
            // Setting customized to false routes later derivations through the non-customized path
            // even if some other key remains.
            prefs.edit()
                    .putBoolean("search_filter_customized", false)
                    .remove("search_filter_city")
                    .remove("search_filter_min_age")
                    .remove("search_filter_max_age")
                    .remove("search_filter_gender")
                    .remove("search_filter_photos_only")
                    .remove("search_filter_sort")
                    .remove("search_filter_sort_explicit")
                    .apply();
        }
        persistActivePreset(null);
        // Programmatic chip changes are made under the suppress flag so no preset listener applies
        // a filter during the reset.
        suppressChipCallbacks = true;
        try {
            if (chipGroupPresets != null) chipGroupPresets.clearCheck();
        } finally {
            suppressChipCallbacks = false;
        }
        // prefs cleared → reset local to base state before refetch
        stringCheckGender   = "ANY";
        stringCheckAgesMin  = "16";
        stringCheckAgesMax  = "100";
        stringCheckLocation = "";
        stringCheckMarital  = "ANY";
        stringCheckSexual   = "ANY";
        stringCheckSeeking  = "ANY";
        stringCheckHasPhoto = "ANY";
        stringCheckSortBy   = "recent";
        fetchUsers(true);
    }

    // ─── Boost entry + explainer ────────────────────────────────────

    private void openBoostPurchaseSheet() {
        // The prefs are fetched lazily, in case this runs before onCreateView has assigned them.
        if (prefs == null && getActivity() != null) {
            prefs = getActivity().getSharedPreferences("pref", 0);
        }
        // The sheet receives the filter city and the own name and photo, which stay empty strings
        // until the first profile load.
        BoostPurchaseSheet sheet = BoostPurchaseSheet.newInstance(
                prefs != null ? prefs.getString("search_filter_city", "") : "",
                ownUsername,
                ownPhotoUrl);
        sheet.setOnBoostActivatedListener(new BoostPurchaseSheet.OnBoostActivatedListener() {
            @Override
            public void onBoostActivated(Map<String, Object> response) {
                // A successful activation reloads the grid from the first page.
                fetchUsers(true);
            }
        });
        sheet.show(getParentFragmentManager(), "BoostPurchaseSheet");
    }

    private void openBoostExplainer(ProfileClass pc) {
        if (prefs == null && getActivity() != null) {
            prefs = getActivity().getSharedPreferences("pref", 0);
        }
        BoostExplainerSheet sheet = BoostExplainerSheet.newInstance(
                prefs != null ? prefs.getString("search_filter_city", "") : "",
                ownUsername,
                ownPhotoUrl);
        sheet.setOnBoostActivatedListener(makeExplainerRefreshListener(() -> fetchUsers(true)));
        sheet.show(getParentFragmentManager(), "BoostExplainerSheet");
    }

    /** Wraps a refresh callback as a boost-activation listener. */
    public static BoostExplainerSheet.OnBoostActivatedListener makeExplainerRefreshListener(Runnable onActivated) {
        // A null runnable is accepted, and activation then does nothing.
        return new BoostExplainerSheet.OnBoostActivatedListener() {
            @Override
            public void onBoostActivated(Map<String, Object> response) {
                if (onActivated != null) onActivated.run();
            }
        };
    }

    // ─── Own profile state ────────────────────

    /** Cached in onUserProfileLoaded() for the boost sheets. */
    private String ownUsername = "";
    private String ownPhotoUrl = "";

    /**
     * Static bridge used by the toolbar's navigation click.
     */
    public static void navigateToTalrivexTab(SearchUserFragment fragment, View v) {
        fragment.selectTalrivexTab(v);
    }

    private void selectTalrivexTab(View v) {
        if (getActivity() != null) {
            // Switches the host activity's bottom navigation to the talrivex item; it does nothing
            // when the fragment is detached or the bar is absent.
            BottomNavigationView bottomBar = getActivity().findViewById(R.id.botm);
            if (bottomBar != null) bottomBar.setSelectedItemId(R.id.talrivex);
        }
    }

    /**
     * Pure decoder for search defaults. Returns {gender, location}.
     * show_gender: MAN→MALE, WOMAN→FEMALE, else ANY.
     * show_location: null/"ANYWHERE" → ANY, else unchanged.
     */
    public static String[] resolveSearchDefaults(String gender, String location) {
        // For example, ("WOMAN", null) gives {"FEMALE", "ANY"}, and ("man", "Paris") gives {"ANY",
        // "Paris"} because the comparison is case-sensitive.
        String resolvedGender = "ANY";
        if ("MAN".equals(gender))        resolvedGender = "MALE";
        else if ("WOMAN".equals(gender)) resolvedGender = "FEMALE";

        String loc = (location == null || "ANYWHERE".equals(location))
                ? "ANY" : location;
        return new String[]{resolvedGender, loc};
    }

    /** Bridges prefs → member variables consumed by fetchUsers(). */
    private void syncFilterVariablesFromPrefs() {
        if (prefs == null && getActivity() != null) {
            prefs = getActivity().getSharedPreferences("pref", 0);
        }
        // Without prefs the fields keep their values, and the caller still fetches with them.
        if (prefs == null) return;

        stringCheckHasPhoto = SearchFilterBottomSheet.getHasPhoto(prefs);
        stringCheckSortBy   = SearchFilterBottomSheet.getSortBy(prefs);

        // Gender changes only for a customized filter with exactly MALE, FEMALE or ANY; otherwise
        // the current field is kept, or reset below.
        boolean customized = prefs.getBoolean("search_filter_customized", false);
        if (customized) {
            String gender = prefs.getString("search_filter_gender", "");
            if ("MALE".equals(gender)
                    || "FEMALE".equals(gender)
                    || "ANY".equals(gender)) {
                stringCheckGender = gender;
            }
        }

        // SearchFilterDerivation picks the age range and city.
        String[] derived = SearchFilterDerivation.resolve(customized,
                prefs.getString("search_filter_min_age", ""),
                prefs.getString("search_filter_max_age", ""),
                prefs.getString("search_filter_city", ""));
        stringCheckAgesMin  = derived[0];
        stringCheckAgesMax  = derived[1];
        // For a customized filter, only the derived location is applied; marital, sexual and
        // seeking keep whatever the last identity set.
        if (customized) {
            stringCheckLocation = derived[2];
        } else {
            // A non-customized filter clears the location and neutralizes the four axes, so
            // syncing the sheet prefs also undoes the server's show_* values.
            stringCheckLocation = "";
            stringCheckGender  = "ANY";
            stringCheckMarital = "ANY";
            stringCheckSexual  = "ANY";
            stringCheckSeeking = "ANY";
        }
    }

    /**
     * Built from the applied fields without a preset; the gate compares this with the new identity
     * from the profile callback.
     */
    private SearchReloadGate.Identity currentIdentity() {
        return SearchReloadGate.Identity.withCoords(
                stringCheckGender, stringCheckAgesMin, stringCheckAgesMax,
                stringCheckLocation,
                stringCheckMarital, stringCheckSexual, stringCheckSeeking,
                stringCheckHasPhoto, stringCheckSortBy,
                currentLat, currentLng);
    }

    private void applyIdentity(SearchReloadGate.Identity id) {
        stringCheckGender     = id.gender;
        stringCheckAgesMin    = id.agesMin;
        stringCheckAgesMax    = id.agesMax;
        stringCheckLocation   = id.location;
        stringCheckMarital    = id.marital;
        stringCheckSexual     = id.sexual;
        stringCheckSeeking    = id.seeking;
        stringCheckHasPhoto   = id.hasPhoto;
        stringCheckSortBy     = id.sortBy;
        // The coordinates are stored as boxed Doubles, and null when the identity has none.
        currentLat            = id.lat != null ? Double.valueOf(id.lat) : null;
        currentLng            = id.lng != null ? Double.valueOf(id.lng) : null;
    }

    /** Clear displayed list synchronously. */
    private void clearDisplayedUsers() {
        // Only the list and the seen uids are reset; the skip, cursor and isLoading stay as they
        // are. The empty list then reaches the reload gate through arrayUserClass.isEmpty().
        arrayUserClass = new ArrayList<>();
        seenSearchUids.clear();
        if (usersAdapter != null) {
            usersAdapter.updateDataSet(arrayUserClass);
        }
    }

    /** Set while chip states change programmatically so their listeners stay quiet. */
    private boolean suppressChipCallbacks = false;

    /** True only for a Boolean TRUE config value. */
    public static boolean isBoostEnabled(Object rawValue) {
        // Only a real Boolean counts. For example, the string "true" or the number 1 returns
        // false.
        return Boolean.TRUE.equals(rawValue);
    }

    private void syncBoostEntryVisibility() {
        View root = getView();
        if (root == null) {
            return;
        }

        ImageButton boostButton = root.findViewById(R.id.imageButtonSearchBoost);
        if (boostButton == null) {
            return;
        }

        // The boost button stays hidden when the config value is missing or the lookup throws.
        boolean boostEnabled = false;
        try {
            Object rawValue = BillingViewModel.getConfigValue("boost_enabled", null);
            if (rawValue != null) {
                boostEnabled = isBoostEnabled(rawValue);
            }
        } catch (Exception e) {
            AppLog.w("SearchUserFragment", "Falling back to hidden boost entry", e);
        }

        boostButton.setVisibility(boostEnabled ? View.VISIBLE : View.GONE);
        // The button is disabled as well as hidden, so it cannot fire while boosts are off.
        boostButton.setEnabled(boostEnabled);
    }

    /** Applies a preset's filter and reloads; presets that do not resolve are ignored. */
    private void applyPreset(SearchPresetPolicy.Preset preset) {
        SearchPresetPolicy.PresetFilter o = SearchPresetPolicy.resolve(
                preset, ownAgeYears, ownState);
        // A preset that does not resolve for the own profile, such as same-age with an unknown age
        // of -1, is dropped without touching the filters.
        if (o == null) return; // hidden chips cannot change filters
        // The preset is persisted before the fetch, so the next profile callback overlays the same
        // preset on its identity.
        persistActivePreset(preset);
        stringCheckAgesMin  = o.minAge;
        stringCheckAgesMax  = o.maxAge;
        stringCheckLocation = o.location;
        // A preset sets only age, location and sort; gender, marital, sexual, seeking and the
        // photo filter keep their current values.
        stringCheckSortBy   = o.sortBy;
        AppLog.d("Search_Filter", "Preset applied: " + preset);
        AnalyticsRepository.getInstance().trackEvent("search_preset_applied",
                Collections.singletonMap("preset", preset.name().toLowerCase(Locale.US)));
        fetchUsers(true);
    }

    private SearchPresetPolicy.Preset loadPersistedPreset() {
        SearchPresetPolicy.Preset stored = SearchPresetStore.loadActivePreset(prefs);
        if (stored == null) return null;
        // A stored preset that no longer resolves, for example after the own state was removed, is
        // cleared from prefs and treated as none.
        if (SearchPresetPolicy.resolve(stored, ownAgeYears, ownState) == null) {
            persistActivePreset(null);
            return null;
        }
        return stored;
    }

    /** Re-applies the persisted preset's axes to the current filter variables. */
    private void reapplyPersistedPreset() {
        // Like applyPreset, but without persisting, tracking or fetching; the caller decides when
        // to load.
        SearchPresetPolicy.Preset stored = loadPersistedPreset();
        if (stored == null) return;
        SearchPresetPolicy.PresetFilter o = SearchPresetPolicy.resolve(
                stored, ownAgeYears, ownState);
        if (o == null) return;
        stringCheckAgesMin  = o.minAge;
        stringCheckAgesMax  = o.maxAge;
        stringCheckLocation = o.location;
        stringCheckSortBy   = o.sortBy;
    }

    /** Syncs chip check states with the persisted preset and shows only chips that resolve for the own profile. */
    private void refreshPresetChips() {
        // Nothing happens when the chip group is absent from the layout.
        if (chipGroupPresets == null) return;
        // setChecked would fire the chip listeners and apply a preset, so the check states are set
        // under the suppress flag. The finally block clears the flag even when a call throws.
        suppressChipCallbacks = true;
        try {
            SearchPresetPolicy.Preset p = loadPersistedPreset();
            if (chipPresetOnline != null) {
                chipPresetOnline.setChecked(p == SearchPresetPolicy.Preset.ONLINE);
            }
            if (chipPresetNew != null) {
                chipPresetNew.setChecked(p == SearchPresetPolicy.Preset.NEW);
            }
            // Same-age and same-province check states are only set when those chips are currently
            // visible; their visibility is recomputed just below.
            if (chipPresetSameAge != null && chipPresetSameAge.getVisibility() == View.VISIBLE) {
                chipPresetSameAge.setChecked(p == SearchPresetPolicy.Preset.SAME_AGE);
            }
            if (chipPresetSameProvince != null && chipPresetSameProvince.getVisibility() == View.VISIBLE) {
                chipPresetSameProvince.setChecked(p == SearchPresetPolicy.Preset.SAME_PROVINCE);
            }
        } finally {
            suppressChipCallbacks = false;
        }
        // Each conditional chip is shown only when its preset resolves for the own age and state,
        // so chips stay hidden until the profile loads.
        if (chipPresetSameAge != null) {
            chipPresetSameAge.setVisibility(
                    SearchPresetPolicy.resolve(SearchPresetPolicy.Preset.SAME_AGE, ownAgeYears, ownState) != null
                            ? View.VISIBLE : View.GONE);
        }
        if (chipPresetSameProvince != null) {
            chipPresetSameProvince.setVisibility(
                    SearchPresetPolicy.resolve(SearchPresetPolicy.Preset.SAME_PROVINCE, ownAgeYears, ownState) != null
                            ? View.VISIBLE : View.GONE);
        }
    }

    private void persistActivePreset(SearchPresetPolicy.Preset preset) {
        // Null clears the stored preset; the store's handling of prefs is not part of this
        // fragment.
        SearchPresetStore.saveActivePreset(prefs, preset);
    }

    private ChipGroup chipGroupPresets;
    private Chip chipPresetOnline;
    private Chip chipPresetNew;
    private Chip chipPresetSameAge;
    private Chip chipPresetSameProvince;


    private void bindPresetChip(Chip chip, SearchPresetPolicy.Preset preset) {
        if (chip == null) return;
        // Only a chip becoming checked, outside a programmatic change, applies its preset;
        // unchecking is ignored.
        chip.setOnCheckedChangeListener((btn, isChecked) -> {
            if (!isChecked || suppressChipCallbacks) return;
            applyPreset(preset);
        });
    }

    private void setupPresetChips(View root) {
        chipGroupPresets         = root.findViewById(R.id.chipGroupSearchPresets);
        chipPresetOnline         = root.findViewById(R.id.chipPresetOnline);
        chipPresetNew            = root.findViewById(R.id.chipPresetNew);
        chipPresetSameAge        = root.findViewById(R.id.chipPresetSameAge);
        chipPresetSameProvince   = root.findViewById(R.id.chipPresetSameProvince);
        // Without the group, the chips are neither bound nor restored.
        if (chipGroupPresets == null) return;

        bindPresetChip(chipPresetOnline, SearchPresetPolicy.Preset.ONLINE);
        bindPresetChip(chipPresetNew, SearchPresetPolicy.Preset.NEW);
        bindPresetChip(chipPresetSameAge, SearchPresetPolicy.Preset.SAME_AGE);
        bindPresetChip(chipPresetSameProvince, SearchPresetPolicy.Preset.SAME_PROVINCE);

        // Restore the persisted chip on entry.
        refreshPresetChips();
    }

    /**
     * Offers the subscription sheet when search needs VIP; cancelling returns to the talrivex tab.
     */
    private void showVipLock() {
        if (!isAdded() || getActivity() == null) return;
        // A dialog shown after state is saved would commit a fragment transaction that
        // FragmentManager rejects, so the upsell is skipped then.
        if (getParentFragmentManager().isStateSaved()) return;
        SubscriptionFragment sub = new SubscriptionFragment();
        sub.setFunnelSource("search_upsell", "auto_open");
        sub.setCancelable(true);
        sub.setDelegate(new SubscriptionFragment.Delegate() {
            // Cancelling the upsell moves to the talrivex tab, since search cannot load without a
            // subscription.
            @Override public void onCanceled() {
                if (!isAdded() || getActivity() == null) return;
                BottomNavigationView bottomBar = getActivity().findViewById(R.id.botm);
                if (bottomBar != null) bottomBar.setSelectedItemId(R.id.talrivex);
            }
            @Override public void onSubscribed(Date date) {
                // After a subscription, the grid reloads from the first page.
                fetchUsers(true);
            }
        });
        sub.show(getParentFragmentManager(), "SubscriptionFragment");
    }

    // ============================================================
    // Swipe Refresh
    // ============================================================

    private void SwipeRefresh() {
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // The refresh sets the force flag and starts a profile load; the profile callback then
        // decides through the gate whether to refetch.
        swipeRefreshLayout.setOnRefreshListener(() -> swipeRefreshLayout.post(() -> {
            swipeRefreshLayout.setRefreshing(true);
            forceUsersReloadOnProfileCallback = true;
            loadUserProfileThenDiscover();
        }));
    }

    private void loadUserProfileThenDiscover() {
        // Every refresh path goes through the profile load, and users are fetched only from its
        // callback.
        usersViewModel.loadCurrentUserProfile(currentUser);
    }

    // ============================================================
    // EventBus
    // ============================================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventClass eventClass) {
        String msg = eventClass.message;
        // Messages with the REMOVE_USER: prefix return before any list clearing.
        if (msg != null && msg.startsWith("REMOVE_USER:")) {
            // Removed-user events do not refresh the feed.
            return;
        }
        // Both branches clear the list and reload; any message other than "Refresh" is also shown
        // as a toast.
        if ("Refresh".equals(eventClass.message)) {
            clearDisplayedUsers();
            loadUserProfileThenDiscover();
        } else {
            clearDisplayedUsers();
            loadUserProfileThenDiscover();
            Toast.makeText(getActivity(), eventClass.message, Toast.LENGTH_SHORT).show();
        }
    }

    // ============================================================
    // Lifecycle
    // ============================================================

    /** Clear ViewModel listener to prevent callbacks after view is gone. */
    @Override
    public void onDestroyView() {
        // Detaching the view stops callbacks from touching views that no longer exist.
        if (usersViewModel != null) usersViewModel.setView(null);
        super.onDestroyView();
    }

    /** Unregisters this fragment from the event bus, deactivating each of its subscriptions. */
    @Override
    public void onPause() {
        super.onPause();
        // The isRegistered check guards the unregister call, since onPause can follow a state in
        // which the fragment was never registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming clears any force flag left by an unfinished swipe refresh, so only genuine
        // filter changes reload.
        forceUsersReloadOnProfileCallback = false;
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Boost visibility is re-read on each resume, when getView() is available.
        syncBoostEntryVisibility();
        // Each resume reloads the own profile; the gate avoids a refetch when nothing changed and
        // the list is not empty.
        loadUserProfileThenDiscover();
    }

    // ─── Scroll position anchor ─────────────────────────────────────────────────

    /** Capture the first visible item's uid + offset before the data set is wiped. */
    private void captureScrollAnchor() {
        // Any older anchor is discarded first, so an early return leaves no anchor pending.
        discardScrollAnchor();
        if (recyclerViewUserView == null || arrayUserClass == null || arrayUserClass.isEmpty()) return;
        RecyclerView.LayoutManager lm = recyclerViewUserView.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) return;
        LinearLayoutManager llm = (LinearLayoutManager) lm;
        int pos = llm.findFirstVisibleItemPosition();
        // Positions outside the current list are rejected, so the uid lookup cannot go out of
        // range.
        if (pos == RecyclerView.NO_POSITION || pos < 0 || pos >= arrayUserClass.size()) return;
        pendingScrollUid = arrayUserClass.get(pos).getUser_uid();
        pendingScrollIndex = pos;
        View firstVisible = llm.findViewByPosition(pos);
        // The item's pixel offset from the top is stored so the restore can keep the same partial
        // scroll.
        pendingScrollTop = firstVisible != null ? firstVisible.getTop() : 0;
    }

    private void discardScrollAnchor() {
        pendingScrollUid = null;
        pendingScrollIndex = -1;
        pendingScrollTop = 0;
    }

    /** Restore the scroll position after the data set has been replaced. */
    private void restoreScrollAnchor() {
        // Nothing is pending when the index is -1, which is the case for every non-reset page.
        if (pendingScrollIndex == -1 || recyclerViewUserView == null) return;
        final String uid = pendingScrollUid;
        final int fallbackIndex = pendingScrollIndex;
        final int targetTop = pendingScrollTop;
        // The anchor is cleared before posting so a second page arrival cannot reuse it.
        pendingScrollUid = null;
        pendingScrollIndex = -1;
        pendingScrollTop = 0;
        // The restore is posted so it runs after the adapter update, against the list present at
        // that time.
        recyclerViewUserView.post(() -> {
            if (recyclerViewUserView == null || arrayUserClass == null || arrayUserClass.isEmpty()) {
                return;
            }
            List<String> currentUids = new ArrayList<>(arrayUserClass.size());
            for (ProfileClass profile : arrayUserClass) {
                currentUids.add(profile.getUser_uid());
            }
            // The uid, fallback index and current uids go to SearchScrollAnchor; a NO_POSITION
            // result leaves the scroll as it is.
            int restoredIndex = SearchScrollAnchor.resolveIndex(uid, fallbackIndex, currentUids);
            if (restoredIndex == RecyclerView.NO_POSITION) {
                return;
            }
            RecyclerView.LayoutManager layoutManager = recyclerViewUserView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(restoredIndex, targetTop);
            }
        });
    }

    /**
     * Registers this fragment on the event bus: collects its public single-argument
     * methods annotated with @Subscribe (cached per class) and subscribes each one.
     */
    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when an object registers twice, so this check and the one in onResume
        // keep a single registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }
}
