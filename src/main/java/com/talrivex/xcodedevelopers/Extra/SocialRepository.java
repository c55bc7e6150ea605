/*
 * Records a user's social actions (likes, super-likes, nopes, visits, matches, favorites, blocks)
 * as per-pair rows in Parse collections whose parent is a "users" object, removes those rows, and
 * exposes live query streams over them. Every write and delete goes through buildNestedObjectId,
 * which derives the row's object id from the parent collection, parent user id, child collection
 * and target user id. Most action methods wrap the caller's callback so that success posts a
 * "REMOVE_USER:" event on EventBus and failure is logged with a short request id. Each live stream
 * field is built on the first observe call and kept until clearAllObservers resets it. The loading
 * and refresh methods act only on streams that already exist.
 */
package com.talrivex.xcodedevelopers.Extra;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.talrivex.xcodedevelopers.Parse.LiveQueryLiveData;
import com.talrivex.xcodedevelopers.Parse.ParseApiClient;
import com.talrivex.xcodedevelopers.Parse.ParseCollection;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

import unnamed.MapHelper;

public class SocialRepository {

    /**
     * Shared instance, built lazily by getInstance or replaced through setInstance.
     */
    private static SocialRepository sInstance;

    /**
     * Each stream field stays null until its observe method builds it, and is then reused by every
     * later call until clearAllObservers sets it back to null.
     */
    private LiveQueryLiveData<ParseObject> matchLiveData;
    private LiveQueryLiveData<ParseObject> visitsLiveData;
    private LiveQueryLiveData<ParseObject> chatsLiveData;
    private LiveQueryLiveData<ParseObject> incomingLikesLiveData;
    private LiveQueryLiveData<ParseObject> incomingLovesLiveData;
    private LiveQueryLiveData<ParseObject> favoritesLiveData;
    private LiveQueryLiveData<ParseObject> myFeedCommentsLiveData;

    /**
     * Synchronized so that two threads making the first call at the same moment cannot each build
     * a separate instance.
     */
    public static synchronized SocialRepository getInstance() {
        if (sInstance == null) {
            sInstance = new SocialRepository();
        }
        return sInstance;
    }

    /**
     * Replaces the shared instance as given; passing null makes the next getInstance call build a
     * fresh one.
     */
    public static void setInstance(SocialRepository instance) {
        sInstance = instance;
    }

    /**
     * The row is written under currentUserId as parent. If id derivation fails,
     * buildNestedObjectId has already sent the failure to the callback, so this returns without
     * writing anything.
     */
    private void upsertNestedEntry(
            String collection, String currentUserId, String targetUserId,
            Map<String, Object> data,
            ParseCollectionCallback<ParseObject> callback) {
        String objectId = buildNestedObjectId(currentUserId, collection, targetUserId, callback);
        if (objectId == null) {
            return;
        }
        ParseApiClient.getInstance().upsertNested(
                collection, objectId, "users", currentUserId, data, callback);
    }

    /**
     * Arguments are passed in parent-collection, parent-id, child-collection, target order. On
     * NoSuchAlgorithmException it reports a ParseException with code -1 and the exception's
     * message to a non-null callback, then returns null, which both callers treat as "stop".
     */
    private String buildNestedObjectId(String currentUserId, String collection,
                                        String targetUserId, ParseCollectionCallback<ParseObject> callback) {
        try {
            return ParseUtilities.buildNestedObjectId("users", currentUserId, collection, targetUserId).toString();
        } catch (NoSuchAlgorithmException e) {
            if (callback != null) {
                callback.onFailure(new ParseException(-1, e.getMessage()));
            }
            return null;
        }
    }

    /**
     * Deletes the row for this pair under currentUserId as parent, with the same early exit as
     * upsertNestedEntry when the id cannot be derived.
     */
    private void deleteNestedEntry(
            String collection, String currentUserId, String targetUserId,
            ParseCollectionCallback<ParseObject> callback) {
        String objectId = buildNestedObjectId(currentUserId, collection, targetUserId, callback);
        if (objectId == null) {
            return;
        }
        ParseApiClient.getInstance().deleteObject(
                collection, objectId, "users", currentUserId, callback);
    }

