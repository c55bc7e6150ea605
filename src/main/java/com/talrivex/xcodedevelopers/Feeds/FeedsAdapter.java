package com.talrivex.xcodedevelopers.Feeds;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.DateUtils;
import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.Extra.RefreshableTimes;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.talrivex.xcodedevelopers.Parse.ProfileBinder;
import com.talrivex.xcodedevelopers.Profile.ProfileActivity;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.Settings.ReportActivity;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Feed list: one post per row with its author, cover, date, like button and an inline comment
 * section that opens on the comments icon. Comment work goes through {@link CommentActions}; the
 * comment list of an open section is fed by the host through updateComments.
 */
public class FeedsAdapter extends RecyclerView.Adapter<FeedsAdapter.FeedsHolder> implements RefreshableTimes {

    private static final String TAG = "Feed_Trace";
    /**
     * Above this many comments the inline list gets a fixed height (in dp) and scrolls inside the
     * row.
     */
    private static final int INLINE_COMMENTS_MAX_ROWS = 4;
    private static final int INLINE_COMMENTS_MAX_HEIGHT_DP = 220;

    /**
     * Comment actions of a feed. FeedsFragment implements them; the comments sheet falls back to
     * its own implementation when its parent does not.
     */
    public interface CommentActions {
        void onSendComment(String feedId, String text);

        void onDeleteComment(FeedCommentClass comment);

        void onReportComment(FeedCommentClass comment);

        /**
         * Opens or closes the live comment list of one feed.
         */
        void onToggleComments(String feedId);

        void openCommentsSheet(String feedId);
    }

    /**
     * Held by reference: the fragment appends pages to this list and passes it again.
     */
    private ArrayList<FeedsClass> arrayFeedsClasses;
    private final FragmentActivity activity;
    private final CommentActions commentActions;
    private final FeedViewModel feedViewModel = new FeedViewModel();
    private final String currentUser;

    /**
     * Comments per feed id, as last handed in by updateComments.
     */
    private final Map<String, ArrayList<FeedCommentClass>> commentsByFeed = new HashMap<>();
    /**
     * Feeds whose inline comment section is open.
     */
    private final Set<String> openComments = new HashSet<>();
    /**
     * Whether the viewer likes a feed; a feed is missing until its check has answered.
     */
    private final Map<String, Boolean> likedFeeds = new HashMap<>();
    private final Set<String> pendingLikeChecks = new HashSet<>();
    /**
     * Feeds whose like or unlike request has not answered yet.
     */
    private final Set<String> pendingLikeTaps = new HashSet<>();

    public FeedsAdapter(ArrayList<FeedsClass> arrayFeedsClasses, FragmentActivity activity, CommentActions commentActions) {
        this.arrayFeedsClasses = arrayFeedsClasses != null ? arrayFeedsClasses : new ArrayList<FeedsClass>();
        this.activity = activity;
        this.commentActions = commentActions;
        ParseUser parseUser = ParseUser.getCurrentUser();
        this.currentUser = parseUser != null ? parseUser.getObjectId() : null;
    }

    public static class FeedsHolder extends RecyclerView.ViewHolder {

        ImageView imageViewFeedsItemFeedsThumb;
        TextView textViewFeedsItemFeedsUser;
        TextView relativeTimeFeedsItemFeedsDate;
        ImageView imageViewFeedsItemReport;
        ImageView imageViewFeedsItemFeedsCover;
        ImageView imageViewFeedsItemFeedsLikes;
        TextView textViewFeedsItemFeedsLikes;
        ImageView imageViewFeedsItemFeedsComments;
        TextView textViewFeedsItemFeedsCommentsCount;
        View layoutFeedsItemComments;
        RecyclerView layoutFeedsItemCommentsList;
        EditText editTextFeedsItemCommentInput;
        ImageView imageViewFeedsItemCommentSend;
        FeedCommentAdapter commentAdapter;

