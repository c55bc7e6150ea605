/*
 * Connects feed screens to the data repositories. Most methods hand their arguments straight to
 * FeedRepository. The list and badge methods first load the user's matches through
 * SocialRepository, collect each match's matched-user id, and then query feeds or counts for those
 * ids. Results go to the FeedView set with setView, or to a CountView or callback the caller
 * passes in. Comment posting, reporting and deleting wrap the caller's callback so an analytics
 * event is sent first. The badge counts chain asynchronous queries one after another, keep a
 * running total in a one-element array, and tag each log line with a random request id.
 */
package com.talrivex.xcodedevelopers.Feeds;

import androidx.lifecycle.LiveData;

import com.talrivex.xcodedevelopers.Extra.AnalyticsRepository;
import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.SocialRepository;
import com.talrivex.xcodedevelopers.Matches.MatchesClass;
import com.talrivex.xcodedevelopers.Parse.LiveQueryLiveData;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.MapHelper;

public class FeedViewModel {

    /**
     * Both repositories are fetched once per view model through their getInstance accessors, so
     * every method here works against the same two repository objects.
     */
    private final FeedRepository feedRepo = FeedRepository.getInstance();
    private final SocialRepository socialRepo = SocialRepository.getInstance();
    /**
     * Caches one comment LiveData per feed object id, so repeated observers of the same feed share
     * a single live query; access is guarded by locking this map.
     */
    private final Map<String, LiveQueryLiveData<ParseObject>> commentFeeds = new HashMap<>();
    /**
     * Receives list results and errors; it may be null until setView is called, and every use
     * below checks for null first, so results that arrive without a view are dropped.
     */
    private FeedView view;

    public void setView(FeedView v) { view = v; }

    public void likeFeed(String feedObjId, final String userId, ParseCollectionCallback<ParseObject> cb) {
        feedRepo.likeFeed(feedObjId, userId, cb);
    }

    /**
     * Overload for callers that don't need a result: a failure is sent to the view's onError, and
     * success does nothing.
     */
    public void likeFeed(String feedObjId, String userId) {
        feedRepo.likeFeed(feedObjId, userId, new ParseCollectionCallback<ParseObject>() {
            @Override public void onFailure(ParseException e) {
                if (view != null) view.onError(e);
            }
            @Override public void onSuccess() {}
        });
    }

    public void unlikeFeed(String feedObjId, final String userId, ParseCollectionCallback<ParseObject> cb) {
        feedRepo.unlikeFeed(feedObjId, userId, cb);
    }

    public void checkFeedLiked(String feedObjId, String userId, ParseCollectionCallback<ParseObject> cb) {
        feedRepo.checkFeedLiked(feedObjId, userId, cb);
    }

    public void loadFeedsForUsers(List<String> users, int skip, int limit, FindCallback<ParseObject> cb) {
        feedRepo.findFeedsForUsers(users, skip, limit, cb);
    }

    public void loadFilteredFeeds(String myUid) {
        // The first page of the offset-based load, with skip 0 and limit 100.
        loadFilteredFeeds(myUid, 0, 100);
    }

