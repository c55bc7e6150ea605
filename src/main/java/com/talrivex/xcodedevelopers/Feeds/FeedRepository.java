/*
 * Wraps Parse reads, writes, counts and live queries for feeds and their likes, comments and
 * comment reports behind one shared instance. Single-row reads go through ParseCollection and
 * writes through ParseApiClient. List and count methods build ParseQuery objects directly and run
 * them in the background, handing results to the caller's callback. Like, comment and report rows
 * get ids from ParseUtilities.buildNestedObjectId, built from a parent and a user key. If that
 * hashing fails, the callback receives an OTHER_CAUSE ParseException and nothing is written. Feed
 * listings for a set of users come in two forms: offset paging by skip, and keyset paging anchored
 * on the last loaded row.
 */
package com.talrivex.xcodedevelopers.Feeds;

import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Parse.LiveQueryLiveData;
import com.talrivex.xcodedevelopers.Parse.ParseApiClient;
import com.talrivex.xcodedevelopers.Parse.ParseCollection;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import unnamed.MapHelper;

/**
 * Parse access for the Feed feature.
 */
public class FeedRepository {

  /**
   * Shared instance, created on the first getInstance call unless setInstance has already put one
   * in place.
   */
  private static FeedRepository sInstance;

  public static synchronized FeedRepository getInstance() {
    if (sInstance == null) {
      sInstance = new FeedRepository();
    }
    return sInstance;
  }

  /**
   * Replaces the shared instance.
   */
  public static void setInstance(FeedRepository instance) {
    // Every later getInstance call returns the replacement, while callers already holding the old
    // instance keep using it.
    sInstance = instance;
  }

  // ---- reads ----------------------------------------------------------------

  public void getFeed(String feedId, ParseCollectionCallback<ParseObject> callback) {
    ParseCollection.getInstance().get("feeds", feedId, callback);
  }

  public void getAllFeeds(ParseCollectionCallback<ParseObject> callback) {
    ParseCollection.getInstance().all("feeds", null, callback);
  }

  /**
   * Loads comments in ASCENDING order (oldest first).
   */
  public void loadComments(String feedId, FindCallback<ParseObject> callback) {
    // The parentObject pointer is built from the id alone, without fetching the feed. At most 100
    // rows come back, so a feed with 130 comments yields only the oldest 100.
    ParseQuery<ParseObject> query = ParseQuery.getQuery("feed_comments");
    query.whereEqualTo("parentObject", ParseObject.createWithoutData("feeds", feedId));
    query.orderByAscending("comment_date");
    query.addAscendingOrder("objectId"); // stable tie-breaker
    query.setLimit(100);
    query.findInBackground(callback);
  }

  public void checkFeedLiked(String feedId, String userUid,
                             ParseCollectionCallback<ParseObject> callback) {
    // Passes the feed id and the user uid to ParseCollection's nested lookup under feed_likes;
    // likeFeed builds its like row id from the same feed id and user uid.
    ParseCollection.getInstance().get("feeds", feedId, "feed_likes", userUid, callback);
  }

  // ---- writes ---------------------------------------------------------------

  public void setFeed(String feedId, Map<String, Object> map,
                      ParseCollectionCallback<ParseObject> callback) {
    // setFeed and updateFeed make the same upsert call on feeds with the given id and map, so they
    // behave alike.
    ParseApiClient.getInstance().upsert("feeds", feedId, map, callback);
  }

  public void updateFeed(String feedId, Map<String, Object> map,
                         ParseCollectionCallback<ParseObject> callback) {
    ParseApiClient.getInstance().upsert("feeds", feedId, map, callback);
  }

  public void likeFeed(String feedId, String userUid,
                       ParseCollectionCallback<ParseObject> callback) {
    // Null means hashing failed and the helper has already reported that to the callback, so
    // returning here avoids touching the callback twice.
    String nestedId = buildNestedObjectId(feedId, userUid, callback);
    if (nestedId == null) {
      return;
    }
    Map<String, Object> map = new HashMap<>();
    // The like row holds only the time and the user; its derived id is what ties it to this feed
    // and user.
    map.put("feed_like_date", new Date());
    map.put("feed_like_user", userUid);
    ParseApiClient.getInstance().upsertNested(
        "feed_likes", nestedId, "feeds", feedId, map, callback);
  }