        public FeedsHolder(View itemView) {
            super(itemView);
            imageViewFeedsItemFeedsThumb = itemView.findViewById(R.id.imageViewFeedsItemFeedsThumb);
            textViewFeedsItemFeedsUser = itemView.findViewById(R.id.textViewFeedsItemFeedsUser);
            relativeTimeFeedsItemFeedsDate = itemView.findViewById(R.id.relativeTimeFeedsItemFeedsDate);
            imageViewFeedsItemReport = itemView.findViewById(R.id.imageViewFeedsItemReport);
            imageViewFeedsItemFeedsCover = itemView.findViewById(R.id.imageViewFeedsItemFeedsCover);
            imageViewFeedsItemFeedsLikes = itemView.findViewById(R.id.imageViewFeedsItemFeedsLikes);
            textViewFeedsItemFeedsLikes = itemView.findViewById(R.id.textViewFeedsItemFeedsLikes);
            imageViewFeedsItemFeedsComments = itemView.findViewById(R.id.imageViewFeedsItemFeedsComments);
            textViewFeedsItemFeedsCommentsCount = itemView.findViewById(R.id.textViewFeedsItemFeedsCommentsCount);
            layoutFeedsItemComments = itemView.findViewById(R.id.layoutFeedsItemComments);
            layoutFeedsItemCommentsList = itemView.findViewById(R.id.layoutFeedsItemCommentsList);
            editTextFeedsItemCommentInput = itemView.findViewById(R.id.editTextFeedsItemCommentInput);
            imageViewFeedsItemCommentSend = itemView.findViewById(R.id.imageViewFeedsItemCommentSend);
        }
    }