    /**
     * Two asynchronous steps: load the user's matches, turn them into matched-user ids, then fetch
     * one offset page of those users' feeds and send it to the view; an error at either step goes
     * to view.onError instead.
     */
    public void loadFilteredFeeds(String myUid, final int skip, final int limit) {
        socialRepo.loadMatchesForUser(myUid, new FindCallback<ParseObject>() {
            @Override public void done(List<ParseObject> matches, ParseException e) {
                if (e != null) {
                    if (view != null) view.onError(e);
                    return;
                }
                ArrayList<String> users = new ArrayList<>();
                for (ParseObject match : matches) {
                    // Matches that fail to convert, or that have no matched-user id, are skipped
                    // rather than reported as errors.
                    MatchesClass m = ParseUtilities.toObjectSafely(match, MatchesClass.class);
                    if (m != null && m.getUser_matches() != null)
                        users.add(m.getUser_matches());
                }
                // When no match yields an id, the list gets this one fixed id, so
                // findFeedsForUsers is never called with an empty list.
                if (users.isEmpty()) users.add("demoUserWhenZero");
                feedRepo.findFeedsForUsers(users, skip, limit, new FindCallback<ParseObject>() {
                    @Override public void done(List<ParseObject> result, ParseException ex) {
                        if (ex != null) {
                            if (view != null) view.onError(ex);
                        } else {
                            ArrayList<FeedsClass> feeds = new ArrayList<>();
                            for (ParseObject o : result) {
                                // Feed objects that fail to convert are left out, so the list sent
                                // to the view can be shorter than the query result.
                                FeedsClass f = ParseUtilities.toObjectSafely(o, FeedsClass.class);
                                if (f != null) {
                                    // The server creation time is copied onto the feed in epoch
                                    // milliseconds only when present; otherwise createdAtMs is not
                                    // set here.
                                    if (o.getCreatedAt() != null) {
                                        f.setCreatedAtMs(o.getCreatedAt().getTime());
                                    }
                                    feeds.add(f);
                                }
                            }
                            HashMap<String, Object> fp = MapHelper.mapOf("source", "tab");
                            fp.put("count", feeds.size());
                            // A full page means more may follow: with limit 100 and 100 converted
                            // feeds, has_more is true, and with 99 it is false. Dropped
                            // unconvertible rows lower the count.
                            fp.put("has_more", feeds.size() >= limit);
                            AnalyticsRepository.getInstance().trackEvent("feed_list_fetched", fp);
                            if (view != null) view.onFeedsLoaded(feeds);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads a page of matched users' feeds, using the given date and object id as the cursor.
     */
    public void loadFilteredFeedsAfter(String myUid, final Date beforeDate, final String beforeObjectId, final int limit) {
        // Works like the offset load, but pages by the given date and object id instead of skip,
        // and sends no analytics event.
        socialRepo.loadMatchesForUser(myUid, new FindCallback<ParseObject>() {
            @Override public void done(List<ParseObject> matches, ParseException e) {
                if (e != null) {
                    if (view != null) view.onError(e);
                    return;
                }
                ArrayList<String> users = new ArrayList<>();
                for (ParseObject match : matches) {
                    MatchesClass m = ParseUtilities.toObjectSafely(match, MatchesClass.class);
                    if (m != null && m.getUser_matches() != null) {
                        users.add(m.getUser_matches());
                    }
                }
                // Same fixed id as the offset load, so an empty match list still produces a query.
                if (users.isEmpty()) users.add("demoUserWhenZero");
                // This overload takes the cursor pair instead of skip; how the date and id bound
                // the page is up to FeedRepository.
                feedRepo.findFeedsForUsers(users, beforeDate, beforeObjectId, limit, new FindCallback<ParseObject>() {
                    @Override public void done(List<ParseObject> result, ParseException ex) {
                        if (ex != null) {
                            if (view != null) view.onError(ex);
                        } else {
                            ArrayList<FeedsClass> feeds = new ArrayList<>();
                            for (ParseObject o : result) {
                                FeedsClass f = ParseUtilities.toObjectSafely(o, FeedsClass.class);
                                if (f != null) {
                                    if (o.getCreatedAt() != null) f.setCreatedAtMs(o.getCreatedAt().getTime());
                                    feeds.add(f);
                                }
                            }
                            if (view != null) view.onFeedsLoaded(feeds);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the cached live query for this feed when one exists, and otherwise creates it
     * through the repository and stores it. Holding the lock across the lookup and the insert
     * means two callers can't create two queries for the same id.
     */
    public LiveData observeFeedComments(String feedObjId) {
        synchronized (commentFeeds) {
            LiveQueryLiveData<ParseObject> cf = commentFeeds.get(feedObjId);
            if (cf == null) {
                cf = feedRepo.observeComments(feedObjId);
                commentFeeds.put(feedObjId, cf);
            }
            return cf;
        }
    }

    /**
     * Wraps the caller's callback so each post outcome is tracked first; cb may be null, and then
     * only the analytics call runs.
     */
    public void postComment(final String feedObjId, String content, String replyToCommentObjId, ParseCollectionCallback<ParseObject> cb) {
        feedRepo.postComment(feedObjId, content, replyToCommentObjId, new ParseCollectionCallback<ParseObject>() {
            @Override public void onSuccess() {
                // Success is tracked with result "ok" before the caller's onSuccess runs.
                trackCommentPost(feedObjId, "ok");
                if (cb != null) cb.onSuccess();
            }
            @Override public void onFailure(ParseException e) {
                // Only a profanity rejection is tracked; other failures are passed on silently.
                if (e != null && e.getMessage() != null
                        && e.getMessage().contains("COMMENT_PROFANITY_BLOCKED")) {
                    trackCommentPost(feedObjId, "blocked_profanity");
                }
                // Every failure still reaches the caller, whether or not it was tracked above.
                if (cb != null) cb.onFailure(e);
            }
        });
    }

    /**
     * Sends one comment_post event carrying the outcome label and the feed id; has_content is
     * always sent as true.
     */
    private void trackCommentPost(String feedId, String result) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("result", result);
        params.put("feed_id", feedId);
        params.put("has_content", true);
        AnalyticsRepository.getInstance().trackEvent("comment_post", params);
    }

    /**
     * Loads every feed with no match filter and no paging. Unlike the filtered loads, it doesn't
     * copy creation times and sends no analytics event.
     */
    public void loadFeeds() {
        feedRepo.findAllFeeds(new FindCallback<ParseObject>() {
            @Override public void done(List<ParseObject> objects, ParseException e) {
                // With no view nothing is reported; with a view, an error goes to onError and a
                // success goes to onFeedsLoaded.
                if (e != null || view == null) {
                    if (view != null) view.onError(e);
                } else {
                    view.onFeedsLoaded(parseFeedList(objects));
                }
            }
        });
    }

    public void getAllFeeds(ParseCollectionCallback<ParseObject> cb) {
        feedRepo.getAllFeeds(cb);
    }

    public void refreshComments(String feedObjId, FindCallback<ParseObject> cb) {
        feedRepo.loadComments(feedObjId, cb);
    }

    /**
     * Passes isAdmin false, so the delete is tracked under comment_delete with is_admin false.
     */
    public void deleteComment(final String commentObjId, final ParseCollectionCallback<ParseObject> cb) {
        feedRepo.deleteComment(commentObjId, wrapDeleteForAnalytics(commentObjId, false, cb));
    }

    /**
     * Wraps a delete callback so an analytics event fires for the result (success or failure)
     * before the caller's own callback runs.
     */
    private ParseCollectionCallback<ParseObject> wrapDeleteForAnalytics(final String commentObjId,
                                                                        final boolean isAdmin,
                                                                        final ParseCollectionCallback<ParseObject> cb) {
        // Both branches send the same parameters except result ("ok" or "failed") and then forward
        // to cb when it is non-null. action is always "self_delete"; only the event name changes
        // with isAdmin.
        return new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onSuccess() {
                HashMap<String, Object> params = new HashMap<>();
                params.put("action", "self_delete");
                params.put("result", "ok");
                params.put("comment_id", commentObjId);
                params.put("is_admin", isAdmin);
                // isAdmin true selects admin_moderation_action, false selects comment_delete.
                AnalyticsRepository.getInstance().trackEvent(isAdmin ? "admin_moderation_action" : "comment_delete", params);
                if (cb != null) cb.onSuccess();
            }

            @Override
            public void onFailure(ParseException e) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("action", "self_delete");
                params.put("result", "failed");
                params.put("comment_id", commentObjId);
                params.put("is_admin", isAdmin);
                AnalyticsRepository.getInstance().trackEvent(isAdmin ? "admin_moderation_action" : "comment_delete", params);
                if (cb != null) cb.onFailure(e);
            }
        };
    }

    /**
     * Forwards the report and wraps the callback: success is tracked as "ok", and a failure whose
     * message contains COMMENT_REPORT_DUPLICATE is tracked as "duplicate".
     */
    public void reportComment(final String commentObjId, final String feedObjId, final String reporterId, final String reason, final ParseCollectionCallback<ParseObject> cb) {
        feedRepo.reportComment(commentObjId, feedObjId, reporterId, reason, new ParseCollectionCallback<ParseObject>() {
            @Override public void onSuccess() {
                HashMap<String, Object> params = MapHelper.mapOf("result", "ok");
                params.put("feed_id", feedObjId);
                params.put("comment_id", commentObjId);
                AnalyticsRepository.getInstance().trackEvent("comment_report", params);
                if (cb != null) cb.onSuccess();
            }
            @Override public void onFailure(ParseException e) {
                // Only a duplicate-report rejection is tracked; other failures are passed on silently.
                if (e != null && e.getMessage() != null
                        && e.getMessage().contains("COMMENT_REPORT_DUPLICATE")) {
                    HashMap<String, Object> params = MapHelper.mapOf("result", "duplicate");
                    params.put("feed_id", feedObjId);
                    params.put("comment_id", commentObjId);
                    AnalyticsRepository.getInstance().trackEvent("comment_report", params);
                }
                // Every failure reaches the caller, whether or not it was tracked.
                if (cb != null) cb.onFailure(e);
            }
        });
    }

    public void deleteFeed(String feedObjId, ParseCollectionCallback<ParseObject> cb) {
        feedRepo.deleteFeed(feedObjId, cb);
    }

    public void setFeed(String feedObjId, Map<String, Object> updates, ParseCollectionCallback<ParseObject> cb) {
        feedRepo.setFeed(feedObjId, updates, cb);
    }

    /**
     * Converts a raw result list into feeds; a null input gives an empty list, and objects that
     * fail to convert are dropped.
     */
    private List<FeedsClass> parseFeedList(List<ParseObject> parseFeedList) {
        ArrayList<FeedsClass> feedList = new ArrayList<>();
        if (parseFeedList != null) {
            for (ParseObject feed : parseFeedList) {
                FeedsClass feeds = ParseUtilities.toObjectSafely(feed, FeedsClass.class);
                if (feeds != null) feedList.add(feeds);
            }
        }
        return feedList;
    }

    /**
     * Receiver for the list methods: onFeedsLoaded gets the converted feeds, and onError gets the
     * exception from whichever query failed.
     */
    public interface FeedView {
        void onFeedsLoaded(List<FeedsClass> feeds);
        void onError(Throwable error);
    }

    /**
     * Counts new feeds from matched users since {@code since}. Reports through {@link CountView}.
     */
    public void countUnseenFeeds(String myUid, final Date since, final CountView cb) {
        // An 8-character random token that appears in every log line of this request, so its
        // asynchronous legs can be matched up in the log.
        final String reqId = MapHelper.randomToken(0, 8); // request id for Feed_Trace log correlation
        socialRepo.loadMatchesForUser(myUid, new FindCallback<ParseObject>() {
            @Override public void done(List<ParseObject> matches, ParseException e) {
                if (e != null) {
                    AppLog.e("Feed_Trace", "[REQ:" + reqId + "] badge matches leg FAILED", e);
                    if (cb != null) cb.onError(e);
                    return;
                }
                ArrayList<String> users = new ArrayList<>();
                // A null match list counts as zero activity and skips the feed count query.
                if (matches == null) {
                    AppLog.d("Feed_Trace", "[REQ:" + reqId + "] badge no-matches");
                    if (cb != null) cb.onCountLoaded(0);
                    return;
                }
                for (ParseObject match : matches) {
                    // Null entries in the match list are skipped, as are matches that can't be
                    // converted or have no matched-user id.
                    if (match == null) continue;
                    MatchesClass m = ParseUtilities.toObjectSafely(match, MatchesClass.class);
                    if (m != null && m.getUser_matches() != null) {
                        users.add(m.getUser_matches());
                    }
                }
                // Unlike the list loads, no fixed id is added here: with no usable matches the
                // count is reported as 0 without a query.
                if (!users.isEmpty()) {
                    feedRepo.countFeedsForUsersAfter(users, since, new CountCallback() {
                        @Override public void done(int count, ParseException ce) {
                            if (ce != null) {
                                if (cb != null) cb.onError(ce);
                            } else if (cb != null) {
                                cb.onCountLoaded(count);
                            }
                        }
                    });
                    // Returns so that the zero report below runs only when there were no matched
                    // users.
                    return;
                }
                if (cb != null) cb.onCountLoaded(0);
            }
        });
    }

    /**
     * Counts new comments and likes on the user's own feeds since {@code since}.
     * Reports through {@link CountView}.
     */
    public void countOwnFeedActivity(String myUid, final Date since, final CountView cb) {
        // Badge count for activity on the user's own posts; unlike countUnseenFeeds, every path
        // ends in onCountLoaded and none calls onError.
        final String reqId = MapHelper.randomToken(0, 8); // request id for Feed_Trace log correlation
        AppLog.d("Feed_Trace", "[REQ:" + reqId + "] ownBadge START user=" + myUid + " since=" + since);
        // First leg: finds the ids of the user's own feeds, which the comment and like counts then
        // use as their target set.
        feedRepo.findMyFeedIds(myUid, new FindCallback<ParseObject>() {
            @Override public void done(List<ParseObject> posts, ParseException ex) {
                // An error, a null list or an empty list all give a count of 0, and the error code
                // is only logged.
                if (ex != null || posts == null || posts.isEmpty()) {
                    MapHelper.logLine(new StringBuilder("[REQ:").append(reqId).append("] ownBadge my-feeds leg empty err="), (ex == null ? "none" : String.valueOf(ex.getCode())), "Feed_Trace");
                    if (cb != null) cb.onCountLoaded(0);
                    return;
                }
                ArrayList<ParseObject> pointers = new ArrayList<>();
                for (ParseObject post : posts) {
                    if (post != null && post.getObjectId() != null) {
                        // Each post becomes an id-only pointer in the "feeds" class, which is
                        // enough for the count queries to match on; posts without an id are
                        // skipped.
                        pointers.add(ParseObject.createWithoutData("feeds", post.getObjectId()));
                    }
                }
                // A one-element array lets the nested callbacks add to the total, since local
                // variables they capture must be effectively final.
                final int[] total = {0};
                feedRepo.countCommentsOnFeedsAfter(pointers, since, new CountCallback() {
                    @Override public void done(int comments, ParseException ce) {
                        // A failed comment leg adds nothing, but the chain still goes on to count
                        // likes.
                        if (ce == null) total[0] += comments;
                        MapHelper.logLine(new StringBuilder("[REQ:").append(reqId).append("] ownBadge leg=comments count=").append(comments).append(" err="), (ce == null ? "none" : String.valueOf(ce.getCode())), "Feed_Trace");

                        // The like count starts only inside the comment callback, so the two legs
                        // run one after another and never update total at the same time.
                        feedRepo.countLikesOnFeedsAfter(pointers, since, new CountCallback() {
                            @Override public void done(int likes, ParseException le) {
                                if (le == null) total[0] += likes;
                                AppLog.d("Feed_Trace", "[REQ:" + reqId + "] ownBadge leg=likes count=" + likes + " err=" + (le == null ? "none" : String.valueOf(le.getCode())) + " total=" + total[0]);
                                // The result is the sum of the legs that succeeded: 4 comments and
                                // 2 likes report 6, and a failed like leg with 4 comments reports
                                // 4.
                                if (cb != null) cb.onCountLoaded(total[0]);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Counts activity since {@code since}: new feeds from matched users plus new comments and
     * likes on the user's own feeds. Reports through {@link CountView}.
     */
    public void countUnseenActivity(String myUid, final Date since, final CountView cb) {
        // Runs up to four asynchronous steps in order: matches, then the count of new feeds from
        // matched users, then the user's own feed ids, then comments and likes on those feeds.
        // Only a failure in the match step goes to onError; later failures just add 0.
        final String reqId = MapHelper.randomToken(0, 8); // request id for Feed_Trace log correlation
        AppLog.d("Feed_Trace", "[REQ:" + reqId + "] badge START user=" + myUid + " since=" + since);
        socialRepo.loadMatchesForUser(myUid, new FindCallback<ParseObject>() {
            @Override public void done(List<ParseObject> matches, ParseException e) {
                if (e != null) {
                    AppLog.e("Feed_Trace", "[REQ:" + reqId + "] badge matches leg FAILED", e);
                    if (cb != null) cb.onError(e);
                    return;
                }
                // Matched-user ids are collected as in countUnseenFeeds, skipping null,
                // unconvertible and id-less matches.
                ArrayList<String> users = new ArrayList<>();
                if (matches != null) {
                    for (ParseObject match : matches) {
                        if (match == null) continue;
                        MatchesClass m = ParseUtilities.toObjectSafely(match, MatchesClass.class);
                        if (m != null && m.getUser_matches() != null) {
                            users.add(m.getUser_matches());
                        }
                    }
                }
                // Zero matched users is valid - only the comment and like legs count then.
                final int[] total = {0};
                // The shared second half, used whether or not the matched-users leg ran; total
                // already holds that leg's count by the time this runs.
                final FindCallback<ParseObject> afterFeeds = new FindCallback<ParseObject>() {
                    @Override public void done(List<ParseObject> posts, ParseException ex) {
                        // With no own posts, or a failed lookup, the report is whatever the
                        // matched-users leg added, for example 3 new feeds and no posts gives 3.
                        if (ex != null || posts == null || posts.isEmpty()) {
                            MapHelper.logLine(new StringBuilder("[REQ:").append(reqId).append("] badge my-feeds leg empty err="), (ex == null ? "none" : String.valueOf(ex.getCode())), "Feed_Trace");
                            // Without own posts only the matched-users leg is reported.
                            if (cb != null) cb.onCountLoaded(total[0]);
                            return;
                        }
                        ArrayList<ParseObject> pointers = new ArrayList<>();
                        for (ParseObject post : posts) {
                            // Builds id-only pointers to the user's own posts for the two count
                            // queries.
                            pointers.add(com.parse.ParseObject.createWithoutData("feeds", post.getObjectId()));
                        }

                        // Stage 2: comments on them, then likes.
                        feedRepo.countCommentsOnFeedsAfter(pointers, since, new CountCallback() {
                            @Override public void done(int comments, ParseException ce) {
                                if (ce == null) total[0] += comments;
                                // Recovers the matched-users share of the total, for logging only.
                                // With 3 feeds and 5 comments, total is 8 and feedsLeg is 8 - 5 =
                                // 3; if the comment leg failed, total is left untouched and is
                                // itself the feeds share.
                                final int feedsLeg = ce == null ? total[0] - comments : total[0];
                                MapHelper.logLine(new StringBuilder("[REQ:").append(reqId).append("] feedsBadge leg=comments count=").append(comments).append(" err="), (ce == null ? "none" : String.valueOf(ce.getCode())), "Feed_Trace");

                                feedRepo.countLikesOnFeedsAfter(pointers, since, new CountCallback() {
                                    @Override public void done(int likes, ParseException le) {
                                        boolean ok = le == null;
                                        if (ok) total[0] += likes;
                                        AppLog.d("Feed_Trace", "[REQ:" + reqId + "] feedsBadge leg=likes count=" + likes + " err=" + (ok ? "none" : String.valueOf(le.getCode())) + " feedsLeg=" + feedsLeg + " total=" + total[0]);
                                        // The final report adds the successful legs: 3 feeds, 5
                                        // comments and 2 likes give 10.
                                        if (cb != null) cb.onCountLoaded(total[0]);
                                    }
                                });
                            }
                        });
                    }
                };

                // Stage 1: new posts from matched users. A user with no matches skips this leg.
                boolean hasMatchedUsers = !users.isEmpty();
                // With no matched users, the feed count query is skipped and the chain goes
                // straight to the user's own posts, starting from a total of 0.
                if (!hasMatchedUsers) {
                    feedRepo.findMyFeedIds(myUid, afterFeeds);
                    return;
                }
                feedRepo.countFeedsForUsersAfter(users, since, new CountCallback() {
                    @Override public void done(int count, ParseException ce) {
                        AppLog.d("Feed_Trace", "[REQ:" + reqId + "] feedsBadge leg=feeds count=" + count + " err=" + (ce == null ? "none" : String.valueOf(ce.getCode())) + " matchedUsers=" + users.size());
                        // A failed feed count adds 0; the own-posts legs still run, because
                        // findMyFeedIds is called whatever the result.
                        if (ce == null) total[0] += count;
                        feedRepo.findMyFeedIds(myUid, afterFeeds);
                    }
                });
            }
        });
    }

    /**
     * Receiver for the badge counts: onCountLoaded gets the summed count, and onError is used only
     * by the methods that call it, when the match lookup or the feed count fails.
     */
    public interface CountView {
        void onCountLoaded(int count);
        void onError(Throwable error);
    }
}