  public void unlikeFeed(String feedId, String userUid,
                         ParseCollectionCallback<ParseObject> callback) {
    String nestedId = buildNestedObjectId(feedId, userUid, callback);
    if (nestedId == null) {
      return;
    }
    // Deletes the row whose id is built from the same inputs likeFeed uses, with the feed named as
    // parent.
    ParseApiClient.getInstance().deleteObject(
        "feed_likes", nestedId, "feeds", feedId, callback);
  }

  public void postComment(String feedId, String userUid, String text,
                          ParseCollectionCallback<ParseObject> callback) {
    // The request tag links this START log line to the END line written later by the wrapper.
    String reqId = MapHelper.randomString(0, 8);
    AppLog.d("Feed_Trace", "[REQ:" + reqId + "] postComment START feed=" + feedId);
    Map<String, Object> map = new HashMap<>();
    map.put("comment_user", userUid);
    map.put("comment_text", text);
    map.put("comment_date", new Date());
    // The wrapper logs the outcome and then forwards to the caller. With a null callback no
    // wrapper is made, and null is passed on at the upsert.
    ParseCollectionCallback<ParseObject> traced = callback == null ? null
        : new ParseCollectionCallback<ParseObject>() {
          @Override
          public void onSuccess() {
            AppLog.d("Feed_Trace", "[REQ:" + reqId + "] postComment END success=true");
            callback.onSuccess();
          }

          @Override
          public void onFailure(com.parse.ParseException e) {
            AppLog.e("Feed_Trace", "[REQ:" + reqId + "] postComment END success=false error="
                + e.getMessage(), e);
            callback.onFailure(e);
          }
        };
    // Nested id from the user uid plus the current time in ms.
    String nestedId;
    try {
      // The timestamp makes each comment key by the same user differ, e.g. u1_1000 and then
      // u1_1001, so repeat comments do not share one id.
      nestedId = ParseUtilities.buildNestedObjectId("feeds", feedId, "feed_comments",
          userUid + "_" + System.currentTimeMillis()).toString();
    } catch (NoSuchAlgorithmException e) {
      // This failure goes straight to the caller's callback, bypassing the trace wrapper, and no
      // comment is written.
      if (callback != null) {
        callback.onFailure(new com.parse.ParseException(
            com.parse.ParseException.OTHER_CAUSE, e.getMessage()));
      }
      return;
    }
    ParseApiClient.getInstance().upsertNested(
        "feed_comments", nestedId, "feeds", feedId, map, traced != null ? traced : callback);
  }

  public void deleteComment(String commentId, ParseCollectionCallback<ParseObject> callback) {
    AppLog.d("Feed_Trace", "deleteComment START comment=" + commentId);
    // Deletes by comment id alone; the two nulls give no parent class or parent id, unlike
    // unlikeFeed.
    ParseApiClient.getInstance().deleteObject("feed_comments", commentId, null, null, callback);
  }

  public void reportComment(String commentId, String feedId, String reporterUid, String reason,
                            ParseCollectionCallback<ParseObject> callback) {
    Map<String, Object> map = new HashMap<>();
    map.put("report_userby", reporterUid);
    map.put("comment_id", commentId);
    // feed_id is optional: when null the key is left out of the map instead of being stored as
    // null.
    if (feedId != null) {
      map.put("feed_id", feedId);
    }
    map.put("reason", reason);
    // One report row per (comment, reporter), so re-reporting overwrites the same row.
    String reportId;
    try {
      reportId = com.talrivex.xcodedevelopers.Parse.ParseUtilities.buildNestedObjectId(
          "feed_comments", commentId, "feed_comment_reports", reporterUid).toString();
    } catch (NoSuchAlgorithmException e) {
      if (callback != null) {
        callback.onFailure(new com.parse.ParseException(
            com.parse.ParseException.OTHER_CAUSE, e.getMessage()));
      }
      return;
    }
    // This is a plain upsert on feed_comment_reports keyed by the derived id, not upsertNested as
    // likes and comments use.
    ParseApiClient.getInstance().upsert("feed_comment_reports", reportId, map, callback);
  }