    @Override
    public FeedsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feeds_item, parent, false);
        final FeedsHolder holder = new FeedsHolder(view);
        holder.commentAdapter = new FeedCommentAdapter(null, new FeedCommentAdapter.CommentRowActions() {
            @Override
            public void openAuthorProfile(View anchor, String authorUid) {
                openCommentAuthorProfile(anchor, authorUid, currentUser);
            }

            @Override
            public void showOptions(FeedCommentClass comment) {
                showCommentOptions(holder.itemView.getContext(), commentActions, comment, currentUser);
            }
        });
        holder.layoutFeedsItemCommentsList.setLayoutManager(new LinearLayoutManager(parent.getContext()));
        holder.layoutFeedsItemCommentsList.setAdapter(holder.commentAdapter);
        return holder;
    }

    @Override
    public void onBindViewHolder(final FeedsHolder holder, int position) {
        final FeedsClass feed = arrayFeedsClasses.get(position);
        final String feedId = feed.getObjectId();
        final String feedUser = feed.getFeed_user();
        final Context context = holder.itemView.getContext();

        // Author: the tag guards the async profile answer against a recycled row.
        holder.itemView.setTag(feedUser);
        holder.textViewFeedsItemFeedsUser.setText("");
        holder.imageViewFeedsItemFeedsThumb.setImageResource(R.drawable.profile_image);
        if (feedUser != null) {
            ParseUtilities.getProfile(feedUser, new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject profile, ParseException e) {
                    if (e == null && profile != null && feedUser.equals(holder.itemView.getTag())) {
                        ProfileBinder.bind(profile, holder.textViewFeedsItemFeedsUser, holder.imageViewFeedsItemFeedsThumb, false);
                    }
                }
            });
        }
        View.OnClickListener openAuthor = v -> openCommentAuthorProfile(v, feedUser, currentUser);
        holder.imageViewFeedsItemFeedsThumb.setOnClickListener(openAuthor);
        holder.textViewFeedsItemFeedsUser.setOnClickListener(openAuthor);

        // The Date tag is what refreshVisibleTimes reads.
        Date feedDate = feed.getFeed_date();
        holder.relativeTimeFeedsItemFeedsDate.setTag(feedDate);
        holder.relativeTimeFeedsItemFeedsDate.setText(DateUtils.getRelativeTime(context, feedDate));

        // Reporting a post reports its author; there is nothing to report on one's own post.
        boolean ownFeed = feedUser != null && feedUser.equals(currentUser);
        holder.imageViewFeedsItemReport.setVisibility(ownFeed || feedUser == null ? View.GONE : View.VISIBLE);
        holder.imageViewFeedsItemReport.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), ReportActivity.class);
            intent.putExtra("user_uid", feedUser);
            v.getContext().startActivity(intent);
        });

        String cover = feed.getFeed_cover();
        if (cover == null || cover.trim().isEmpty()) {
            Picasso.get().cancelRequest(holder.imageViewFeedsItemFeedsCover);
            holder.imageViewFeedsItemFeedsCover.setImageResource(R.drawable.ic_feed_placeholder);
        } else {
            Picasso.get().load(cover).placeholder(R.drawable.ic_feed_placeholder)
                    .error(R.drawable.ic_feed_placeholder).into(holder.imageViewFeedsItemFeedsCover);
        }

        bindLike(holder, feed);

        // Comments: hidden entirely while the server config turns them off.
        boolean commentsEnabled = FeedCommentConfig.commentsEnabled();
        ArrayList<FeedCommentClass> comments = feedId != null ? commentsByFeed.get(feedId) : null;
        String commentCount = comments != null ? String.valueOf(comments.size())
                : String.valueOf(parseCount(feed.getFeed_comment()));
        holder.textViewFeedsItemFeedsCommentsCount.setText(context.getString(R.string.comment_view_all, commentCount));
        holder.imageViewFeedsItemFeedsComments.setVisibility(commentsEnabled ? View.VISIBLE : View.GONE);
        holder.textViewFeedsItemFeedsCommentsCount.setVisibility(commentsEnabled ? View.VISIBLE : View.GONE);
        boolean open = commentsEnabled && feedId != null && openComments.contains(feedId);
        holder.layoutFeedsItemComments.setVisibility(open ? View.VISIBLE : View.GONE);
        holder.commentAdapter.setComments(open ? comments : null);
        if (open) {
            int rows = comments != null ? comments.size() : 0;
            ViewGroup.LayoutParams lp = holder.layoutFeedsItemCommentsList.getLayoutParams();
            int wanted = rows > INLINE_COMMENTS_MAX_ROWS
                    ? (int) (INLINE_COMMENTS_MAX_HEIGHT_DP * context.getResources().getDisplayMetrics().density)
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            if (lp.height != wanted) {
                lp.height = wanted;
                holder.layoutFeedsItemCommentsList.setLayoutParams(lp);
            }
            if (rows > 0) {
                holder.layoutFeedsItemCommentsList.scrollToPosition(rows - 1);
            }
        }

        holder.imageViewFeedsItemFeedsComments.setOnClickListener(v -> {
            if (feedId == null || commentActions == null) return;
            if (!openComments.remove(feedId)) {
                openComments.add(feedId);
            }
            commentActions.onToggleComments(feedId);
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) notifyItemChanged(pos);
        });
        holder.textViewFeedsItemFeedsCommentsCount.setOnClickListener(v -> {
            if (feedId != null && commentActions != null) commentActions.openCommentsSheet(feedId);
        });
        holder.imageViewFeedsItemCommentSend.setOnClickListener(v -> {
            String text = holder.editTextFeedsItemCommentInput.getText().toString();
            if (feedId == null || commentActions == null || text.trim().isEmpty()) return;
            // The host checks and trims the text; the field is cleared whatever the outcome.
            commentActions.onSendComment(feedId, text);
            holder.editTextFeedsItemCommentInput.setText("");
        });
    }

    /**
     * Shows the like state and count. The state comes from one liked check per feed, kept for the
     * adapter's life and changed by the viewer's own taps.
     */
    private void bindLike(final FeedsHolder holder, final FeedsClass feed) {
        final String feedId = feed.getObjectId();
        Boolean liked = feedId != null ? likedFeeds.get(feedId) : null;
        holder.imageViewFeedsItemFeedsLikes.setImageResource(Boolean.TRUE.equals(liked)
                ? R.drawable.tab_feed_like_on : R.drawable.tab_feed_like_off);
        holder.textViewFeedsItemFeedsLikes.setText(String.valueOf(parseCount(feed.getFeed_like())));

        if (liked == null && feedId != null && currentUser != null && pendingLikeChecks.add(feedId)) {
            feedViewModel.checkFeedLiked(feedId, currentUser, new ParseCollectionCallback<ParseObject>() {
                @Override
                public void onSuccess(ParseObject object) {
                    pendingLikeChecks.remove(feedId);
                    likedFeeds.put(feedId, object != null);
                    notifyFeedChanged(feedId);
                }

                @Override
                public void onFailure(ParseException e) {
                    pendingLikeChecks.remove(feedId);
                    // 101 is the "no like row" answer; other errors leave the state unknown.
                    if (e != null && e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                        likedFeeds.put(feedId, false);
                    } else {
                        AppLog.e(TAG, "checkFeedLiked FAILED feed=" + feedId, e);
                    }
                }
            });
        }

        holder.imageViewFeedsItemFeedsLikes.setOnClickListener(v -> {
            if (feedId == null || currentUser == null) return;
            if (!pendingLikeTaps.add(feedId)) return;
            final boolean wasLiked = Boolean.TRUE.equals(likedFeeds.get(feedId));
            ParseCollectionCallback<ParseObject> callback = new ParseCollectionCallback<ParseObject>() {
                @Override
                public void onSuccess() {
                    pendingLikeTaps.remove(feedId);
                    likedFeeds.put(feedId, !wasLiked);
                    // The count shown moves with the viewer's tap until the next reload.
                    int count = parseCount(feed.getFeed_like()) + (wasLiked ? -1 : 1);
                    feed.setFeed_like(String.valueOf(Math.max(count, 0)));
                    notifyFeedChanged(feedId);
                }

                @Override
                public void onFailure(ParseException e) {
                    pendingLikeTaps.remove(feedId);
                    AppLog.e(TAG, (wasLiked ? "unlikeFeed" : "likeFeed") + " FAILED feed=" + feedId, e);
                    if (activity != null && !activity.isFinishing()) {
                        Toast.makeText(activity, ErrorHelper.getErrorMessage(activity, e), Toast.LENGTH_SHORT).show();
                    }
                }
            };
            if (wasLiked) {
                feedViewModel.unlikeFeed(feedId, currentUser, callback);
            } else {
                feedViewModel.likeFeed(feedId, currentUser, callback);
            }
        });
    }

    private void notifyFeedChanged(String feedId) {
        for (int i = 0; i < arrayFeedsClasses.size(); i++) {
            if (feedId.equals(arrayFeedsClasses.get(i).getObjectId())) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Counts are stored as strings; a missing or unreadable one counts as 0.
     */
    private static int parseCount(String value) {
        if (value == null) return 0;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        return arrayFeedsClasses.size();
    }

    /**
     * Keeps the given list itself and rebinds every row.
     */
    public void updateDataSet(ArrayList<FeedsClass> newData) {
        this.arrayFeedsClasses = newData != null ? newData : new ArrayList<FeedsClass>();
        notifyDataSetChanged();
    }

    public List<FeedsClass> getArrayFeedsClasses() {
        return arrayFeedsClasses;
    }

    /**
     * Replaces the comments shown for one feed, oldest first, and rebinds that feed's row.
     */
    public void updateComments(String feedId, ArrayList<FeedCommentClass> comments) {
        if (feedId == null) return;
        ArrayList<FeedCommentClass> sorted = comments != null ? new ArrayList<>(comments) : new ArrayList<FeedCommentClass>();
        sortCommentsOldestFirst(sorted);
        commentsByFeed.put(feedId, sorted);
        notifyFeedChanged(feedId);
    }

    /**
     * The feed whose shown comments hold this comment id, or null when none does.
     */
    public String findFeedIdForComment(String commentObjectId) {
        if (commentObjectId == null) return null;
        for (Map.Entry<String, ArrayList<FeedCommentClass>> entry : commentsByFeed.entrySet()) {
            for (FeedCommentClass comment : entry.getValue()) {
                if (comment != null && commentObjectId.equals(comment.getObjectId())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    @Override
    public void refreshVisibleTimes(RecyclerView list) {
        if (list == null) return;
        for (int i = 0, n = list.getChildCount(); i < n; i++) {
            View child = list.getChildAt(i);
            if (child == null) continue;
            RecyclerView.ViewHolder holder = list.getChildViewHolder(child);
            if (holder instanceof FeedsHolder) {
                FeedsHolder feedsHolder = (FeedsHolder) holder;
                Object tag = feedsHolder.relativeTimeFeedsItemFeedsDate.getTag();
                if (tag instanceof Date) {
                    feedsHolder.relativeTimeFeedsItemFeedsDate.setText(
                            DateUtils.getRelativeTime(feedsHolder.itemView.getContext(), (Date) tag));
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Shared comment helpers (also used by FeedCommentsSheetFragment)
    // ------------------------------------------------------------------

    /**
     * Opens the profile of a comment's or post's author. The viewer's own id opens the own
     * profile, which ProfileActivity tells apart itself.
     */
    public static void openCommentAuthorProfile(View anchor, String viewedUserId, String viewerUid) {
        if (anchor == null || viewedUserId == null || viewedUserId.isEmpty()) return;
        AppLog.d(TAG, "openCommentAuthorProfile user=" + viewedUserId + " own=" + viewedUserId.equals(viewerUid));
        Intent intent = new Intent(anchor.getContext(), ProfileActivity.class);
        intent.putExtra("user_uid", viewedUserId);
        anchor.getContext().startActivity(intent);
    }

    /**
     * Long-press menu of a comment: the viewer's own comment can be deleted, anyone else's
     * reported.
     */
    public static void showCommentOptions(Context context, final CommentActions actions,
                                          final FeedCommentClass comment, String viewerUid) {
        if (context == null || actions == null || comment == null) return;
        final boolean own = viewerUid != null && viewerUid.equals(comment.getComment_user());
        String[] items = {context.getString(own ? R.string.comment_delete : R.string.comment_report)};
        new AlertDialog.Builder(context, R.style.DialogTheme)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (own) {
                            actions.onDeleteComment(comment);
                        } else {
                            actions.onReportComment(comment);
                        }
                    }
                })
                .show();
    }

    /**
     * Sorts in place by comment_date, oldest first; ties keep the objectId order of the queries.
     * A comment without a date yet (just posted) goes last.
     */
    public static void sortCommentsOldestFirst(ArrayList<FeedCommentClass> comments) {
        if (comments == null) return;
        Collections.sort(comments, new Comparator<FeedCommentClass>() {
            @Override
            public int compare(FeedCommentClass a, FeedCommentClass b) {
                Date da = a != null ? a.getComment_date() : null;
                Date db = b != null ? b.getComment_date() : null;
                if (da == null || db == null) {
                    if (da != db) return da == null ? 1 : -1;
                } else if (!da.equals(db)) {
                    return da.compareTo(db);
                }
                String ia = a != null ? a.getObjectId() : null;
                String ib = b != null ? b.getObjectId() : null;
                if (ia == null || ib == null) return ia == ib ? 0 : (ia == null ? 1 : -1);
                return ia.compareTo(ib);
            }
        });
    }
}