    /**
     * The like row holds the target id, the time, and "yes" or "no" for the super flag. For a
     * super-like, the love row reuses the same Date, so both rows carry identical timestamps.
     */
    public void likeUser(String currentUserId, String targetUserId, boolean isSuperLike,
                         ParseCollectionCallback<ParseObject> callback) {
        Date now = new Date();
        Map<String, Object> likeData = new HashMap<>();
        likeData.put("user_likes", targetUserId);
        likeData.put("user_liked", now);
        likeData.put("user_super", isSuperLike ? "yes" : "no");

        // The first 8 characters of a random UUID, used only to tie together the log lines of this
        // one call.
        final String reqId = UUID.randomUUID().toString().substring(0, 8);
        // Both success variants post the REMOVE_USER event before forwarding, so the event fires
        // even when the caller passed a null callback. A failure is logged and forwarded but posts
        // no event.
        ParseCollectionCallback<ParseObject> wrappedCallback = new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onSuccess() {
                EventBus.getDefault().post(new EventClass("REMOVE_USER:" + targetUserId));
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(ParseException e) {
                AppLog.w("Discovery_Trace", "[REQ:" + reqId + "] likeUser END success=false error=" + e.getMessage());
                if (callback != null) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onSuccess(ParseObject result) {
                EventBus.getDefault().post(new EventClass("REMOVE_USER:" + targetUserId));
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        };

        // A super-like writes the love row first and only writes the like once the love lands.
        if (isSuperLike) {
            // The love row always has its super flag set to "yes", whatever the like row holds.
            Map<String, Object> loveData = new HashMap<>();
            loveData.put("user_loves", targetUserId);
            loveData.put("user_loved", now);
            loveData.put("user_super", "yes");
            // Forward the like's result, but if the like-write FAILS roll back the love row so a
            // super-like is never left half-applied (love stored, like not).
            ParseCollectionCallback<ParseObject> likeAfterLove = new ParseCollectionCallback<ParseObject>() {
                @Override public void onSuccess() { wrappedCallback.onSuccess(); }
                @Override public void onFailure(ParseException e) {
                    AppLog.w("Discovery_Trace", "[REQ:" + reqId + "] superLike like-write failed, rolling back the love row for " + targetUserId);
                    // Whatever the rollback outcome, the caller receives the original like failure
                    // e and never the rollback error. A failed rollback is only logged, so in that
                    // case the love row can remain.
                    deleteNestedEntry("user_loves", currentUserId, targetUserId, new ParseCollectionCallback<ParseObject>() {
                        @Override public void onSuccess() { wrappedCallback.onFailure(e); }
                        @Override public void onFailure(ParseException rollbackErr) {
                            AppLog.e("Discovery_Trace", "[REQ:" + reqId + "] love rollback FAILED for " + targetUserId, rollbackErr);
                            wrappedCallback.onFailure(e); // still surface the original like failure
                        }
                        @Override public void onSuccess(ParseObject result) { wrappedCallback.onFailure(e); }
                    });
                }
                @Override public void onSuccess(ParseObject result) { wrappedCallback.onSuccess(result); }
            };
            // If the love write fails, the like is never attempted and the caller gets the love
            // failure. Either success variant starts the like write, so the like is attempted
            // whichever form of success the love write reports.
            upsertNestedEntry("user_loves", currentUserId, targetUserId, loveData, new ParseCollectionCallback<ParseObject>() {
                @Override
                public void onSuccess() {
                    upsertNestedEntry("user_likes", currentUserId, targetUserId, likeData, likeAfterLove);
                }

                @Override
                public void onFailure(ParseException e) {
                    wrappedCallback.onFailure(e);
                }

                @Override
                public void onSuccess(ParseObject result) {
                    upsertNestedEntry("user_likes", currentUserId, targetUserId, likeData, likeAfterLove);
                }
            });
        } else {
            // A plain like is a single write with no love row and no rollback path.
            upsertNestedEntry("user_likes", currentUserId, targetUserId, likeData, wrappedCallback);
        }
    }

    /**
     * The row holds the target id and the time. The wrapper is built only for a non-null callback,
     * so with a null callback no REMOVE_USER event is posted, unlike likeUser.
     */
    public void nopeUser(String currentUserId, String targetUserId,
                         ParseCollectionCallback<ParseObject> callback) {
        Date now = new Date();
        Map<String, Object> data = new HashMap<>();
        data.put("user_nopes", targetUserId);
        data.put("user_noped", now);

        final String reqId = MapHelper.randomId(0,8);
        ParseCollectionCallback<ParseObject> wrapped = callback != null
                ? new ParseCollectionCallback<>() {
            @Override public void onSuccess() {
                EventBus.getDefault().post(new EventClass("REMOVE_USER:" + targetUserId));
                callback.onSuccess();
            }
            @Override public void onFailure(ParseException e) {
                AppLog.d("Discovery_Trace", "[REQ:" + reqId + "] nopeUser END success=false error=" + e.getMessage());
                callback.onFailure(e);
            }
            @Override public void onSuccess(ParseObject result) {
                EventBus.getDefault().post(new EventClass("REMOVE_USER:" + targetUserId));
                callback.onSuccess(result);
            }
        } : null;
        upsertNestedEntry("user_nopes", currentUserId, targetUserId, data, wrapped);
    }

    /**
     * The ids are swapped in the write below, so the row lives under the visited user and is keyed
     * by the visitor. For example, when A visits B, a row with user_visitor=A is stored under B,
     * which is what observeVisitsLive for B reads. No REMOVE_USER event is posted.
     */
    public void visitUser(String currentUserId, String visitedUserId,
                          ParseCollectionCallback<ParseObject> callback) {
        Date now = new Date();
        Map<String, Object> data = new HashMap<>();
        data.put("user_visitor", currentUserId);
        data.put("user_visited", now);

        final String reqId = MapHelper.randomId(0,8);
        ParseCollectionCallback<ParseObject> wrapped = callback != null
                ? new ParseCollectionCallback<>() {
            @Override public void onSuccess() { callback.onSuccess(); }
            @Override public void onFailure(ParseException e) {
                AppLog.d("Discovery_Trace", "[REQ:" + reqId + "] visitUser END success=false error=" + e.getMessage());
                callback.onFailure(e);
            }
            @Override public void onSuccess(ParseObject result) { callback.onSuccess(result); }
        } : null;
        upsertNestedEntry("user_visits", visitedUserId, currentUserId, data, wrapped);
    }

    /**
     * Writes one row in each direction, both with the same timestamp. The same callback is handed
     * to both writes, so it hears from each write separately, and nothing undoes the first write
     * if the second fails.
     */
    public void createMatch(String currentUserId, String targetUserId,
                            ParseCollectionCallback<ParseObject> callback) {
        Date now = new Date();
        Map<String, Object> matchData = new HashMap<>();
        matchData.put("user_matches", targetUserId);
        matchData.put("user_matched", now);

        Map<String, Object> reverseMatchData = new HashMap<>();
        reverseMatchData.put("user_matches", currentUserId);
        reverseMatchData.put("user_matched", now);

        upsertNestedEntry("user_matches", currentUserId, targetUserId, matchData, callback);
        upsertNestedEntry("user_matches", targetUserId, currentUserId, reverseMatchData, callback);
    }

    /**
     * A one-shot fetch of up to 1000 match rows under the user, with no sort order set, unlike
     * observeMatchesLive.
     */
    public void loadMatchesForUser(String userId, FindCallback<ParseObject> callback) {
        ParseObject currentUser = ParseObject.createWithoutData("users", userId);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("user_matches");
        query.whereEqualTo("parentObject", currentUser);
        query.setLimit(1000);
        query.findInBackground(callback);
    }

    /**
     * Until the stream exists, this returns a new MutableLiveData fixed at true that is not linked
     * to any stream built later. A caller must ask again after observeChatsLive has run to see
     * real loading state. The same holds for the five methods below.
     */
    public LiveData<Boolean> observeChatsIsLoading() {
        return chatsLiveData != null ? chatsLiveData.getIsLoading() : new MutableLiveData<>(true);
    }

    public LiveData<Boolean> observeFavoritesIsLoading() {
        return favoritesLiveData != null ? favoritesLiveData.getIsLoading() : new MutableLiveData<>(true);
    }

    public LiveData<Boolean> observeVisitsIsLoading() {
        return visitsLiveData != null ? visitsLiveData.getIsLoading() : new MutableLiveData<>(true);
    }

    public LiveData<Boolean> observeMatchesIsLoading() {
        return matchLiveData != null ? matchLiveData.getIsLoading() : new MutableLiveData<>(true);
    }

    public LiveData<Boolean> observeIncomingLikesIsLoading() {
        return incomingLikesLiveData != null ? incomingLikesLiveData.getIsLoading() : new MutableLiveData<>(true);
    }

    public LiveData<Boolean> observeIncomingLovesIsLoading() {
        return incomingLovesLiveData != null ? incomingLovesLiveData.getIsLoading() : new MutableLiveData<>(true);
    }

    /**
     * The stream is built once. Later calls return it regardless of the id passed, and a null id
     * before it exists returns null. Rows are the user's chats, newest user_datesent first, capped
     * at 1000.
     */
    public LiveData<List<ParseObject>> observeChatsLive(String currentUserId) {
        if (chatsLiveData == null && currentUserId != null) {
            ParseObject currentUserObject = ParseObject.createWithoutData("users", currentUserId);
            ParseQuery<ParseObject> query = ParseQuery.getQuery("user_chats");
            query.whereEqualTo("parentObject", currentUserObject);
            query.orderByDescending("user_datesent");
            query.setLimit(1000);
            chatsLiveData = new LiveQueryLiveData<>(query);
        }
        return chatsLiveData;
    }

    /**
     * The user's favorite rows, newest user_favorited first, capped at 1000, with the same
     * build-once behaviour as observeChatsLive.
     */
    public LiveData<List<ParseObject>> observeFavoritesLive(String currentUserId) {
        if (favoritesLiveData == null && currentUserId != null) {
            ParseObject currentUserObject = ParseObject.createWithoutData("users", currentUserId);
            ParseQuery<ParseObject> query = ParseQuery.getQuery("user_favorites");
            query.whereEqualTo("parentObject", currentUserObject);
            query.orderByDescending("user_favorited");
            query.setLimit(1000);
            favoritesLiveData = new LiveQueryLiveData<>(query);
        }
        return favoritesLiveData;
    }

    /**
     * Unlike the parent-scoped streams, this matches like rows stored under any user whose
     * user_likes field equals currentUserId, which are the likes aimed at this user.
     */
    public LiveData<List<ParseObject>> observeIncomingLikesLive(String currentUserId) {
        if (incomingLikesLiveData == null && currentUserId != null) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("user_likes");
            query.whereEqualTo("user_likes", currentUserId);
            query.orderByDescending("user_liked");
            query.setLimit(1000);
            incomingLikesLiveData = new LiveQueryLiveData<>(query);
        }
        return incomingLikesLiveData;
    }

    /**
     * The love counterpart of observeIncomingLikesLive: love rows under any user whose user_loves
     * field equals currentUserId, newest user_loved first.
     */
    public LiveData<List<ParseObject>> observeIncomingLovesLive(String currentUserId) {
        if (incomingLovesLiveData == null && currentUserId != null) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("user_loves");
            query.whereEqualTo("user_loves", currentUserId);
            query.orderByDescending("user_loved");
            query.setLimit(1000);
            incomingLovesLiveData = new LiveQueryLiveData<>(query);
        }
        return incomingLovesLiveData;
    }