  public void createFeed(String userUid, String cover, String feedUid,
                         ParseCollectionCallback<ParseObject> callback) {
    String reqId = MapHelper.randomString(0, 8);
    AppLog.d("Discovery_Trace", "[REQ:" + reqId + "] createFeed START className=feeds"
        + " userUid=" + userUid + " feedUid=" + feedUid);
    Map<String, Object> map = new HashMap<>();
    map.put("feed_date", new Date());
    map.put("feed_user", userUid);
    map.put("feed_cover", cover);
    // New feeds start with feed_show "yes", which the user listings and countFeedsForUsersAfter
    // filter on. feed_like is stored as the string "0", not a number.
    map.put("feed_show", "yes");
    map.put("feed_uid", feedUid);
    map.put("feed_like", "0");
    ParseCollectionCallback<ParseObject> traced = callback == null ? null
        : new ParseCollectionCallback<ParseObject>() {
          @Override
          public void onSuccess() {
            AppLog.d("Discovery_Trace", "[REQ:" + reqId + "] createFeed END success=true");
            callback.onSuccess();
          }

          @Override
          public void onFailure(com.parse.ParseException e) {
            AppLog.d("Discovery_Trace", "[REQ:" + reqId + "] createFeed END success=false"
                + " error=" + e.getMessage());
            callback.onFailure(e);
          }
        };
    // The row id is a fresh random UUID, so each call creates a separate feed; feedUid is only
    // stored as a field.
    ParseApiClient.getInstance().upsert("feeds", UUID.randomUUID().toString(), map,
        traced != null ? traced : callback);
  }

  public void deleteFeed(String feedId, ParseCollectionCallback<ParseObject> callback) {
    String reqId = MapHelper.randomString(0, 8);
    AppLog.d("Discovery_Trace", "[REQ:" + reqId + "] deleteFeed START className=feeds"
        + " objectId=" + feedId);
    ParseCollectionCallback<ParseObject> traced = callback == null ? null
        : new ParseCollectionCallback<ParseObject>() {
          @Override
          public void onSuccess() {
            AppLog.d("Discovery_Trace", "[REQ:" + reqId + "] deleteFeed END success=true");
            callback.onSuccess();
          }

          @Override
          public void onFailure(com.parse.ParseException e) {
            AppLog.d("Discovery_Trace", "[REQ:" + reqId + "] deleteFeed END success=false"
                + " error=" + e.getMessage());
            callback.onFailure(e);
          }
        };
    // Only the feeds row is named in this delete; this method sends nothing for likes or comments
    // under it.
    ParseApiClient.getInstance().deleteObject("feeds", feedId, null, null,
        traced != null ? traced : callback);
  }

  /**
   * Page size for the paged lookup of every feed id owned by a user: pages are
   * fetched 200 at a time and the lookup recurses while a full page comes back.
   * Only {@code objectId} is selected per row.
   */
  private static final int MY_FEED_IDS_PAGE_SIZE = 200;

  /**
   * Starts the walk at skip 0 with one accumulator that every page appends to. The callback runs
   * once, either with all rows or with the first error.
   */
  public void findMyFeedIds(String myUid, FindCallback<ParseObject> callback) {
    findMyFeedIdsPaged(myUid, 0, new ArrayList<ParseObject>(), callback);
  }

  private void findMyFeedIdsPaged(final String myUid, final int skip,
                                  final List<ParseObject> acc,
                                  final FindCallback<ParseObject> callback) {
    ParseQuery<ParseObject> query = ParseQuery.getQuery("feeds");
    query.whereEqualTo("feed_user", myUid);
    query.selectKeys(Arrays.asList("objectId"));
    query.setLimit(MY_FEED_IDS_PAGE_SIZE);
    if (skip > 0) {
      query.setSkip(skip);
    }
    query.findInBackground(new FindCallback<ParseObject>() {
      @Override
      public void done(List<ParseObject> results, ParseException e) {
        // An error on any page drops the rows gathered so far and reports null results.
        if (e != null) {
          callback.done(null, e);
          return;
        }
        if (results != null) {
          acc.addAll(results);
        }
        // A full page means more rows may follow. With 450 owned feeds, pages return 200, 200 and
        // 50 at skip 0, 200 and 400, and the 50-row page ends the walk with 450 rows. With exactly
        // 400 feeds, a third query returns nothing.
        if (results != null && results.size() >= MY_FEED_IDS_PAGE_SIZE) {
          findMyFeedIdsPaged(myUid, skip + results.size(), acc, callback);
        } else {
          callback.done(acc, null);
        }
      }
    });
  }

