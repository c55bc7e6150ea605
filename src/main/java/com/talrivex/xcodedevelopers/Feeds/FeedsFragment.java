/*
 * Shows the current user's feed as a paged list and lets the user read, post, report and delete
 * comments on each feed. onCreateView registers a callback with a new FeedViewModel and then calls
 * loadFeeds. Each result either replaces arrayFeedsClasses (first page) or is appended to it,
 * updates the paging state, and creates or refreshes the FeedsAdapter. The scroll listener and
 * pull-to-refresh both call loadFeeds again. feedSkip, feedHasMore and feedLoading are shared by
 * all of these paths, and feedLoading keeps requests from overlapping. Comment actions come back
 * from the adapter through CommentActions, go to the view model, and finish by pushing a fresh
 * comment list into the adapter.
 */
package com.talrivex.xcodedevelopers.Feeds;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.Extra.TimeTicker;
import com.talrivex.xcodedevelopers.Main.MainActivity;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.talrivex.xcodedevelopers.R;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;

public class FeedsFragment extends Fragment implements FeedsAdapter.CommentActions {

    /**
     * Page size for both load paths. A page with fewer rows ends paging: 20 returned rows keep
     * feedHasMore true, 13 set it false.
     */
    private static final int FEED_PAGE_LIMIT = 20;
    /**
     * Key in the "pref" shared preferences where markFeedsSeen stores an epoch-millisecond
     * watermark.
     */
    private static final String PREF_FEED_LAST_SEEN = "feed_last_seen_date";

    RelativeLayout relativeLayoutFeedsContent;
    LinearLayout linearLayoutFeedsEmpty;
    ShimmerFrameLayout shimmerFeedsView;

    private RecyclerView recyclerViewUserView;
    private FeedsAdapter feedsAdapter;
    /**
     * Rows shown by the adapter. The first page replaces this list and later pages are appended to
     * it. Its size becomes the next feedSkip and sets the prefetch threshold in the scroll
     * listener.
     */
    private ArrayList<FeedsClass> arrayFeedsClasses = new ArrayList<>();

    ParseUser parseUser;
    String currentUser;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Number of rows loaded so far. A value of 0 makes onFeedsLoaded treat the next result as the
     * first page.
     */
    private int feedSkip = 0;
    /**
     * Cleared when a page comes back short or null; once false, scrolling stops requesting pages
     * until a refresh sets it back to true.
     */
    private boolean feedHasMore = true;
    /**
     * Set by loadFeeds and cleared by both view callbacks and by onDestroyView. While it is true,
     * scroll and refresh requests are ignored.
     */
    private boolean feedLoading = false;