    /**
     * The user's match rows, newest user_matched first, capped at 1000, with the same build-once
     * behaviour as observeChatsLive.
     */
    public LiveData<List<ParseObject>> observeMatchesLive(String currentUserId) {
        if (matchLiveData == null && currentUserId != null) {
            ParseObject currentUserObject = ParseObject.createWithoutData("users", currentUserId);
            ParseQuery<ParseObject> query = ParseQuery.getQuery("user_matches");
            query.whereEqualTo("parentObject", currentUserObject);
            query.orderByDescending("user_matched");
            query.setLimit(1000);
            matchLiveData = new LiveQueryLiveData<>(query);
        }
        return matchLiveData;
    }

    /**
     * Holds the rows that visitUser stored under this user, so each row names a visitor. They are
     * ordered newest user_visited first.
     */
    public LiveData<List<ParseObject>> observeVisitsLive(String currentUserId) {
        if (visitsLiveData == null && currentUserId != null) {
            ParseObject currentUserObject = ParseObject.createWithoutData("users", currentUserId);
            ParseQuery<ParseObject> query = ParseQuery.getQuery("user_visits");
            query.whereEqualTo("parentObject", currentUserObject);
            query.orderByDescending("user_visited");
            query.setLimit(1000);
            visitsLiveData = new LiveQueryLiveData<>(query);
        }
        return visitsLiveData;
    }