  /** Most recent 50 feeds. */
  public void findAllFeeds(FindCallback<ParseObject> callback) {
    // There is no feed_show filter here, unlike the user listings, so rows not marked "yes" are
    // included too.
    ParseQuery<ParseObject> query = ParseQuery.getQuery("feeds");
    query.orderByDescending("feed_date");
    query.setLimit(50);
    query.findInBackground(callback);
  }

  public void countCommentsOnFeedsAfter(List<ParseObject> feeds, Date createdAfter,
                                        CountCallback callback) {
    ParseQuery<ParseObject> query = ParseQuery.getQuery("feed_comments");
    // Counts comments whose parentObject is any of the given feeds; a null createdAfter drops the
    // time bound and counts all of them.
    query.whereContainedIn("parentObject", feeds);
    if (createdAfter != null) {
      query.whereGreaterThan("createdAt", createdAfter);
    }
    query.countInBackground(callback);
  }

  public void countFeedsForUsersAfter(List<String> userUids, Date createdAfter,
                                      CountCallback callback) {
    ParseQuery<ParseObject> query = ParseQuery.getQuery("feeds");
    // Only visible feeds by the listed users are counted, matching the filter used by
    // findFeedsForUsers.
    query.whereContainedIn("feed_user", userUids);
    query.whereEqualTo("feed_show", "yes");
    if (createdAfter != null) {
      query.whereGreaterThan("createdAt", createdAfter);
    }
    query.countInBackground(callback);
  }

  public void countLikesOnFeedsAfter(List<ParseObject> feeds, Date createdAfter,
                                     CountCallback callback) {
    ParseQuery<ParseObject> query = ParseQuery.getQuery("feed_likes");
    // Same shape as the comment count, run over feed_likes rows under the given feeds.
    query.whereContainedIn("parentObject", feeds);
    if (createdAfter != null) {
      query.whereGreaterThan("createdAt", createdAfter);
    }
    query.countInBackground(callback);
  }

  // ---- keyset pagination ----------------------------------------------------

  /**
   * Keyset page of {@code feeds} for a user-id set, newest-first on the
   * {@code (feed_date desc, objectId desc)} order. Rows sharing the anchor
   * {@code feed_date} are split by {@code objectId}.
   *
   * @param anchorDate {@code null} for the first page, else the {@code feed_date}
   *                   of the last row already loaded
   * @param anchorId   {@code objectId} of the last row already loaded
   * @param limit      page size; 20 when not positive
   */
  public void findFeedsForUsers(List<String> userUids, java.util.Date anchorDate,
                                String anchorId, int limit,
                                FindCallback<ParseObject> callback) {
    String reqId = MapHelper.randomString(0, 8);
    // A null or empty user list answers with an empty list and null error, without running a
    // query.
    if (userUids == null || userUids.isEmpty()) {
      AppLog.w("Feed_Trace", "[REQ:" + reqId + "] findFeedsForUsers SKIP empty-user-list");
      callback.done(new ArrayList<>(), null);
      return;
    }
    // Keyset mode needs both anchors. A date with a null or empty id falls back to the unanchored
    // first page.
    boolean keyset = anchorDate != null && anchorId != null && !anchorId.isEmpty();
    ParseQuery<ParseObject> query;
    if (!keyset) {
      query = ParseQuery.getQuery("feeds");
      query.whereContainedIn("feed_user", userUids);
      query.whereEqualTo("feed_show", "yes");
    } else {
      ParseQuery<ParseObject> older = ParseQuery.getQuery("feeds");
      older.whereContainedIn("feed_user", userUids);
      older.whereEqualTo("feed_show", "yes");
      // Each branch repeats the user and visibility filters, because the or query only combines
      // the two branches.
      older.whereLessThan("feed_date", anchorDate);

      ParseQuery<ParseObject> sameDateTieBreak = ParseQuery.getQuery("feeds");
      sameDateTieBreak.whereContainedIn("feed_user", userUids);
      sameDateTieBreak.whereEqualTo("feed_show", "yes");
      sameDateTieBreak.whereEqualTo("feed_date", anchorDate);
      sameDateTieBreak.whereLessThan("objectId", anchorId);

      // Together the two branches admit rows strictly after the anchor in sort order. With anchor
      // (date 500, id "k"), any row dated before 500 passes, plus rows dated exactly 500 whose
      // objectId sorts below "k". The anchor row and rows already shown are left out.
      query = ParseQuery.or(Arrays.asList(older, sameDateTieBreak));
      AppLog.d("Feed_Trace", "[REQ:" + reqId + "] findFeedsForUsers KEYSET anchor="
          + anchorDate.getTime() + "/" + anchorId);
    }
    // This order has to match the anchor comparison, objectId descending within one date, or pages
    // would skip or repeat rows.
    query.orderByDescending("feed_date");
    query.addDescendingOrder("objectId");
    // A non-positive limit such as 0 or -5 becomes 20.
    query.setLimit(limit > 0 ? limit : 20);
    // Captured so the log line in the callback can report which mode ran.
    final boolean keysetFinal = keyset;
    query.findInBackground(new FindCallback<ParseObject>() {
      @Override
      public void done(List<ParseObject> results, ParseException e) {
        AppLog.d("Feed_Trace", "[REQ:" + reqId + "] findFeedsForUsers END success="
            + (e == null) + " rows=" + (results != null ? results.size() : -1)
            + " keyset=" + keysetFinal);
        callback.done(results, e);
      }
    });
  }

