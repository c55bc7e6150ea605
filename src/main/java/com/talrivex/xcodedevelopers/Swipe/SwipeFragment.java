/*
 * Runs the swipe deck screen. It reads the current user's discover filters from their profile,
 * pages matching profiles into a card stack, and turns each Like, Nope or Super-Like, by button or
 * by drag, into a server write. UserRecyclerView reads the filters and hands off to loadUsers.
 * loadUsers pages by a skip count plus a sort anchor, and either swaps a fresh page into
 * arrayUserClass or appends to it; onCardAppeared asks for further pages. Button taps write first
 * and swipe the card only after success, while drags advance the card first, write afterwards and
 * step back on failure; both paths share isServerRequestInFlight, swipeHistory and
 * localSwipedUids. Rewind pops swipeHistory and withdraws the matching server records, and side
 * features add a match toast with a one-time rating prompt, a profile-image prompt, a feeds badge
 * and a deferred tutorial.
 */
package com.talrivex.xcodedevelopers.Swipe;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talrivex.xcodedevelopers.Extra.AnalyticsRepository;
import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.DialogGuards;
import com.talrivex.xcodedevelopers.Extra.EventClass;
import com.talrivex.xcodedevelopers.Feeds.FeedViewModel;
import com.talrivex.xcodedevelopers.Feeds.FeedsFragment;
import com.talrivex.xcodedevelopers.Main.MainActivity;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.talrivex.xcodedevelopers.Profile.ProfileClass;
import com.talrivex.xcodedevelopers.Profile.ProfileEditActivity;
import com.talrivex.xcodedevelopers.Profile.UserRepository;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.Settings.ReportActivity;
import com.talrivex.xcodedevelopers.StoreConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.skyfishjy.library.RippleBackground;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackListener;
import com.yuyakaido.android.cardstackview.CardStackView;
import com.yuyakaido.android.cardstackview.Direction;
import com.yuyakaido.android.cardstackview.RewindAnimationSetting;
import com.yuyakaido.android.cardstackview.StackFrom;
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting;
import com.yuyakaido.android.cardstackview.SwipeableMethod;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

import unnamed.MapHelper;

/**
 * Acts as its own CardStackListener, so the layout manager created in onCreateView reports swipes,
 * rewinds and newly shown cards straight back into this fragment's deck state.
 */
public class SwipeFragment extends Fragment implements CardStackListener {

    private static final String TAG = "SwipeFragment";

    /**
     * alertDialog holds the missing-profile-image prompt and ratingDialog the rate-app prompt.
     * Both are dismissed and nulled in onDestroyView, and a non-null alertDialog keeps
     * checkProfileImage from building a second prompt.
     */
    AlertDialog alertDialog, ratingDialog;
    LinearLayout linearLayoutSwipeButtons;
    View linearLayoutSwipeImageGroup, linearLayoutSwipeEmptyGroup;
    RippleBackground rippleSwipeAnimation;
    /**
     * The five action buttons under the deck; their click handlers are wired in onCreateView.
     */
    CircleImageView imageViewProfileViewLovesLike, imageViewProfileViewLovesReport,
                    imageViewProfileViewLovesUndo,  imageViewProfileViewLovesNope, imageViewProfileViewLovesSuper;

    ImageView imageRippleSwipeUser;
    ImageView imageViewHelp, imageViewFeedsEntry;
    private TextView textViewFeedsBadge;
    private FeedViewModel feedBadgeViewModel;

    /**
     * The loaded deck in card order. It is created in onCreateView, rebuilt in place on an initial
     * load, appended to on later pages, and passed to each new SwipeAdapter.
     */
    private ArrayList<ProfileClass> arrayUserClass;

    CardStackView cardStackView;
    CardStackLayoutManager manager;
    /**
     * intSwipePositionFirst is the position last reported by onCardAppeared and is used as the
     * index of the card that a like, nope, super-like or report acts on; intSwipePositionLast
     * takes the position from onCardDisappeared.
     */
    int intSwipePositionFirst, intSwipePositionLast;

    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Parse object id of the logged-in user, left null when nobody is logged in; every swipe write
     * and profile read is made for this id.
     */
    String currentUser;
    private ParseUser parseUser;

    /**
     * The filters last applied to the deck, compared against freshly read profile settings to
     * decide whether a reload is needed. Ages are kept as strings and parsed only when a page is
     * requested.
     */
    String stringCheckGender;
    String stringCheckAgesMin;
    String stringCheckAgesMax;
    String stringCheckLocation;
    String stringCheckMarital;
    String stringCheckSexual;
    String stringCheckSeeking;
    /**
     * Coordinates used for the last applied filter; null when the profile has none, has "0.0", or
     * holds values that do not parse.
     */
    private Double currentLat;
    private Double currentLng;

    private SwipeViewModel swipeViewModel;

    /**
     * currentSkip counts the rows received since the last initial load and is sent as the page
     * offset; isLoading blocks overlapping discover requests.
     */
    private int currentSkip = 0;
    private boolean isLoading = false;
    // An initial load requested while another load is running; it runs when that load finishes.
    private boolean pendingInitialLoad = false;
    /**
     * ORed across queued initial loads, so a queued forcing request is not lost when a non-forcing
     * one is queued behind it.
     */
    private boolean pendingForceReset = false;
    /**
     * Cleared when a page returns fewer than PAGE_LIMIT rows, which stops onCardAppeared from
     * paging; set back to true by each initial load.
     */
    private boolean hasMoreUsers = true;
    // Analytics: fire deck_empty only on the not-empty -> empty transition,
    // not on every toggleEmptyState call (which also runs after paging).
    private boolean deckEmptyEventSent = false;
    /**
     * Presence timestamp and object id taken from the previous page and sent with the next
     * request; both are cleared on an initial load, so the first page goes out without an anchor.
     */
    private String currentSortAnchor;
    private String currentSortAnchorId;

    // Uids swiped locally in this discover session; they are dropped from
    // later pages so a swiped profile does not reappear.
    private final Set<String> localSwipedUids = new HashSet<>();
    // In-flight guard: a swipe is committed synchronously ahead of the server
    // write, so reject a second decision until the first write settles.
    private boolean isServerRequestInFlight = false;
    // Per-session deck history backing Rewind.
    private final SwipeDeckHistory swipeHistory = new SwipeDeckHistory();
    // Shared no-op callback for the server-side undo calls of lighter cards.
    private final ParseCollectionCallback<ParseObject> noopCallback = new ParseCollectionCallback<ParseObject>() { public void onSuccess() { } };