    /**
     * Live comments (collection "feed_comments") on the given feed posts, newest first.
     * A null or empty list yields a constant empty list.
     */
    public LiveData<List<ParseObject>> observeMyFeedComments(List<ParseObject> myFeeds) {
        // The empty case returns a fresh list and leaves the field untouched, so a stream built by
        // an earlier call stays referenced.
        if (myFeeds == null || myFeeds.isEmpty()) {
            return new MutableLiveData<>(new ArrayList<>());
        }
        // Not cached: every non-empty call builds a new stream and overwrites the field. Rows are
        // capped at 200 rather than the 1000 used elsewhere.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("feed_comments");
        query.whereContainedIn("parentObject", myFeeds);
        query.orderByDescending("comment_date");
        query.setLimit(200);
        myFeedCommentsLiveData = new LiveQueryLiveData<>(query);
        return myFeedCommentsLiveData;
    }

    /**
     * Returns an unexecuted query over the given child collection under the user, so the caller
     * adds its own constraints and runs it.
     */
    public ParseQuery<ParseObject> queryNested(String userId, String collection) {
        return ParseCollection.getInstance().query("users", userId, collection, null);
    }

    /**
     * The refresh methods do nothing for a stream that has not been built yet.
     */
    public void refreshMatches() { if (matchLiveData != null) matchLiveData.forceRefresh(); }
    public void refreshVisits() { if (visitsLiveData != null) visitsLiveData.forceRefresh(); }
    public void refreshChats() { if (chatsLiveData != null) chatsLiveData.forceRefresh(); }
    public void refreshFavorites() { if (favoritesLiveData != null) favoritesLiveData.forceRefresh(); }
    public void refreshIncomingLikes() { if (incomingLikesLiveData != null) incomingLikesLiveData.forceRefresh(); }
    public void refreshIncomingLoves() { if (incomingLovesLiveData != null) incomingLovesLiveData.forceRefresh(); }
    /**
     * Only drops the reference; anyone already observing the old stream keeps it.
     */
    public void clearMyFeedCommentsScope() { myFeedCommentsLiveData = null; }