  // ---- offset pagination ----------------------------------------------------

  /**
   * @param userUids feed user-ids the viewer sees
   * @param skip     rows already loaded for this user-id set
   * @param limit    page size; 20 when not positive
   */
  public void findFeedsForUsers(List<String> userUids, int skip, int limit,
                                FindCallback<ParseObject> callback) {
    String reqId = MapHelper.randomString(0, 8);
    ParseQuery<ParseObject> query = ParseQuery.getQuery("feeds");
    if (userUids == null || userUids.isEmpty()) {
      // No users: return an empty page without querying
      AppLog.w("Feed_Trace", "[REQ:" + reqId + "] findFeedsForUsers SKIP empty-user-list");
      callback.done(new ArrayList<>(), null);
      return;
    }
    query.whereContainedIn("feed_user", userUids);
    query.whereEqualTo("feed_show", "yes");
    query.orderByDescending("feed_date");
    query.addDescendingOrder("objectId");
    // With skip 40 and limit 20, the query returns the 41st through 60th rows in feed_date then
    // objectId descending order.
    if (skip > 0) {
      query.setSkip(skip);
    }
    query.setLimit(limit > 0 ? limit : 20);
    // This logs the limit as passed, so a non-positive value shows here even though 20 is the
    // limit applied.
    AppLog.d("Feed_Trace", "[REQ:" + reqId + "] findFeedsForUsers START users="
        + userUids.size() + " skip=" + skip + " limit=" + limit);
    query.findInBackground(new FindCallback<ParseObject>() {
      @Override
      public void done(List<ParseObject> results, ParseException e) {
        AppLog.d("Feed_Trace", "[REQ:" + reqId + "] findFeedsForUsers END success="
            + (e == null) + " rows=" + (results != null ? results.size() : -1));
        callback.done(results, e);
      }
    });
  }

  // ---- helpers --------------------------------------------------------------

  private String buildNestedObjectId(String feedId, String userUid,
                                     ParseCollectionCallback<ParseObject> callback) {
    // Returns null after reporting a hashing failure to the callback, so callers must stop when
    // they get null.
    try {
      return ParseUtilities.buildNestedObjectId("feeds", feedId,
          "feed_likes", userUid).toString();
    } catch (NoSuchAlgorithmException e) {
      if (callback != null) {
        callback.onFailure(new com.parse.ParseException(
            com.parse.ParseException.OTHER_CAUSE, e.getMessage()));
      }
      return null;
    }
  }

  /** Live feed_comments stream for a feed. */
  public LiveQueryLiveData<ParseObject> observeComments(String feedId) {
    // Same filter, order, tie-breaker and 100-row limit as loadComments, handed to
    // LiveQueryLiveData instead of being run once.
    ParseQuery<ParseObject> query = ParseQuery.getQuery("feed_comments");
    query.whereEqualTo("parentObject", ParseObject.createWithoutData("feeds", feedId));
    query.orderByAscending("comment_date");
    query.addAscendingOrder("objectId"); // stable tie-breaker
    query.setLimit(100);
    return new LiveQueryLiveData<>(query);
  }
}