    /**
     * Rows requested per discover page; a page of exactly this size is taken to mean more rows may
     * follow.
     */
    private static final int PAGE_LIMIT = 20;
    // Defers the swipe tutorial until the main onboarding sequence has been shown.
    private Handler onboardingHandler;

    private void EventSend() {
        EventBus.getDefault().post(new EventClass("Hello everyone!"));
    }

    /**
     * Handles a confirmed mutual like by showing the match toast, logging match_created and
     * offering the rating prompt. All of it runs only while the fragment is attached, because the
     * callback can arrive after the user has left.
     */
    private void SwipeUserMatch(String swipedUserUid) {
        if (isAdded() && getContext() != null && !isDetached()) {
            Toast.makeText(getContext(), getString(R.string.hoorayy_matched), Toast.LENGTH_SHORT).show();
            HashMap<String, Object> matchParams = new HashMap<>();
            matchParams.put("source", "swipe");
            AnalyticsRepository.getInstance().trackEvent("match_created", matchParams);
            tryShowRatingDialog();
        }
    }

    // Show a rating dialog after a match, once per install.
    private void tryShowRatingDialog() {
        // Short-circuit when not allowed to show
        Context ctx = getContext();
        // Returns early while the profile-image prompt is visible, and the preference is not
        // written in that case, so a later match can still show the rating prompt.
        if (ctx == null) return;
        if (alertDialog != null && alertDialog.isShowing()) return;

        SharedPreferences prefs = ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        if (prefs.getBoolean("rating_dialog_shown", false)) return;

        // The flag is written before the dialog is built, so the prompt is offered at most once
        // per install, even if showing it fails or the user dismisses it.
        prefs.edit().putBoolean("rating_dialog_shown", true).apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.DialogTheme);
        builder.setTitle(getString(R.string.rate_title));
        builder.setMessage(getString(R.string.rate_message));
        builder.setPositiveButton(getString(R.string.rate_now), (dialog, which) -> {
            StoreConfig.rateApp(ctx);
        });
        builder.setNegativeButton(getString(R.string.rate_later), null);
        ratingDialog = builder.create();
        DialogGuards.show(ratingDialog, isAdded() && getContext() != null);
    }

    public void SwipeUserRewind() {
        // Multi-step rewind: each consecutive tap undoes one more swipe from
        // the deck history.
        if (isServerRequestInFlight) {
            return; // a swipe is still being committed; don't rewind mid-write
        }
        // Popping first means each tap uses up one entry: with three recorded swipes, three taps
        // undo them newest first and a fourth shows the toast.
        SwipeDeckHistory.SwipeEntry last = swipeHistory.popLast();
        if (last == null) {
            // History exhausted — nothing to undo.
            Toast.makeText(getContext(), getString(R.string.swipe_more_cards_to_rewind), Toast.LENGTH_SHORT).show();
            return;
        }

        String undoUid = last.uid;
        // The analytics label is the action's enum name in lower case, so a SUPER_LIKE entry is
        // logged as undo_super_like.
        AnalyticsRepository.getInstance().trackSwipe("undo_" + last.action.name().toLowerCase(), false);
        AnalyticsRepository.getInstance().trackEvent("swipe_rewind", null);
        // Reverse the last decision server-side: a NOPE is withdrawn as a
        // NOPE, a Super-Like as a Like plus a Love, a plain Like as a Like.
        switch (last.action) {
            case NOPE:
                swipeViewModel.removeNope(currentUser, undoUid, noopCallback);
                break;
            case SUPER_LIKE:
                swipeViewModel.removeLike(currentUser, undoUid, noopCallback);
                swipeViewModel.removeLove(currentUser, undoUid, noopCallback);
                break;
            case LIKE:
            default:
                swipeViewModel.removeLike(currentUser, undoUid, noopCallback);
                break;
        }
        // Make the thumbnail re-eligible in this session's discover pages.
        localSwipedUids.remove(undoUid);

        // The rewound card slides back in from the bottom over 200 ms with a decelerating curve.
        manager.setRewindAnimationSetting(new RewindAnimationSetting.Builder().setDirection(Direction.Bottom)
                .setDuration(200).setInterpolator(new DecelerateInterpolator()).build());
        // Step the deck back one card.
        if (cardStackView.getLayoutManager() instanceof CardStackLayoutManager) {
            // Scrolling to one before the current top brings back the previous card; with the top
            // at position 4 the deck returns to card 3.
            cardStackView.smoothScrollToPosition(((CardStackLayoutManager) cardStackView.getLayoutManager()).getTopPosition() - 1);
        }
    }

    /**
     * Reads the current user's profile, turns its show_* fields into discover filters, and starts
     * an initial deck load only when the filters changed, a refresh is forced, or the deck is
     * empty. forceRefresh also feeds the forceReset flag of loadUsers.
     */
    private void UserRecyclerView(boolean forceRefresh) {
        swipeViewModel.loadProfileById(currentUser, new UserRepository.ProfileCallback() {
            @Override
            public void onProfileLoaded(ParseObject profileObject) {
                // A missing profile only ends the refresh spinner; no deck is loaded.
                if (profileObject == null) {
                    if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                if (!isAdded() || isDetached()) return;

                String showMarital = profileObject.getString("show_marital");
                // Each absent preference widens to ANY instead of filtering.
                if (showMarital == null) showMarital = "ANY";
                String showSexual = profileObject.getString("show_sexual");
                if (showSexual == null) showSexual = "ANY";
                String showSeeking = profileObject.getString("show_seeking");
                if (showSeeking == null) showSeeking = "ANY";
                String agesText = profileObject.getString("show_ages");
                String minAge;
                String maxAge;
                if (agesText != null) {
                    // The ages text is split on a dash with optional spaces, so "18 - 30" gives
                    // min 18 and max 30. "25" gives min 25 and an empty max, and the integer parse
                    // in loadUsers then falls back to 16 and 100000.
                    String[] ages = agesText.trim().split("\\s*-\\s*");
                    minAge = ages[0];
                    maxAge = ages.length > 1 ? ages[1] : "";
                } else {
                    // Without a saved range the same bounds are used that loadUsers falls back to
                    // when parsing fails.
                    minAge = "16";
                    maxAge = "100000";
                }
                String locationDisplay = profileObject.getString("show_location");
                if (locationDisplay == null) {
                    // Falls back to user_state and writes it back as show_location, so later reads
                    // find it directly; with neither field present the location filter is ANY.
                    locationDisplay = profileObject.getString("user_state");
                    if (locationDisplay != null) {
                        HashMap<String, Object> locationUpdate = MapHelper.mapOf("show_location", locationDisplay);
                        swipeViewModel.updateProfile(currentUser, locationUpdate, null);
                    } else {
                        locationDisplay = "ANY";
                    }
                }
                String lat = profileObject.getString("user_latitude");
                String lng = profileObject.getString("user_longitude");
                Double newLat = null;
                Double newLng = null;
                // Guard the string->double parse: a bad/legacy lat/lng must not
                // throw out of this callback and crash the app.
                if (lat != null && lng != null && !lat.equals("0.0") && !lng.equals("0.0")) {
                    try {
                        newLat = Double.parseDouble(lat);
                        newLng = Double.parseDouble(lng);
                    } catch (Exception parseEx) {
                        AppLog.w("Swipe", "unparseable lat/lng on card, geo disabled for this row", parseEx);
                    }
                }
                String showGender = profileObject.getString("show_gender");
                String displayGender = "ANY";
                if (showGender != null) {
                    // Maps profile wording to the discover query's wording: MAN becomes MALE and
                    // WOMAN becomes FEMALE, while null or any other value stays ANY.
                    if (showGender.equals("MAN")) displayGender = "MALE";
                    else if (showGender.equals("WOMAN")) displayGender = "FEMALE";
                    else if (showGender.equals("ANY")) displayGender = "ANY";
                }


                // Compares the stored filters and coordinates with the newly read ones; before the
                // first load every stored value is null.
                SwipeFilterDelta filterDelta = new SwipeFilterDelta();
                boolean changed = filterDelta.hasChanged(
                                stringCheckGender, stringCheckAgesMin, stringCheckAgesMax,
                                stringCheckLocation, stringCheckMarital, stringCheckSexual, stringCheckSeeking,
                                displayGender, minAge, maxAge, locationDisplay,
                                showMarital, showSexual, showSeeking, currentLat, currentLng, newLat, newLng);

                // Skip a background re-fetch if nothing changed (unless forced)
                if (!changed && !forceRefresh && !arrayUserClass.isEmpty()) {
                    // Unchanged filters with a non-empty deck keep the current cards and top
                    // position as they are.
                    if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                    return;
                }

                // Stored before loadUsers runs, because loadUsers reads these fields rather than
                // taking them as arguments, and the next comparison must see the applied values.
                stringCheckMarital = showMarital;
                stringCheckSexual = showSexual;
                stringCheckSeeking = showSeeking;
                stringCheckAgesMin = minAge;
                stringCheckAgesMax = maxAge;
                stringCheckLocation = locationDisplay;
                currentLat = newLat;
                currentLng = newLng;
                stringCheckGender = displayGender;

                // Always an initial load. forceReset is true when a refresh was forced or the
                // filters changed, so a reload caused only by an empty deck passes false.
                loadUsers(true, (forceRefresh || changed), currentLat, currentLng);
            }

            @Override
            public void onError(ParseException e) {
                // On a profile read error only the spinner stops; the current deck stays.
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Non-forced variant, used by onResume when no location change was flagged.
     */
    private void UserRecyclerView() {
        UserRecyclerView(false);
    }

    /**
     * Builds analytics metadata for a feed-badge tap. unseen_count is the badge's shown text, such
     * as "7" or "99+", or an empty string when the badge is hidden.
     */
    private Map<String, Object> badgeTapMeta() {
        HashMap<String, Object> p = MapHelper.mapOf("source", "badge");
        String unseen = "";
        try {
            if (textViewFeedsBadge != null && textViewFeedsBadge.getVisibility() == View.VISIBLE) {
                unseen = String.valueOf(textViewFeedsBadge.getText());
            }
        } catch (Exception e) {
            AppLog.w("Feed_Trace", "badge meta read failed (shown text)", e);
        }
        p.put("unseen_count", unseen);
        return p;
    }

    /**
     * Button path for Like. The click handler has already raised the in-flight guard; the top card
     * is recorded locally and in history before the server write, and the card is swiped away only
     * once the write succeeds.
     */
    private void initiateLike() {
        // With no card at the index, the guard raised by the button is released so the buttons do
        // not stay dimmed.
        if (arrayUserClass == null || arrayUserClass.isEmpty() || intSwipePositionFirst >= arrayUserClass.size()) {
            setButtonsLoadingState(false);
            return;
        }
        final String swipedUserUid = arrayUserClass.get(intSwipePositionFirst).getUser_uid();
        // Added before the write, so a page arriving in the meantime cannot bring this profile
        // back.
        localSwipedUids.add(swipedUserUid);
        swipeHistory.record(swipedUserUid, SwipeDeckHistory.SwipeAction.LIKE);
        AnalyticsRepository.getInstance().trackSwipe("like", false);

        swipeViewModel.recordLike(currentUser, swipedUserUid, false, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onFailure(ParseException e) {
                swipeHistory.popLast(); // drop the optimistic entry
                setButtonsLoadingState(false);
                if (getContext() != null) {
                    Toast.makeText(getContext(), getString(R.string.something_went_wrong_please_try_again), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                // Activity detached during the server round-trip: we can't visually swipe
                // now, but clear the in-flight guard so a later button press isn't blocked.
                if (!isAdded() || isDetached()) { setButtonsLoadingState(false); return; }
                // swipe() runs only after the write succeeds. Success leaves the in-flight flag set,
                // and onCardSwiped's in-flight branch is what releases it.
                cardStackView.swipe();
                // The reciprocal-like check starts right after the programmatic swipe; it does not
                // wait for onCardSwiped.
                checkMatchAfterLike(swipedUserUid);
            }
        });
    }

    /**
     * Button path for Nope. It follows the same order as initiateLike but runs no match check.
     */
    private void initiateNope() {
        if (arrayUserClass == null || arrayUserClass.isEmpty() || intSwipePositionFirst >= arrayUserClass.size()) {
            setButtonsLoadingState(false);
            return;
        }
        final String swipedUserUid = arrayUserClass.get(intSwipePositionFirst).getUser_uid();
        localSwipedUids.add(swipedUserUid);
        swipeHistory.record(swipedUserUid, SwipeDeckHistory.SwipeAction.NOPE);
        AnalyticsRepository.getInstance().trackSwipe("nope", false);

        swipeViewModel.recordNope(currentUser, swipedUserUid, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onFailure(ParseException e) {
                swipeHistory.popLast(); // drop the optimistic entry
                setButtonsLoadingState(false);
                if (getContext() != null) {
                    Toast.makeText(getContext(), getString(R.string.something_went_wrong_please_try_again), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                // Activity detached during the server round-trip: can't visually swipe now,
                // but clear the in-flight guard so a later button press isn't blocked.
                if (!isAdded() || isDetached()) { setButtonsLoadingState(false); return; }
                cardStackView.swipe();
            }
        });
    }

    /**
     * Button path for Super-Like: a like flagged as super, logged to the engagement funnel as a
     * button tap, and followed by the same match check as a Like.
     */
    private void initiateSuper() {
        if (arrayUserClass == null || arrayUserClass.isEmpty() || intSwipePositionFirst >= arrayUserClass.size()) {
            setButtonsLoadingState(false);
            return;
        }
        final String swipedUserUid = arrayUserClass.get(intSwipePositionFirst).getUser_uid();
        localSwipedUids.add(swipedUserUid);
        swipeHistory.record(swipedUserUid, SwipeDeckHistory.SwipeAction.SUPER_LIKE);
        AnalyticsRepository.getInstance().trackSwipe("super_like", false);

        swipeViewModel.recordLike(currentUser, swipedUserUid, true, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onFailure(ParseException e) {
                swipeHistory.popLast(); // drop the optimistic entry
                setButtonsLoadingState(false);
                if (getContext() != null) {
                    Toast.makeText(getContext(), getString(R.string.something_went_wrong_please_try_again), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                // Sent before the attached check, so the funnel event is logged even if the
                // fragment is gone by the time the write returns.
                AnalyticsRepository.getInstance().trackEngagementFunnelEvent(
                        "superlike_sent", "unknown", "button_tap", "unknown");
                // Clear the in-flight guard if detached so the button is reusable on return.
                if (!isAdded() || isDetached()) { setButtonsLoadingState(false); return; }
                cardStackView.swipe();
                checkMatchAfterLike(swipedUserUid);
            }
        });
    }

    // Check for a reciprocal like after the swipe lands to detect a mutual match.
    private void checkMatchAfterLike(String swipedUserUid) {
        // Passes the swiped user first and the current user second to ask whether the other side
        // already liked back; onSuccess with a result counts as a match and onFailure as none.
        swipeViewModel.checkReciprocalLike(swipedUserUid, currentUser, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onSuccess(ParseObject result) {
                super.onSuccess(result);
                SwipeUserMatch(swipedUserUid);
            }

            @Override
            public void onFailure(ParseException e) {
                // No reciprocal like yet—nothing to do
            }
        });
    }

    // Shows the current user's image in the ripple, or asks for a profile image when there is none.
    private void checkProfileImage(List<ParseObject> parseObjects) {
        // Only the first object is read; a null or empty list changes nothing.
        if (parseObjects != null && !parseObjects.isEmpty()) {
            ParseObject profileObject = parseObjects.get(0);
            String userImageUrl = profileObject.getString("user_image");

            // Both an empty URL and the literal value "image" count as having no picture.
            if (!TextUtils.isEmpty(userImageUrl) && !userImageUrl.equals("image")) {
                RequestCreator request = Picasso.get().load(userImageUrl);
                request.placeholder(R.drawable.profile_image);
                request.into(imageRippleSwipeUser);
            } else {
                // Built only once per view, because alertDialog stays non-null until
                // onDestroyView, so repeated observer updates do not stack prompts.
                if (alertDialog == null && getActivity() != null) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                    alertDialogBuilder.setMessage(getString(R.string.you_need_have_a_profile_image_to_continue));
                    alertDialogBuilder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                        Intent intent = new Intent(getContext(), ProfileEditActivity.class);
                        startActivity(intent);
                    });
                    alertDialogBuilder.setNegativeButton(getString(R.string.cancel), null);
                    alertDialogBuilder.setTitle(getString(R.string.no_profile_image));
                    // Not cancelable, so the user must choose OK, which opens profile editing, or
                    // Cancel.
                    alertDialogBuilder.setCancelable(false);

                    alertDialog = alertDialogBuilder.create();
                    DialogGuards.show(alertDialog, isAdded() && getContext() != null);
                }
            }
        }
    }

    // Loads a page of discover users; a refresh restarts paging and rebuilds the deck.
    private void loadUsers(boolean isInitialLoad, boolean forceReset, Double reqLat, Double reqLng) {
        // A page request that arrives while one is running is dropped, and onCardAppeared retries
        // on a later card. An initial load is queued and runs when the running one finishes.
        if (isLoading && isInitialLoad) {
            pendingInitialLoad = true;
            pendingForceReset = pendingForceReset || forceReset;
            return;
        }
        // Non-initial page requests are dropped while a load runs, and nothing loads once the
        // fragment is detached.
        if (isLoading || !isAdded() || isDetached()) return;

        // Remember the deck's top position before the page is applied.
        final int previousTopIndex = manager != null ? manager.getTopPosition() : 0;
        final boolean hadPreviousDeck = !arrayUserClass.isEmpty();

        if (isInitialLoad) {
            // New deck session: restart paging; the locally-swiped exclusion
            // list is kept.
            currentSkip = 0;
            hasMoreUsers = true;
            currentSortAnchor = null;
            currentSortAnchorId = null;
        }
        isLoading = true;

        if (getContext() == null) return;

        // One failed parse sends both bounds back to 16 and 100000, even when the other bound was
        // valid.
        int minAgeInt, maxAgeInt;
        try {
            minAgeInt = Integer.parseInt(stringCheckAgesMin);
            maxAgeInt = Integer.parseInt(stringCheckAgesMax);
        } catch (Exception e) {
            minAgeInt = 16;
            maxAgeInt = 100000;
        }

        // Captured so the callback compares the page size against the limit this request used.
        final int capturedLimit = PAGE_LIMIT;

        // The filter fields are read at request time, while reqLat and reqLng come from the
        // caller.
        swipeViewModel.getDiscoverUsers(
                stringCheckGender,
                minAgeInt,
                maxAgeInt,
                stringCheckLocation,
                reqLat,
                reqLng,
                0,
                stringCheckMarital,
                stringCheckSexual,
                stringCheckSeeking,
                true, true,
                currentSkip,
                capturedLimit,
                currentSortAnchor, // sort anchor from the previous page
                currentSortAnchorId, // object id paired with the sort anchor
                (profiles, e) -> {
                    // Released first, so the queued load or any later page request is not blocked
                    // by this one.
                    isLoading = false;
                    if (pendingInitialLoad) {
                        // This page used the previous filters; run the queued initial load instead.
                        boolean queuedForceReset = pendingForceReset;
                        pendingInitialLoad = false;
                        pendingForceReset = false;
                        // The replay uses the latest coordinates and the ORed force flag, and this
                        // page's rows are thrown away; the spinner keeps running until the replay
                        // finishes.
                        loadUsers(true, queuedForceReset, currentLat, currentLng);
                        return;
                    }
                    if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);

                    // On an error, or once the view is gone, the page is dropped without advancing
                    // currentSkip, but isLoading is already released, so a later request can
                    // retry.
                    if (e != null || !isAdded() || getContext() == null || getActivity() == null || isDetached() || getView() == null) {
                        return;
                    }

                    // With PAGE_LIMIT 20, a full page of 20 keeps paging on, while a page of 19
                    // marks the end.
                    hasMoreUsers = (profiles.size() == capturedLimit);

                    // boostedRank counts only boosted rows, so rows [boosted, normal, boosted] log
                    // impressions with ranks 0 and 1.
                    int boostedRank = 0;
                    for (java.util.Map<String, Object> row : profiles) {
                        if (row == null || !Boolean.TRUE.equals(row.get("is_boosted"))) continue;
                        Object uid = row.get("user_uid");
                        if (uid instanceof String && !((String) uid).isEmpty()) {
                            AnalyticsRepository.getInstance().trackAIPersonaImpression(
                                    (String) uid, boostedRank, "swipe");
                        }
                        boostedRank++;
                    }
                    // Paging anchor: the page's last non-boosted row with a
                    // usable anchor. Iterate backwards so the last such row wins.
                    for (int i = profiles.size() - 1; i >= 0; i--) {
                        java.util.Map<String, Object> row = profiles.get(i);
                        if (row == null) continue;
                        boolean isBoosted = Boolean.TRUE.equals(row.get("is_boosted"));
                        if (isBoosted) continue;
                        SwipeSortAnchor anchor = SwipeSortAnchor.fromRow(row);
                        if (anchor.isUsable()) {
                            currentSortAnchor = anchor.presenceIso;
                            currentSortAnchorId = anchor.objectId;
                            break;
                        }
                    }

                    // Deck size before the page is merged; an append starts inserting here.
                    final int currentSize = arrayUserClass.size();

                    if (isInitialLoad) {
                        // Refresh: swap the new page into the existing deck list.
                        List<ProfileClass> replacementPage =
                                SwipeDeckRefresh.buildReplacementPage(profiles, localSwipedUids);
                        SwipeDeckRefresh.swapInPlace(arrayUserClass, replacementPage);
                    } else {
                        List<ProfileClass> filteredList =
                                ParseUtilities.filterDuplicateProfiles(arrayUserClass, profiles, localSwipedUids);
                        for (ProfileClass pc : filteredList) arrayUserClass.add(pc);
                    }

                    if (isInitialLoad) {
                        // Decide which card is on top after the refresh.
                        int target = SwipeDeckPosition.decideTopPosition(
                                previousTopIndex, hadPreviousDeck, forceReset);
                        // The refreshed deck may be shorter, so keep the top
                        // position within its bounds.
                        target = SwipeDeckPosition.clamp(target, arrayUserClass.size());
                        if (manager != null) {
                            manager.setTopPosition(target);
                        }
                        // A new adapter is set only on initial loads; appends instead notify the
                        // existing adapter of the range from currentSize to the new size.
                        SwipeAdapter adapter = new SwipeAdapter(arrayUserClass, getActivity());
                        cardStackView.setAdapter(adapter);
                        // The tutorial is offered only when a card is actually on top.
                        if (!arrayUserClass.isEmpty() && manager.getTopPosition() < arrayUserClass.size()) {
                            deferSwipeOnboarding();
                        }
                    } else {
                        SwipeDeckPagination.appendItems(cardStackView.getAdapter(), currentSize, arrayUserClass.size());
                    }

                    // Advanced by the raw row count rather than the filtered count, so
                    // filtered-out duplicates still move the server offset; after two full pages
                    // it is 40.
                    currentSkip += profiles.size();
                    // Re-evaluates buttons, empty view and the deck_empty event against the merged
                    // deck.
                    toggleEmptyState();
                });
    }

    /**
     * The parameter shadows the isLoading paging field; it drives only the swipe-write guard, the
     * swipe mode and the button dimming.
     */
    private void setButtonsLoadingState(boolean isLoading) {
        // In-flight guard for the Like/Super/Nope buttons; the buttons are
        // dimmed while a server write is pending.
        this.isServerRequestInFlight = isLoading;
        // Manual drags are paused while a write is pending, so only the button's own swipe lands.
        if (manager != null) {
            manager.setSwipeableMethod(isLoading ? SwipeableMethod.Automatic : SwipeableMethod.AutomaticAndManual);
        }
        // Half opacity while a write is pending and full opacity otherwise, animated over 200 ms.
        float alpha = isLoading ? 0.5f : 1.0f;
        if (linearLayoutSwipeButtons != null) {
            linearLayoutSwipeButtons.animate().alpha(alpha).setDuration(200).start();
        }
    }

    /**
     * Switches between the deck and the empty view. The deck counts as empty when the list is
     * empty or every card has been swiped, for example 20 cards with the top at position 20.
     */
    private void toggleEmptyState() {
        if (arrayUserClass.isEmpty() || manager.getTopPosition() == arrayUserClass.size()) {
            linearLayoutSwipeButtons.setVisibility(View.GONE);
            linearLayoutSwipeImageGroup.setVisibility(View.GONE);
            linearLayoutSwipeEmptyGroup.setVisibility(View.VISIBLE);
            // Track the empty-deck transition once per non-empty -> empty episode
            // (toggleEmptyState also runs after paging appends, so it would spam).
            if (!deckEmptyEventSent) {
                deckEmptyEventSent = true;
                AnalyticsRepository.getInstance().trackEvent("deck_empty", null);
            }
            // Stop and hide the ripple view.
            if (rippleSwipeAnimation.isRippleAnimationRunning()) {
                rippleSwipeAnimation.stopRippleAnimation();
            }
            rippleSwipeAnimation.setVisibility(View.GONE);
            // Pull-to-refresh is enabled only in the empty state and disabled while cards are
            // shown.
            if (swipeRefreshLayout != null) swipeRefreshLayout.setEnabled(true);
        } else {
            linearLayoutSwipeButtons.setVisibility(View.VISIBLE);
            linearLayoutSwipeImageGroup.setVisibility(View.VISIBLE);
            linearLayoutSwipeEmptyGroup.setVisibility(View.GONE);
            deckEmptyEventSent = false; // deck repopulated; re-arm the next episode
            if (rippleSwipeAnimation.isRippleAnimationRunning()) {
                rippleSwipeAnimation.stopRippleAnimation();
            }
            rippleSwipeAnimation.setVisibility(View.GONE);
            if (swipeRefreshLayout != null) swipeRefreshLayout.setEnabled(false);
        }
    }

    @Override
    public void onCardDragging(Direction direction, float ratio) {

    }

    /**
     * Called for every completed swipe, whether it is a button's programmatic swipe or a user's
     * drag; the in-flight flag tells the two apart.
     */
    @Override
    public void onCardSwiped(Direction direction) {
        if (isServerRequestInFlight) {
            // The Like/Nope/Super button's own swipe after its server write:
            // the deck already advanced and the write is done, so no second write is sent.
            setButtonsLoadingState(false);
            toggleEmptyState();
            return;
        }
        // A swipe with no card at the index only updates the views.
        if (arrayUserClass == null || arrayUserClass.isEmpty() || intSwipePositionFirst >= arrayUserClass.size()) {
            toggleEmptyState();
            return;
        }
        // The card index comes from the most recent onCardAppeared call.
        final String swipedUserUid = arrayUserClass.get(intSwipePositionFirst).getUser_uid();
        localSwipedUids.add(swipedUserUid);
        // Right records a LIKE, Left a NOPE, and any other direction a SUPER_LIKE; onCreateView
        // enables only Top, Left and Right.
        swipeHistory.record(swipedUserUid,
                direction == Direction.Right ? SwipeDeckHistory.SwipeAction.LIKE
                        : direction == Direction.Left ? SwipeDeckHistory.SwipeAction.NOPE
                        : SwipeDeckHistory.SwipeAction.SUPER_LIKE);

        String directionStr;
        if (direction == Direction.Right) directionStr = "like";
        else if (direction == Direction.Left) directionStr = "nope";
        else directionStr = "super_like";

        AnalyticsRepository.getInstance().trackSwipe(directionStr, false);

        // Guard the server-write window; released in both the success and
        // failure callbacks below.
        setButtonsLoadingState(true);
        // Unlike the button path, the card has already left the deck here, so the write follows
        // the swipe and a failure has to step the deck back.
        if (direction == Direction.Right) {
            swipeViewModel.recordLike(currentUser, swipedUserUid, false, new ParseCollectionCallback<ParseObject>() {
                public void onFailure(ParseException e) {
                    handleManualSwipeFailure();
                }
                public void onSuccess() {
                    super.onSuccess();
                    setButtonsLoadingState(false);
                    if (!isAdded() || isDetached()) return;
                    checkMatchAfterLike(swipedUserUid);
                }
            });
        } else if (direction == Direction.Left) {
            swipeViewModel.recordNope(currentUser, swipedUserUid, new ParseCollectionCallback<ParseObject>() {
                public void onFailure(ParseException e) {
                    handleManualSwipeFailure();
                }
                public void onSuccess() {
                    super.onSuccess();
                    setButtonsLoadingState(false);
                }
            });
        } else if (direction == Direction.Top) {
            // Drag-up super-like, same as the tap path's initiateSuper.
            swipeViewModel.recordLike(currentUser, swipedUserUid, true, new ParseCollectionCallback<ParseObject>() {
                public void onFailure(ParseException e) {
                    handleManualSwipeFailure();
                }
                public void onSuccess() {
                    super.onSuccess();
                    AnalyticsRepository.getInstance().trackEngagementFunnelEvent(
                            "superlike_sent", "unknown", "drag", "unknown");
                    setButtonsLoadingState(false);
                    if (!isAdded() || isDetached()) return;
                    checkMatchAfterLike(swipedUserUid);
                }
            });
        }

        // Runs right after the writes are sent, without waiting for their results.
        toggleEmptyState();
    }

    /**
     * Shared failure handler for drag swipes. It removes the history entry and the guard, then
     * steps back one card, for example from top 5 to 4, so the swiped profile returns; the uid
     * stays in localSwipedUids.
     */
    private void handleManualSwipeFailure() {
        swipeHistory.popLast(); // drop the optimistic entry
        setButtonsLoadingState(false);
        if (!isAdded() || isDetached() || getContext() == null) return;
        // The optimistic onCardSwiped already advanced the deck, so surface the
        // failure and step the visual deck back to the card the user swiped.
        if (cardStackView.getLayoutManager() instanceof CardStackLayoutManager) {
            int prior = ((CardStackLayoutManager) cardStackView.getLayoutManager()).getTopPosition() - 1;
            cardStackView.smoothScrollToPosition(prior);
        }
        Toast.makeText(getContext(), getString(R.string.something_went_wrong_please_try_again), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCardRewound() {
        toggleEmptyState();
    }

    @Override
    public void onCardCanceled() {

    }

    @Override
    public void onCardAppeared(View view, int position) {
        intSwipePositionFirst = position;
        // Proactive pagination: requests start while the deck still has five
        // loaded cards under the viewer.
        if (!isLoading && hasMoreUsers && position >= arrayUserClass.size() - 5) {
            loadUsers(false, false, currentLat, currentLng);
        }
    }

    @Override
    public void onCardDisappeared(View view, int position) {
        intSwipePositionLast = position;
    }

    /**
     * Builds the view, sets up the card stack and buttons, and starts observing the user's images;
     * the deck itself is first loaded from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.swipe_fragment, container, false);

        // With no logged-in user, currentUser stays null.
        parseUser = ParseUser.getCurrentUser();
        if (parseUser != null) currentUser = parseUser.getObjectId();

        swipeViewModel = new SwipeViewModel();
        // Created here, so every method that reads arrayUserClass relies on onCreateView having
        // run first.
        arrayUserClass = new ArrayList<>();

        imageViewProfileViewLovesUndo = view.findViewById(R.id.imageViewProfileViewLovesUndo);
        imageViewProfileViewLovesNope = view.findViewById(R.id.imageViewProfileViewLovesNope);
        imageViewProfileViewLovesSuper = view.findViewById(R.id.imageViewProfileViewLovesSuper);
        imageViewProfileViewLovesLike = view.findViewById(R.id.imageViewProfileViewLovesLike);
        imageViewProfileViewLovesReport = view.findViewById(R.id.imageViewProfileViewLovesReport);

        // Setup Help Button Click Listener
        imageViewHelp = view.findViewById(R.id.imageViewHelp);
        imageViewHelp.setOnClickListener(v -> {
            // Show the tutorial again on request, even if it was seen.
            if (arrayUserClass != null && !arrayUserClass.isEmpty()) {
                triggerSwipeOnboardingSequence(true);
            }
        });

        imageViewFeedsEntry = view.findViewById(R.id.imageViewFeedsEntry);
        // Opens the feeds screen through MainActivity and logs the tap with the badge's shown
        // count.
        imageViewFeedsEntry.setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity) {
                AnalyticsRepository.getInstance().trackEvent("feed_badge_tapped", badgeTapMeta());
                Fragment feeds = new FeedsFragment();
                ((MainActivity) getActivity()).loadFragment(feeds, "TAG_FEEDS");
            }
        });
        textViewFeedsBadge = view.findViewById(R.id.textViewFeedsBadge);

        linearLayoutSwipeButtons = view.findViewById(R.id.linearLayoutSwipeButtons);
        // Hidden until toggleEmptyState shows it for a non-empty deck.
        linearLayoutSwipeButtons.setVisibility(View.GONE);
        linearLayoutSwipeImageGroup = view.findViewById(R.id.linearLayoutSwipeImageGroup);
        linearLayoutSwipeEmptyGroup = view.findViewById(R.id.linearLayoutSwipeEmptyGroup);

        // The fragment is passed as the listener, so swipe events call back into the
        // CardStackListener methods above.
        manager = new CardStackLayoutManager(getContext(), this);
        cardStackView = view.findViewById(R.id.cardStackViewNavigationSwipe);
        cardStackView.setLayoutManager(manager);

        // Two cards are visible, each lower card is scaled by 0.95, a drag past the 0.2 threshold
        // completes a swipe, and cards tilt up to 30 degrees.
        manager.setStackFrom(StackFrom.None);
        manager.setVisibleCount(2);
        manager.setScaleInterval(0.95f);
        manager.setSwipeThreshold(0.2f);
        manager.setMaxDegree(30f);
        // Bottom is not listed, so cards cannot be swiped downward; Bottom is used only for the
        // rewind animation.
        manager.setDirections(Arrays.asList(Direction.Top, Direction.Left, Direction.Right));
        manager.setCanScrollHorizontal(true);
        manager.setCanScrollVertical(true);
        manager.setSwipeableMethod(SwipeableMethod.AutomaticAndManual);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // A pull forces a filter reread and a deck reset through UserRecyclerView(true).
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                AnalyticsRepository.getInstance().trackEvent("deck_refreshed", null);
                UserRecyclerView(true);
            }
        });

        rippleSwipeAnimation = view.findViewById(R.id.rippleSwipeAnimation);
        imageRippleSwipeUser = view.findViewById(R.id.imageRippleSwipeUser);

        // Start the ripple animation if it is not running yet.
        if (!rippleSwipeAnimation.isRippleAnimationRunning()) {
            rippleSwipeAnimation.startRippleAnimation();
        }

        // Observe the current user's images for the ripple avatar.
        LiveData userImagesLiveData = swipeViewModel.observeUserImages(currentUser);
        if (userImagesLiveData != null) {
            userImagesLiveData.observe(getViewLifecycleOwner(), parseObjects -> checkProfileImage((List<ParseObject>) parseObjects));
        }

        // Each swipe button ignores taps while a write is pending, sets the programmatic swipe
        // direction, raises the guard and starts the write; the card moves only after the write
        // succeeds.
        imageViewProfileViewLovesNope.setOnClickListener(v -> {
            if (isServerRequestInFlight) return;
            manager.setSwipeAnimationSetting(new SwipeAnimationSetting.Builder().setDirection(Direction.Left)
                    .setDuration(200).setInterpolator(new AccelerateInterpolator()).build());
            setButtonsLoadingState(true);
            initiateNope();
        });

        imageViewProfileViewLovesLike.setOnClickListener(v -> {
            if (isServerRequestInFlight) return;
            manager.setSwipeAnimationSetting(new SwipeAnimationSetting.Builder().setDirection(Direction.Right)
                    .setDuration(200).setInterpolator(new AccelerateInterpolator()).build());
            setButtonsLoadingState(true);
            initiateLike();
        });

        // Undo runs its own in-flight check inside SwipeUserRewind.
        imageViewProfileViewLovesUndo.setOnClickListener(v -> {
            SwipeUserRewind();
        });

        imageViewProfileViewLovesSuper.setOnClickListener(v -> {
            if (isServerRequestInFlight) return;
            manager.setSwipeAnimationSetting(new SwipeAnimationSetting.Builder().setDirection(Direction.Top)
                    .setDuration(200).setInterpolator(new AccelerateInterpolator()).build());
            setButtonsLoadingState(true);
            initiateSuper();
        });

        // Reports the card at intSwipePositionFirst by passing its uid to the report screen;
        // nothing happens when there is no current card.
        imageViewProfileViewLovesReport.setOnClickListener(v -> {
            if (arrayUserClass == null || arrayUserClass.isEmpty() || intSwipePositionFirst >= arrayUserClass.size()) return;
            String reportedUserUid = arrayUserClass.get(intSwipePositionFirst).getUser_uid();
            Intent intent = new Intent(getContext(), ReportActivity.class);
            intent.putExtra("user_uid", reportedUserUid);
            startActivity(intent);
        });

        return view;
    }

    /**
     * Shows the swipe tutorial once the main_sequence_v2 onboarding has been shown: at once if it
     * already has, otherwise by checking every 500 ms for up to 30 seconds. Polling also stops
     * without re-posting once the fragment is detached or has no view.
     */
    private void deferSwipeOnboarding() {
        if (!isAdded() || getContext() == null || getActivity() == null || isDetached() || getView() == null) return;

        if (com.talrivex.xcodedevelopers.Main.ShowcaseHelper.isSequenceShown(getActivity(), "main_sequence_v2")) {
            triggerSwipeOnboardingSequence(false);
        } else {
            final Handler handler = new Handler(Looper.getMainLooper());
            // Kept so onDestroyView can cancel any pending checks.
            onboardingHandler = handler;
            final long startTime = System.currentTimeMillis();
            Runnable waitForIds = new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && getContext() != null && getActivity() != null && !isDetached() && getView() != null) {
                        // Timeout after 30 seconds to prevent an immortal handler memory leak
                        if (System.currentTimeMillis() - startTime > 30000) {
                            return;
                        }

                        if (com.talrivex.xcodedevelopers.Main.ShowcaseHelper.isSequenceShown(getActivity(), "main_sequence_v2")) {
                            triggerSwipeOnboardingSequence(false);
                        } else {
                            handler.postDelayed(this, 500);
                        }
                    }
                }
            };
            handler.post(waitForIds);
        }
    }


    /**
     * Turns the five action buttons into tutorial steps in the order Undo, Nope, Super, Like,
     * Report, skipping any missing from the layout. ignoreSeen is passed to the showcase helper;
     * the Help button passes true and the deferred start passes false.
     */
    public void triggerSwipeOnboardingSequence(boolean ignoreSeen) {
        if (!isAdded() || getContext() == null || getActivity() == null || isDetached() || getView() == null) return;

        View vUndo = getView().findViewById(R.id.imageViewProfileViewLovesUndo);
        View vNope = getView().findViewById(R.id.imageViewProfileViewLovesNope);
        View vSuper = getView().findViewById(R.id.imageViewProfileViewLovesSuper);
        View vLike = getView().findViewById(R.id.imageViewProfileViewLovesLike);
        View vReport = getView().findViewById(R.id.imageViewProfileViewLovesReport);

        java.util.ArrayList<com.talrivex.xcodedevelopers.Main.ShowcaseHelper.Step> seqSteps = new java.util.ArrayList<>();
        if (vUndo != null) {
            seqSteps.add(new com.talrivex.xcodedevelopers.Main.ShowcaseHelper.Step(vUndo,
                    getString(R.string.showcase_undo_title),
                    getString(R.string.showcase_undo_desc)));
        }
        if (vNope != null) {
            seqSteps.add(new com.talrivex.xcodedevelopers.Main.ShowcaseHelper.Step(vNope,
                    getString(R.string.showcase_nope_title),
                    getString(R.string.showcase_nope_desc)));
        }
        if (vSuper != null) {
            seqSteps.add(new com.talrivex.xcodedevelopers.Main.ShowcaseHelper.Step(vSuper,
                    getString(R.string.showcase_super_title),
                    getString(R.string.showcase_super_desc)));
        }
        if (vLike != null) {
            seqSteps.add(new com.talrivex.xcodedevelopers.Main.ShowcaseHelper.Step(vLike,
                    getString(R.string.showcase_like_title),
                    getString(R.string.showcase_like_desc)));
        }
        if (vReport != null) {
            seqSteps.add(new com.talrivex.xcodedevelopers.Main.ShowcaseHelper.Step(vReport,
                    getString(R.string.showcase_report_title),
                    getString(R.string.showcase_report_desc)));
        }

        com.talrivex.xcodedevelopers.Main.ShowcaseHelper.showSequence(getActivity(), seqSteps, "swipe_actions_sequence", ignoreSeen);
    }

    @Override
    public void onResume() {
        // Each resume rereads the filters; the deck reloads only if they changed, the deck is
        // empty, or a location change was flagged.
        super.onResume();
        // Check if user location was updated before loading
        boolean locationChanged = false;
        try {
            android.content.SharedPreferences locationPrefs = (getActivity() != null) ? getActivity().getSharedPreferences("cando_location", Context.MODE_PRIVATE) : null;
            if (locationPrefs != null && locationPrefs.getBoolean("location_changed", false)) {
                locationChanged = true;
                // The flag is cleared as soon as it is seen, so one location change forces one
                // reset.
                locationPrefs.edit().putBoolean("location_changed", false).apply();
            }
        } catch (Exception ignored) {}

        // If location changed, forcefully reset initial load to clear old deck before fetching new one
        if (locationChanged) {
            UserRecyclerView(true);
            refreshFeedsBadge();
            return;
        }
        UserRecyclerView();

        // Refresh the Feeds badge.
        refreshFeedsBadge();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hide and show transactions do not pass through onResume, so the badge is refreshed here
        // when the fragment becomes visible again.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshFeedsBadge();
        }
    }

    /**
     * Counts feed activity newer than the stored last-seen time. With no stored value it uses 0,
     * which is the epoch, so all activity counts as unseen.
     */
    public void refreshFeedsBadge() {
        if (currentUser == null || !isAdded()) return;
        if (feedBadgeViewModel == null) feedBadgeViewModel = new FeedViewModel();
        long lastOpenMillis = 0L;
        try {
            android.content.SharedPreferences p = (getActivity() != null)
                    ? getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE) : null;
            lastOpenMillis = (p != null) ? p.getLong("feed_last_seen_date", 0L) : 0L;
        } catch (Exception e) {
            AppLog.w("Feed_Trace", "feed_last_seen_date read failed", e);
        }
        Date lastOpenDate = new Date(lastOpenMillis);
        AppLog.d("Feed_Trace", "feedsBadge START user=" + currentUser + " lastSeenMs=" + lastOpenMillis);
        final long badgeLastSeenMs = lastOpenMillis;
        feedBadgeViewModel.countUnseenActivity(currentUser, lastOpenDate, new FeedViewModel.CountView() {
            @Override public void onCountLoaded(int count) {
                if (!isAdded() || textViewFeedsBadge == null) return;
                if (count > 0) {
                    textViewFeedsBadge.setVisibility(View.VISIBLE);
                    // Counts above 99 are capped, so 150 shows as "99+" and 7 shows as "7".
                    textViewFeedsBadge.setText(count > 99 ? "99+" : String.valueOf(count));
                } else {
                    textViewFeedsBadge.setVisibility(View.GONE);
                }
                MapHelper.appendAndLog(
                    new StringBuilder("feedsBadge count=").append(count)
                        .append(" lastSeenMs=").append(badgeLastSeenMs)
                        .append(" visibility="), count > 0 ? "VISIBLE" : "GONE", "Feed_Trace");
            }
            @Override public void onError(Throwable t) {
                // On failure the badge is hidden rather than left showing an old count.
                if (isAdded() && textViewFeedsBadge != null) textViewFeedsBadge.setVisibility(View.GONE);
                AppLog.e("Feed_Trace", "feedsBadge FAILED", t);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Cancels pending tutorial checks and dismisses both dialogs before the view goes away, then
     * nulls them so a new view can build fresh prompts.
     */
    @Override
    public void onDestroyView() {
        if (onboardingHandler != null) {
            onboardingHandler.removeCallbacksAndMessages(null);
            onboardingHandler = null;
        }
        DialogGuards.dismiss(alertDialog);
        DialogGuards.dismiss(ratingDialog);
        alertDialog = null;
        ratingDialog = null;
        super.onDestroyView();
    }

    /**
     * Public hook that forces a filter reread and a deck reset, the same as a pull-to-refresh
     * without the analytics event.
     */
    public void triggerLocationReload() {
        UserRecyclerView(true);
    }
}