    /**
     * The next observe call rebuilds each stream with the id it is given, which lets a different
     * user be observed. Loading LiveData handed out earlier still points at the old streams.
     */
    public void clearAllObservers() {
        matchLiveData = null;
        visitsLiveData = null;
        chatsLiveData = null;
        incomingLikesLiveData = null;
        incomingLovesLiveData = null;
        favoritesLiveData = null;
        myFeedCommentsLiveData = null;
    }

    /**
     * The row holds the target id and the favorite time; no event is posted and no wrapper is
     * added.
     */
    public void favoriteUser(String currentUserId, String targetUserId,
                             ParseCollectionCallback<ParseObject> callback) {
        Date now = new Date();
        Map<String, Object> data = new HashMap<>();
        data.put("user_favorite", targetUserId);
        data.put("user_favorited", now);
        upsertNestedEntry("user_favorites", currentUserId, targetUserId, data, callback);
    }

    public void unfavoriteUser(String currentUserId, String targetUserId,
                               ParseCollectionCallback<ParseObject> callback) {
        deleteNestedEntry("user_favorites", currentUserId, targetUserId, callback);
    }

    /**
     * Reads the match row stored under currentUserId for targetUserId; what counts as found or not
     * found is decided by ParseCollection.get.
     */
    public void checkMatch(String currentUserId, String targetUserId,
                           ParseCollectionCallback<ParseObject> callback) {
        ParseCollection.getInstance().get("users", currentUserId, "user_matches", targetUserId, callback);
    }