    /**
     * Created anew on each onCreateView; its view callback is cleared in onDestroyView.
     */
    private FeedViewModel feedViewModel;
    // Beobachtete Kommentar-LiveData pro Feed-Id.
    private final Map<String, LiveData> observedComments = new HashMap<>();



    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feeds_fragment, container, false);

        // With no logged-in user, currentUser stays null, so loadFeeds and the comment actions
        // return without doing anything.
        parseUser = ParseUser.getCurrentUser();
        if (parseUser != null) {
            currentUser = parseUser.getObjectId();
        }


        // Server-Konfig fuer Kommentare asynchron laden.
        FeedCommentConfig.refreshAsync(new Runnable() {
            @Override
            public void run() {
                // The config can arrive after the fragment is detached or before any feeds have
                // loaded; rows are rebound only when both the fragment and the adapter exist.
                if (isAdded() && feedsAdapter != null) {
                    feedsAdapter.notifyDataSetChanged();
                }
            }
        });

        feedViewModel = new FeedViewModel();

        shimmerFeedsView = view.findViewById(R.id.shimmerFeedsView);
        shimmerFeedsView.startShimmer();

        // These callbacks use recyclerViewUserView, the layouts and swipeRefreshLayout, which are
        // assigned further down in this method. They therefore rely on results being delivered
        // after onCreateView returns.
        feedViewModel.setView(new FeedViewModel.FeedView() {
            @Override
            public void onFeedsLoaded(List<FeedsClass> feeds) {
                // Must be read before feedSkip is overwritten below, because it decides between
                // replacing and appending.
                boolean firstPage = (feedSkip == 0);
                feedLoading = false;
                if (shimmerFeedsView != null && shimmerFeedsView.isShimmerStarted()) {
                    shimmerFeedsView.stopShimmer();
                    shimmerFeedsView.setVisibility(View.GONE);
                }
                recyclerViewUserView.setVisibility(View.VISIBLE);

                if (firstPage) {
                    // The list is copied so that later appends do not modify the caller's list.
                    // For example, a first page of 20 sets feedHasMore true and feedSkip 20; a
                    // next page of 7 makes the list 27 rows long, feedHasMore false and feedSkip
                    // 27.
                    arrayFeedsClasses = (feeds != null) ? new ArrayList<FeedsClass>(feeds) : new ArrayList<FeedsClass>();
                    feedHasMore = feeds != null && feeds.size() >= FEED_PAGE_LIMIT;
                    feedSkip = arrayFeedsClasses.size();
                } else if (feeds != null) {
                    arrayFeedsClasses.addAll(feeds);
                    feedHasMore = feeds.size() >= FEED_PAGE_LIMIT;
                    feedSkip = arrayFeedsClasses.size();
                } else {
                    // A null later page ends paging but keeps the rows already shown.
                    feedHasMore = false;
                }

                if (firstPage) {
                    // Only a first page, from the initial load or a pull-to-refresh, advances the
                    // seen watermark.
                    markFeedsSeen();
                }

                if (arrayFeedsClasses.isEmpty()) {
                    relativeLayoutFeedsContent.setVisibility(View.GONE);
                    linearLayoutFeedsEmpty.setVisibility(View.VISIBLE);
                } else {
                    // The adapter is created on the first non-empty result. Later results hand it
                    // the whole accumulated list.
                    if (feedsAdapter == null) {
                        feedsAdapter = new FeedsAdapter(arrayFeedsClasses, getActivity(), FeedsFragment.this);
                        recyclerViewUserView.setAdapter(feedsAdapter);
                    } else {
                        feedsAdapter.updateDataSet(arrayFeedsClasses);
                    }
                    relativeLayoutFeedsContent.setVisibility(View.VISIBLE);
                    linearLayoutFeedsEmpty.setVisibility(View.GONE);
                }

                // Stops the refresh spinner for initial loads, refreshes and appended pages alike.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(Throwable t) {
                // Clearing the flag allows a retry. feedSkip and feedHasMore are left unchanged,
                // so the next scroll or refresh asks for the same page again.
                feedLoading = false;
                if (shimmerFeedsView != null && shimmerFeedsView.isShimmerStarted()) {
                    shimmerFeedsView.stopShimmer();
                    shimmerFeedsView.setVisibility(View.GONE);
                }
                swipeRefreshLayout.setRefreshing(false);
                AppLog.e("Feed_Trace", "loadFeeds FAILED", t);
            }
        });

        recyclerViewUserView = view.findViewById(R.id.recyclerViewFeedsView);
        relativeLayoutFeedsContent = view.findViewById(R.id.linearLayoutFeedsContent);
        relativeLayoutFeedsContent.setVisibility(View.VISIBLE);

        linearLayoutFeedsEmpty = view.findViewById(R.id.linearLayoutFeedsEmpty);
        linearLayoutFeedsEmpty.setVisibility(View.GONE);

        recyclerViewUserView.setHasFixedSize(true);
        recyclerViewUserView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter field outlives the view, so a recreated view reattaches the rows it already
        // holds.
        if (feedsAdapter != null) {
            recyclerViewUserView.setAdapter(feedsAdapter);
        }
        recyclerViewUserView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls start a load, and only when no request is running and more
                // pages remain.
                if (dy <= 0 || feedLoading || !feedHasMore) {
                    return;
                }
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    int lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    // Prefetches near the end of the list: with 20 rows, loading starts once
                    // position 16 becomes visible.
                    if (lastVisible >= arrayFeedsClasses.size() - 4) {
                        loadFeeds();
                    }
                }
            }
        });

        // Resets paging so that the first response replaces whatever a previous view left in the
        // list.
        feedSkip = 0;
        feedHasMore = true;
        loadFeeds();

        Toolbar toolbar = view.findViewById(R.id.toolbarFeeds);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> navigateBack());
        toolbar.setTitle(R.string.showcase_feeds_title);

        swipeRefreshLayout = view.findViewById(R.id.feedswipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The work is deferred to a posted runnable. If a load is already running, the
                // spinner is hidden and this refresh is dropped rather than queued.
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (feedLoading) {
                            swipeRefreshLayout.setRefreshing(false);
                            return;
                        }
                        swipeRefreshLayout.setRefreshing(true);
                        feedSkip = 0;
                        feedHasMore = true;
                        loadFeeds();
                    }
                });
            }
        });

        return view;
    }

    private void loadFeeds() {
        // Without a user, or while a request is in flight, the call is a no-op and the flag is
        // left as it is.
        if (currentUser == null || feedLoading) return;
        feedLoading = true;
        FeedsClass anchor = null;
        // Later pages are keyed on the last loaded row when that row has a date and an id;
        // otherwise, and always for the first page, offset paging is used. For example, feedSkip
        // 20 with a complete last row leads to loadFilteredFeedsAfter(date, id, 20).
        if (feedSkip > 0 && feedsAdapter != null) {
            anchor = FeedsPaging.anchorRow(feedsAdapter.getArrayFeedsClasses());
        }
        if (anchor != null) {
            feedViewModel.loadFilteredFeedsAfter(currentUser,
                    anchor.getFeed_date(), anchor.getObjectId(), FEED_PAGE_LIMIT);
        } else {
            feedViewModel.loadFilteredFeeds(currentUser, feedSkip, FEED_PAGE_LIMIT);
        }
    }

    /**
     * Stores the newest createdAt of the loaded rows, or the current time when none is
     * positive. Failures are logged and leave the stored value unchanged.
     */
    private void markFeedsSeen() {
        try {
            if (getActivity() != null) {
                long newest = FeedsPaging.newestArrivalStamp(arrayFeedsClasses);
                if (newest <= 0) {
                    newest = System.currentTimeMillis();
                }
                // Written to the "pref" file with apply(), which does not wait for the disk write.
                // Any exception thrown here or in the computation above is caught below.
                getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE)
                        .edit().putLong(PREF_FEED_LAST_SEEN, newest).apply();
            }
        } catch (Exception e) {
            AppLog.e("Feed_Trace", "markFeedsSeen FAILED (watermark not advanced)", e);
        }
    }

    private void navigateBack() {
        // Going back works only when the host is MainActivity; in any other activity the
        // navigation icon does nothing.
        if (this.getActivity() instanceof MainActivity) {
            ((MainActivity) this.getActivity()).popCurrentFragment(FeedsFragment.this);
        }
    }

    // ------------------------------------------------------------------
    // Kommentar-Hilfen fuer das Loeschen/Neuladen.
    // ------------------------------------------------------------------

    private String commentFeedOf(FeedCommentClass comment) {
        // Returns null when there is no adapter or the comment has no id. Otherwise the adapter
        // maps the comment id to the feed it belongs to.
        if (feedsAdapter == null || comment == null || comment.getObjectId() == null) {
            return null;
        }
        return feedsAdapter.findFeedIdForComment(comment.getObjectId());
    }

    /**
     * Runs a one-time fetch of a feed's comments and replaces them in the adapter. A null feedId
     * is ignored, so callers that cannot resolve the feed simply skip the refresh.
     */
    private void reloadComments(final String feedId) {
        if (feedId == null) {
            return;
        }
        feedViewModel.refreshComments(feedId, new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null && objects != null) {
                    ArrayList<FeedCommentClass> comments = new ArrayList<>();
                    for (ParseObject object : objects) {
                        // Objects that cannot be converted come back as null and are dropped, so
                        // the list can be shorter than the server result.
                        FeedCommentClass feedCommentClass = ParseUtilities.toObjectSafely(object, FeedCommentClass.class);
                        if (feedCommentClass != null) {
                            comments.add(feedCommentClass);
                        }
                    }
                    AppLog.d("Feed_Trace", "reloadComments feed=" + feedId + " rows=" + comments.size());
                    if (feedsAdapter != null) {
                        feedsAdapter.updateComments(feedId, comments);
                    }
                } else {
                    // On failure the adapter keeps the comments it already showed.
                    AppLog.e("Feed_Trace", "reloadComments FAILED feed=" + feedId, e);
                }
            }
        });
    }

    // ------------------------------------------------------------------
    // CommentActions (FeedsAdapter.CommentActions)
    // ------------------------------------------------------------------

    @Override
    public void openCommentsSheet(String feedId) {
        // Does nothing without a feed, without a user, or when the fragment is not attached.
        if (feedId == null || currentUser == null || !isAdded()) {
            return;
        }
        if (!FeedCommentConfig.commentsEnabled()) {
            Toast.makeText(getContext(), R.string.comment_error_disabled, Toast.LENGTH_SHORT).show();
            return;
        }
        DialogFragment sheet = FeedCommentsSheetFragment.newInstance(feedId, currentUser);
        // The tag check keeps a repeated tap from stacking a second sheet on top of one already
        // showing.
        if (getChildFragmentManager().findFragmentByTag("FeedCommentsSheet") == null) {
            sheet.show(getChildFragmentManager(), "FeedCommentsSheet");
        }
    }

    @Override
    public void onToggleComments(String feedId) {
        if (feedId == null) {
            return;
        }
        // Acts as a toggle. A second call for the same feed stops observing it and removes its map
        // entry; the first call starts observing.
        if (observedComments.containsKey(feedId)) {
            observedComments.remove(feedId).removeObservers(this);
            return;
        }
        final String currentFeedId = feedId;
        LiveData liveData = feedViewModel.observeFeedComments(currentFeedId);
        observedComments.put(currentFeedId, liveData);
        // The observer is bound to the fragment's lifecycle rather than the view's, so
        // onDestroyView removes it explicitly.
        liveData.observe(this, new Observer<List<ParseObject>>() {
            @Override
            public void onChanged(List<ParseObject> objects) {
                if (feedsAdapter == null) {
                    return;
                }
                // A null list is treated as empty, which clears the comments shown for that feed.
                ArrayList<FeedCommentClass> comments = new ArrayList<>();
                if (objects != null) {
                    for (ParseObject object : objects) {
                        FeedCommentClass feedCommentClass = ParseUtilities.toObjectSafely(object, FeedCommentClass.class);
                        if (feedCommentClass != null) {
                            comments.add(feedCommentClass);
                        }
                    }
                }
                feedsAdapter.updateComments(currentFeedId, comments);
            }
        });
    }

    @Override
    public void onSendComment(final String feedId, String text) {
        if (feedId == null || currentUser == null || text == null) {
            return;
        }
        // The trimmed text is the one checked and posted. Whitespace-only input is dropped without
        // any message.
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        if (!FeedCommentConfig.commentsEnabled()) {
            if (isAdded() && getContext() != null) {
                Toast.makeText(getContext(), R.string.comment_error_disabled, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        int maxLength = FeedCommentConfig.maxLength();
        // The limit comes from server config. With a limit of 300, a 301-character comment shows
        // the too-long toast with 300 and nothing is sent.
        if (trimmed.length() > maxLength) {
            if (isAdded() && getContext() != null) {
                Toast.makeText(getContext(),
                        getString(R.string.comment_error_too_long, maxLength), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        feedViewModel.postComment(feedId, currentUser, trimmed, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onSuccess() {
                if (isAdded() && getContext() != null) {
                    Toast.makeText(getContext(), R.string.comment_posted, Toast.LENGTH_SHORT).show();
                }
                // Refetches the feed's comments so the new one appears, whether or not the feed is
                // currently observed.
                reloadComments(feedId);
            }

            @Override
            public void onFailure(ParseException e) {
                if (isAdded() && getContext() != null) {
                    Toast.makeText(getContext(), ErrorHelper.getErrorMessage(getContext(), e), Toast.LENGTH_SHORT).show();
                }
                AppLog.e("Feed_Trace", "postComment FAILED feed=" + feedId, e);
            }
        });
    }

    @Override
    public void onReportComment(final FeedCommentClass comment) {
        if (comment == null || comment.getObjectId() == null || currentUser == null || getContext() == null) {
            return;
        }
        // Codes and labels are matched by index, so their order must stay the same. The code is
        // what gets reported; the label is what the user sees.
        final String[] reasons = {"spam", "abuse", "adult", "hate", "other"};
        final String[] reasonLabels = {
                getString(R.string.comment_report_reason_spam),
                getString(R.string.comment_report_reason_abuse),
                getString(R.string.comment_report_reason_adult),
                getString(R.string.comment_report_reason_hate),
                getString(R.string.comment_report_reason_other)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
        builder.setTitle(R.string.comment_report_reason_title);
        builder.setItems(reasonLabels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clamps the tapped index into 0..4 before looking up the code.
                String reason = reasons[Math.max(0, Math.min(which, reasons.length - 1))];
                // This can be null if the adapter no longer holds the comment; the report is still
                // sent, with a null feed id.
                String ownerFeedId = commentFeedOf(comment);
                feedViewModel.reportComment(comment.getObjectId(), ownerFeedId, currentUser, reason,
                        new ParseCollectionCallback<ParseObject>() {
                    @Override
                    public void onSuccess() {
                        if (isAdded() && getContext() != null) {
                            Toast.makeText(getContext(), R.string.comment_reported, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(ParseException e) {
                        if (isAdded() && getContext() != null) {
                            Toast.makeText(getContext(), ErrorHelper.getErrorMessage(getContext(), e), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        builder.show();
    }

    @Override
    public void onDeleteComment(final FeedCommentClass comment) {
        if (comment == null || comment.getObjectId() == null || getContext() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
        builder.setMessage(R.string.comment_delete_confirm);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The delete request is sent only after the positive button is pressed.
                feedViewModel.deleteComment(comment.getObjectId(), new ParseCollectionCallback<ParseObject>() {
                    @Override
                    public void onSuccess() {
                        if (isAdded() && getContext() != null) {
                            Toast.makeText(getContext(), R.string.comment_deleted, Toast.LENGTH_SHORT).show();
                        }
                        // The feed is looked up after the delete succeeds, which works only while
                        // the adapter still holds the comment; if it does not, no reload happens.
                        String feedId = commentFeedOf(comment);
                        if (feedId != null) {
                            reloadComments(feedId);
                        }
                    }

                    @Override
                    public void onFailure(ParseException e) {
                        if (isAdded() && getContext() != null) {
                            Toast.makeText(getContext(), ErrorHelper.getErrorMessage(getContext(), e), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so ticks reach the list only while the fragment
        // is resumed. The adapter passed is whatever exists at resume time.
        TimeTicker.getInstance().register(recyclerViewUserView, feedsAdapter);
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause so no tick arrives while the fragment is pausing.
        TimeTicker.getInstance().unregister(recyclerViewUserView);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Kommentar-LiveData zuerst loesen, dann den View-Callback.
        for (LiveData liveData : observedComments.values()) {
            if (liveData != null) {
                liveData.removeObservers(this);
            }
        }
        // Clearing the map means a later toggle starts a fresh observation instead of removing a
        // stale one.
        observedComments.clear();
        if (feedViewModel != null) {
            // Without a view callback, late results can no longer touch the destroyed views.
            feedViewModel.setView(null);
        }
        // A request that was running when the view was destroyed has lost its callback and would
        // never clear the flag, which would block every later load from a recreated view.
        feedLoading = false;
        super.onDestroyView();
    }

}