    /**
     * Reads the like row stored under currentUserId and keyed by targetUserId, so the caller's
     * choice of id order decides whose like is checked.
     */
    public void checkReciprocalLike(String currentUserId, String targetUserId,
                                     ParseCollectionCallback<ParseObject> callback) {
        ParseCollection.getInstance().get("users", currentUserId, "user_likes", targetUserId, callback);
    }

    /**
     * The row holds only the blocked id. As in nopeUser, the REMOVE_USER event is posted only when
     * a callback was given.
     */
    public void blockUser(String currentUserId, String targetUserId,
                          ParseCollectionCallback<ParseObject> callback) {
        Map<String, Object> data = MapHelper.singletonMap("user_block", targetUserId);
        final String reqId = MapHelper.randomId(0,8);
        ParseCollectionCallback<ParseObject> wrapped = callback != null
                ? new ParseCollectionCallback<>() {
            @Override public void onSuccess() {
                EventBus.getDefault().post(new EventClass("REMOVE_USER:" + targetUserId));
                callback.onSuccess();
            }
            @Override public void onFailure(ParseException e) {
                AppLog.d("Discovery_Trace", "[REQ:" + reqId + "] blockUser END success=false error=" + e.getMessage());
                callback.onFailure(e);
            }
            @Override public void onSuccess(ParseObject result) {
                EventBus.getDefault().post(new EventClass("REMOVE_USER:" + targetUserId));
                callback.onSuccess(result);
            }
        } : null;
        upsertNestedEntry("user_blocks", currentUserId, targetUserId, data, wrapped);
    }

    /**
     * Deletes the block row; no event is posted, because the user is not being hidden.
     */
    public void unblockUser(String currentUserId, String targetUserId,
                             ParseCollectionCallback<ParseObject> callback) {
        final String reqId = MapHelper.randomId(0,8);
        ParseCollectionCallback<ParseObject> wrapped = callback != null
                ? new ParseCollectionCallback<>() {
            @Override public void onSuccess() { callback.onSuccess(); }
            @Override public void onFailure(ParseException e) {
                AppLog.d("Discovery_Trace", "[REQ:" + reqId + "] unblockUser END success=false error=" + e.getMessage());
                callback.onFailure(e);
            }
            @Override public void onSuccess(ParseObject result) { callback.onSuccess(result); }
        } : null;
        deleteNestedEntry("user_blocks", currentUserId, targetUserId, wrapped);
    }

    public void checkBlocked(String currentUserId, String targetUserId,
                             ParseCollectionCallback<ParseObject> callback) {
        // Forwards the found row or the failure unchanged, and does nothing when the callback is
        // null.
        ParseCollection.getInstance().get("users", currentUserId, "user_blocks", targetUserId, new ParseCollectionCallback<>() {
            @Override
            public void onSuccess(ParseObject object) {
                if (callback != null) {
                    callback.onSuccess(object);
                }
            }

            @Override
            public void onFailure(ParseException e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    public void checkFavorite(String currentUserId, String targetUserId,
                              ParseCollectionCallback<ParseObject> callback) {
        // Same null-tolerant forwarding as checkBlocked, applied to the favorite row.
        ParseCollection.getInstance().get("users", currentUserId, "user_favorites", targetUserId, new ParseCollectionCallback<>() {
            @Override
            public void onSuccess(ParseObject object) {
                if (callback != null) {
                    callback.onSuccess(object);
                }
            }

            @Override
            public void onFailure(ParseException e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * Failures count down exactly like successes, so once all six deletes have reported, the
     * caller gets onSuccess even if some deletes failed. A delete whose id derivation fails
     * reports onFailure straight away, so it still uses up its slot.
     */
    public void unmatchUser(String currentUserId, String targetUserId,
                           ParseCollectionCallback<ParseObject> callback) {
        final String reqId = MapHelper.randomId(0,8);
        // One slot per delete below; the last one to finish, success or failure, completes the unmatch.
        final int[] remaining = {6};
        ParseCollectionCallback<ParseObject> countdown = new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onFailure(ParseException e) {
                // Delete callbacks may arrive on different threads. Locking the shared array makes
                // each decrement-and-test atomic, so exactly one callback sees the count go from 1
                // to 0 and completes the unmatch.
                synchronized (remaining) {
                    if (--remaining[0] == 0) {
                        onAllComplete(callback, reqId, targetUserId);
                    }
                }
            }

            @Override
            public void onSuccess() {
                synchronized (remaining) {
                    if (--remaining[0] == 0) {
                        onAllComplete(callback, reqId, targetUserId);
                    }
                }
            }
        };
        // Removes the current user's love, nope, like and match rows for the target, then the
        // target's match and like rows for the current user. The target's love and nope rows are
        // left in place.
        deleteNestedEntry("user_loves", currentUserId, targetUserId, countdown);
        deleteNestedEntry("user_nopes", currentUserId, targetUserId, countdown);
        deleteNestedEntry("user_likes", currentUserId, targetUserId, countdown);
        deleteNestedEntry("user_matches", currentUserId, targetUserId, countdown);
        deleteNestedEntry("user_matches", targetUserId, currentUserId, countdown);
        deleteNestedEntry("user_likes", targetUserId, currentUserId, countdown);
    }

    /**
     * Receives either the count of unread chats or the query error, never both.
     */
    public interface UnreadChatCallback {
        void onResult(int count);
        void onError(ParseException e);
    }

    /**
     * A null user id gives 0 without running a query. Otherwise it counts chat rows under the user
     * whose user_unread is anything other than "0" and whose sender is someone else. For example,
     * rows with unread "2" from B, unread "0" from C and unread "1" sent by the user give a count
     * of 1.
     */
    public void getUnreadChatCount(String currentUserId, UnreadChatCallback callback) {
        if (currentUserId == null) {
            if (callback != null) callback.onResult(0);
            return;
        }
        ParseObject currentUser = ParseObject.createWithoutData("users", currentUserId);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("user_chats");
        query.whereEqualTo("parentObject", currentUser);
        query.whereNotEqualTo("user_unread", "0");
        query.whereNotEqualTo("user_sender", currentUserId);
        query.setLimit(1000);
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e == null) {
                    if (callback != null) callback.onResult(count);
                } else if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Calls the cloud function "reportUser" with the caller's params unchanged and passes the
     * result and error straight through.
     */
    public void reportUser(Map<String, Object> params, FunctionCallback<Object> callback) {
        ParseCloud.callFunctionInBackground("reportUser", params,
                new FunctionCallback<>() {
                    @Override
                    public void done(Object object, ParseException e) {
                        if (callback != null) callback.done(object, e);
                    }
                });
    }

    /**
     * Removes only the current user's own like row. No event is posted and no love row is touched,
     * so a super-like's love row stays.
     */
    public void removeLike(String currentUserId, String targetUserId,
                           ParseCollectionCallback<ParseObject> callback) {
        deleteNestedEntry("user_likes", currentUserId, targetUserId, callback);
    }

    /**
     * Removes the current user's nope row for the target; no event is posted.
     */
    public void removeNope(String currentUserId, String targetUserId,
                           ParseCollectionCallback<ParseObject> callback) {
        deleteNestedEntry("user_nopes", currentUserId, targetUserId, callback);
    }

    /**
     * Removes the current user's love row for the target, leaving the like row in place.
     */
    public void removeLove(String currentUserId, String targetUserId,
                           ParseCollectionCallback<ParseObject> callback) {
        deleteNestedEntry("user_loves", currentUserId, targetUserId, callback);
    }

    /** Zips the per-collection teardown into one callback. Runs once ALL series have finished. */
    private void onAllComplete(ParseCollectionCallback<ParseObject> callback,
                               String reqId, String targetUserId) {
        EventBus.getDefault().post(new EventClass("REMOVE_USER:" + targetUserId));
        refreshChats();
        if (callback != null) callback.onSuccess();
    }

    /** @return "users." followed by the given id */
    public String getNestedPath(String objectId) { return MapHelper.concat("users.", objectId); }
}
