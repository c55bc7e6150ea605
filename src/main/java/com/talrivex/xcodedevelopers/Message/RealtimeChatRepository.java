/*
 * Keeps an in-memory, per-partner cache of chat messages and pushes every change to the
 * MessageListener objects registered for that partner. The cache is fed by a one-shot history
 * query, by older-history pages, and by one live query subscription per partner. Registering the
 * first listener for a partner starts that partner's subscription. Removing the last listener
 * stops it and drops that partner's cache and paging cursor. Sending text, image or voice first
 * inserts a local message tagged with a client UUID, then writes the server row; matching in
 * handleLiveEvent and mergeAndSortCache later swaps in the server copy. The remaining methods wrap
 * cloud functions and build LiveData over user, match, favorite and block queries.
 */
package com.talrivex.xcodedevelopers.Message;

import androidx.lifecycle.LiveData;

import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.SocialRepository;
import com.talrivex.xcodedevelopers.Parse.LiveQueryLiveData;
import com.talrivex.xcodedevelopers.Parse.ParseApiClient;
import com.talrivex.xcodedevelopers.Parse.ParseCollection;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;
import com.talrivex.xcodedevelopers.Parse.ParseLiveQuery;
import com.talrivex.xcodedevelopers.Parse.ParseLiveQueryCallback;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ExceptionReporter;
import unnamed.MapHelper;

/**
 * Shared through getInstance. All per-partner state lives in the concurrent maps below, keyed by
 * the partner's user id.
 */
public class RealtimeChatRepository {
    /**
     * Matching window for a cached message that has no objectId: an incoming message with the same
     * sender and text matches only when the sent times differ by strictly less than this. A
     * difference of 9,999 ms matches; 10,000 ms does not.
     */
    private static final long OPTIMISTIC_MATCH_THRESHOLD_MS = 10000L;
    private static final String TAG = "RealtimeChatRepo";
    private static RealtimeChatRepository sInstance;
    /**
     * Maps a partner id to that partner's message list. mergeAndSortCache re-sorts the list
     * ascending by chat_datesent, while the other writers insert or append. Every mutation in this
     * class locks the list object itself. getCachedMessages hands out this same live list.
     */
    private final Map<String, LinkedList<MessagesClass>> mMessageCache = new ConcurrentHashMap<>();
    /**
     * CopyOnWriteArrayList values let the notify loops iterate while a listener registers or
     * unregisters on another thread.
     */
    private final Map<String, List<MessageListener>> mListeners = new ConcurrentHashMap<>();
    /**
     * Holds at most one live query per partner, because ensureSubscription returns early when the
     * key is already present.
     */
    private final Map<String, ParseLiveQuery<ParseObject>> mActiveSubscriptions = new ConcurrentHashMap<>();
    // Tracks the particular date of the oldest message fetched per thread
    private final Map<String, Date> mOldestPagedDate = new ConcurrentHashMap<>();
    /**
     * Built on the first observeUserCurrent call. Later calls return it regardless of the id they
     * pass, until dispose sets it back to null.
     */
    private LiveQueryLiveData<ParseObject> userCurrentLiveData;

    // Client-side cap on the size of an uploaded voice note.
    private static final int VOICE_MAX_BYTES = 1024 * 1024;

    /**
     * Lazy creation under the class lock, so concurrent first callers share one instance.
     */
    public static synchronized RealtimeChatRepository getInstance() {
        if (sInstance == null) {
            sInstance = new RealtimeChatRepository();
        }
        return sInstance;
    }

    /**
     * Replaces the shared instance seen by later getInstance calls. Passing null makes the next
     * getInstance build a fresh repository with empty maps.
     */
    public static void setInstance(RealtimeChatRepository instance) {
        sInstance = instance;
    }

    /**
     * Reads the user_chats child row of the given user that is keyed by the other id. The result
     * goes to the callback.
     */
    public void getUserChatEntry(String currentUserObjectId, String other, ParseCollectionCallback<ParseObject> tParseCollectionCallback) {
        ParseCollection.getInstance().get("users", currentUserObjectId, "user_chats",  other, tParseCollectionCallback);
    }
    /**
     * Builds the nested objectId the same way upsertUserChatEntry does, so the delete targets the
     * same row that the send paths write. Any exception thrown while building the id or issuing
     * the delete reaches the callback as a ParseException with code -1 and the exception message;
     * with a null callback it is dropped.
     */
    public void deleteUserChatEntry(String userId, String userUid, ParseCollectionCallback<ParseObject> tParseCollectionCallback) {
        try {
            String objectId = ParseUtilities.buildNestedObjectId("users", userId, "user_chats",  userUid).toString();
            ParseApiClient.getInstance().deleteObject("user_chats", objectId,"users",userId,tParseCollectionCallback);
        } catch (Exception e) {
            if(tParseCollectionCallback != null)
                tParseCollectionCallback.onFailure(new ParseException(-1, e.getMessage()));
        }
    }
    /**
     * Sends a map holding only deleted_at = now through the same nested upsert used for message
     * summaries.
     */
    public void setUserChatEntryDeletedAt(String currentUserId, String otherUid, ParseCollectionCallback<ParseObject> callback) {
        Map<String, Object> map = new HashMap<>();
        map.put("deleted_at", new java.util.Date());
        upsertUserChatEntry(currentUserId, otherUid, map, callback);
    } 
    /**
     * Delegates unchanged to upsertUserChatEntry; behaves exactly like setUserChatEntry.
     */
    public void updateUserChatEntry(
            String currentUserId,
            String other,
            Map<String, Object> dataMap,
            ParseCollectionCallback<ParseObject> callback
    ) {
        upsertUserChatEntry(currentUserId, other, dataMap, callback);
    }

    /**
     * Delegates unchanged to upsertUserChatEntry; behaves exactly like updateUserChatEntry.
     */
    public void setUserChatEntry(
            String currentUserId,
            String other,
            Map<String, Object> dataMap,
            ParseCollectionCallback<ParseObject> callback
    ) {
        upsertUserChatEntry(currentUserId, other, dataMap, callback);
    }

    // Writes the user_chats entry of parentUser for the other participant of the message.
    private void createUserChatEntry(String parentUser, String sender, String receiver, String message, String unread) {
        Map<String, Object> map = new HashMap<>();
        map.put("user_datesent", new Date());
        map.put("user_sender", sender);
        map.put("user_receiver", receiver);
        map.put("user_message", message);
        map.put("user_unread", unread);
        // The entry is keyed by whichever participant is not parentUser. For parentUser A, a
        // message A→B is keyed B, and a message B→A is also keyed B. A failure is only logged, and
        // the success callback does nothing.
        setUserChatEntry(parentUser, parentUser.equals(sender) ? receiver : sender, map, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onFailure(ParseException e) {
                AppLog.e(TAG, "Failed to create user_chats for " + parentUser, e);
            }

            @Override
            public void onSuccess() {
            }
        });
    }

    /**
     * Derives the row id from ("users", currentUserId, "user_chats", other), so the same pair
     * always addresses the same row. Only NoSuchAlgorithmException from building the id is caught;
     * it is passed to the callback as a code -1 ParseException.
     */
    @SuppressWarnings("unchecked")
    private void upsertUserChatEntry(
            String currentUserId,
            String other,
            Map<String, Object> dataMap,
            ParseCollectionCallback<ParseObject> callback
    ) {
        try {
            String objectId = ParseUtilities.buildNestedObjectId("users", currentUserId, "user_chats", other).toString();

            ParseApiClient.getInstance().upsertNested(
                    "user_chats",
                    objectId,
                    "users",
                    currentUserId,
                    dataMap,
                    callback
            );
        } catch (NoSuchAlgorithmException e) {
            if (callback != null) {
                callback.onFailure(new ParseException(-1, e.getMessage()));
            }
        }
    }



    /**
     * Fetches up to the 100 newest messages between the two users, in both directions. Messages
     * the current user hid are excluded: via delete_receiver on inbound rows and via delete_sender
     * on outbound rows. The page goes newest first to processAndDeliverHistory, which merges it
     * into the cache and notifies listeners.
     */
    public void loadHistory(String currentUserId, String otherUserId) {
        // A tag that appears only in the log lines of this request.
        final String reqId = MapHelper.randomHex(0, 8);
        AppLog.d(TAG, "[REQ:" + reqId + "] loadHistory START partner=" + otherUserId);

        // A fresh full-window load resets the pagination cursor for this thread
        mOldestPagedDate.remove(otherUserId);

        ParseQuery<ParseObject> inbound = ParseQuery.getQuery("messages");
        inbound.whereEqualTo("chat_receiver", currentUserId);
        inbound.whereEqualTo("chat_sender", otherUserId);
        inbound.whereNotEqualTo("delete_receiver", currentUserId);

        ParseQuery<ParseObject> outbound = ParseQuery.getQuery("messages");
        outbound.whereEqualTo("chat_receiver", otherUserId);
        outbound.whereEqualTo("chat_sender", currentUserId);
        outbound.whereNotEqualTo("delete_sender", currentUserId);

        // ParseQuery.or merges both directions, and the ordering and limit apply to the combined
        // result. So 100 is the total across inbound and outbound, not 100 each.
        List<ParseQuery<ParseObject>> queries = Arrays.asList(inbound, outbound);
        ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
        mainQuery.orderByDescending("chat_datesent");
        mainQuery.setLimit(100);
        // One-shot history load goes straight to the server.
        mainQuery.fromNetwork();

        mainQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // Only a successful page reaches the cache and listeners. Errors with code 100 are
                // not logged, other errors are, and a success with null objects is ignored; in
                // none of these cases is any listener called.
                if (e == null && objects != null) {
                    processAndDeliverHistory(otherUserId, currentUserId, objects, MapHelper.appendAll(new StringBuilder(), reqId, "-net"));
                } else if (e != null && e.getCode() != 100) {
                    AppLog.e(TAG, "Failed to load history for " + otherUserId, e);
                }
            }
        });
    }

    // Filters a loaded page, merges it into the cache and hands the result to the listeners
    private void processAndDeliverHistory(String otherUserId, String currentUserId, List<ParseObject> objects, String reqId) {
        // Prefers the logged-in user's id and falls back to the argument only when there is no
        // session.
        String currentUserObjectId = ParseUser.getCurrentUser() != null ? ParseUser.getCurrentUser().getObjectId() : currentUserId;
        LinkedList<MessagesClass> historyList = new LinkedList<>();
        // IDs the server marks as deleted for me; any cached copy is evicted.
        Set<String> serverDeletedIds = new HashSet<>();
        // Walking the page from last to first turns the server's newest-first order into
        // oldest-first. For example, [t3, t2, t1] becomes [t1, t2, t3].
        for (int i = objects.size() - 1; i >= 0; i--) {
            try {
                MessagesClass tmplocalMessage = ParseUtilities.toObjectSafely(objects.get(i), MessagesClass.class);
                // A second filter on top of the query: a row is dropped when either delete field
                // equals the current user's id. Its id is collected so that an older cached copy
                // is evicted too.
                if (!currentUserObjectId.equals(tmplocalMessage.getDelete_sender()) && !currentUserObjectId.equals(tmplocalMessage.getDelete_receiver())) {
                    historyList.add(tmplocalMessage);
                } else if (tmplocalMessage.getObjectId() != null) {
                    serverDeletedIds.add(tmplocalMessage.getObjectId());
                }
            } catch (Exception e) {
                // A row that fails conversion is logged and skipped; the rest of the page is still
                // processed.
                AppLog.e(TAG, "Error parsing history item", e);
            }
        }

        // When no cache exists yet, the new list enters the map only after the merge. Listeners
        // registered meanwhile see no list until then.
        LinkedList<MessagesClass> currentCache = mMessageCache.get(otherUserId);
        if (currentCache == null) {
            currentCache = new LinkedList<>();
        }

        // Eviction runs before the merge, so hidden messages leave the cache even though the page
        // no longer contains them.
        evictFromCache(otherUserId, currentCache, serverDeletedIds);
        logHistoryDistribution(reqId, otherUserId, "merge-in", historyList);
        mergeAndSortCache(currentCache, historyList);
        logHistoryDistribution(reqId, otherUserId, "merged", currentCache);
        // The cursor is taken from the filtered page, not from the whole cache. Older messages
        // already cached do not move it.
        advanceCursorFromPage(otherUserId, historyList);
        mMessageCache.put(otherUserId, currentCache);

        List<MessageListener> tListeners = mListeners.get(otherUserId);
        if (tListeners != null) {
            // One copy is shared by all listeners. Later cache mutations do not show up in it.
            List<MessagesClass> snapshot = new ArrayList<>(currentCache);
            for (MessageListener listener : tListeners) {
                listener.onHistoryLoaded(otherUserId, snapshot);
            }
        }
    }

    /**
     * Ignores a null or empty partner id and a null listener. A listener already present (by
     * equals) is not added twice, but it still receives the cached list again.
     */
    public void registerMessageListener(String otherUserId, MessageListener listener) {
        if (otherUserId == null || otherUserId.isEmpty() || listener == null) {
            AppLog.e(TAG, "registerMessageListener: invalid partnerId or null listener \u2014 ignoring");
            return;
        }
        List<MessageListener> tListeners = mListeners.get(otherUserId);
        if (tListeners == null) {
            tListeners = new CopyOnWriteArrayList<>();
            mListeners.put(otherUserId, tListeners);
        }
        if (!tListeners.contains(listener)) {
            tListeners.add(listener);
        }
        final int listenersAfter = tListeners.size();
        AppLog.d(TAG, "[LISTENER-REG] register partnerId=" + otherUserId
                + " listener=" + listener.getClass().getSimpleName()
                + "@" + Integer.toHexString(System.identityHashCode(listener))
                + " count=" + listenersAfter);

        // Deliver cached messages immediately so the UI renders without waiting on the network
        LinkedList<MessagesClass> cached = mMessageCache.get(otherUserId);
        if (cached != null && !cached.isEmpty()) {
            // Each registration gets its own copy of the cache, delivered synchronously on the
            // caller's thread before the subscription is ensured.
            listener.onHistoryLoaded(otherUserId, new ArrayList<>(cached));
        }

        // Starts the live query for this partner if none is running. If no user is logged in it
        // returns without subscribing, and a later registration tries again.
        ensureSubscription(otherUserId);
    }

    /**
     * Removing the last listener also unsubscribes and, through removeSubscription, drops the
     * partner's cache and cursor. Re-registering later starts from an empty cache. A null or
     * unknown listener changes nothing.
     */
    public void unregisterMessageListener(String otherUserId, MessageListener listener) {
        if (otherUserId == null || otherUserId.isEmpty()) return;
        List<MessageListener> tListeners = mListeners.get(otherUserId);
        int listenersAfter = 0;
        if (tListeners != null) {
            tListeners.remove(listener);
            listenersAfter = tListeners.size();
            if (tListeners.isEmpty()) {
                mListeners.remove(otherUserId);
                removeSubscription(otherUserId);
            }
        }
        AppLog.d(TAG, "[LISTENER-REG] unregister partnerId=" + otherUserId
                + " listener=" + (listener != null ? listener.getClass().getSimpleName() : "null")
                + "@" + (listener != null ? Integer.toHexString(System.identityHashCode(listener)) : "null")
                + " remaining=" + listenersAfter);
    }

    // Removes the listener from every conversation; subscriptions are kept.
    public void unregisterMessageListener(MessageListener listener) {
        // Lists left empty stay in mListeners, so a later registerMessageListener for that partner
        // reuses the existing list.
        for (Map.Entry<String, List<MessageListener>> entry : mListeners.entrySet()) {
            entry.getValue().remove(listener);
        }
        AppLog.d(TAG, "[LISTENER-REG] unregisterAll listener="
                + (listener != null ? listener.getClass().getSimpleName() : "null")
                + "@" + (listener != null ? Integer.toHexString(System.identityHashCode(listener)) : "null"));
    }

    // Local-only cache eviction for "Delete for me"; no network write.
    public void forgetMessageForMe(String partnerId, String messageId) {
        if (partnerId == null || messageId == null) return;
        LinkedList<MessagesClass> list = mMessageCache.get(partnerId);
        if (list == null) return;
        // Only entries with a matching objectId are removed. An optimistic message that has no
        // objectId yet cannot be evicted this way. Listeners are not notified.
        evictFromCache(partnerId, list, Collections.singleton(messageId));
    }

    // Removes cached messages whose objectId is in serverDeletedIds.
    private void evictFromCache(String partnerId, LinkedList<MessagesClass> list, Set<String> serverDeletedIds) {
        // A null list, or a null or empty id set, is a no-op and takes no lock.
        if (list == null || serverDeletedIds == null || serverDeletedIds.isEmpty()) return;
        synchronized (list) {
            Iterator<MessagesClass> it = list.iterator();
            while (it.hasNext()) {
                MessagesClass m = it.next();
                // Null entries and entries without an objectId are kept.
                if (m != null && m.getObjectId() != null && serverDeletedIds.contains(m.getObjectId())) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns the live cached list, not a copy, or null when the partner has never been cached or
     * was removed. Writers in this class lock this list before changing it.
     */
    public LinkedList<MessagesClass> getCachedMessages(String otherUserId) {
        return mMessageCache.get(otherUserId);
    }

   

    /**
     * Finds inbound messages from the partner whose chat_seenchat is "no" and that are not hidden
     * for the current user. It then fires one upsert per message, setting chat_seenchat to "yes"
     * and chat_dateseen to now.
     */
    public void markMessagesAsSeen(
            String currentUserId,
            String otherUserId,
            ParseCollectionCallback<ParseObject> callback
    ) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("messages");
        query.whereEqualTo("chat_receiver", currentUserId);
        query.whereEqualTo("chat_sender", otherUserId);
        query.whereEqualTo("chat_seenchat", "no");
        query.whereNotEqualTo("delete_receiver", currentUserId);

        ParseCollection.getInstance().all(query, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onFailure(ParseException t) {
                super.onFailure(t);
                if (callback != null)
                {
                    callback.onFailure(t);
                }
            }

            @Override
            public void onSuccess(List<ParseObject> entities) {
                super.onSuccess(entities);
                for (ParseObject it : entities) {
                    Map<String, Object> dataMap = MapHelper.of("chat_seenchat", "yes");
                    dataMap.put("chat_dateseen", new Date());
                    ParseApiClient.getInstance().upsert(
                            "messages",
                            it.getObjectId(),
                            dataMap,
                            new ParseCollectionCallback<ParseObject>() {}
                    );
                }
                // Success is reported right after the per-message upserts are issued, not after
                // they finish. Their individual results go to empty callbacks.
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }
    /**
     * Builds a new LiveQueryLiveData on each call, matching users rows by user_uid.
     */
    public LiveData observeUserProfile(String objectId) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("users");
        query.whereEqualTo("user_uid", objectId);
        return new LiveQueryLiveData<>(query);
    }


    /**
     * The argument is used only on the first call. After that, the cached LiveData is returned for
     * any id.
     */
    public LiveData observeUserCurrent(String objectId) {
        if (userCurrentLiveData == null) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("users");
            query.whereEqualTo("user_uid", objectId);
            userCurrentLiveData = new LiveQueryLiveData<>(query);
        }
        return userCurrentLiveData;
    }

    /**
     * Matches block rows whose parentObject points to users/objectId, up to 1000 rows.
     */
    public LiveData observeBlockChatUser(String objectId) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("user_blocks");
        query.whereEqualTo("parentObject", ParseObject.createWithoutData("users", objectId));
        query.setLimit(1000);
        return new LiveQueryLiveData<>(query);
    }

    /**
     * Builds the same users-by-user_uid query as observeUserProfile, as a separate LiveData.
     */
    public LiveData observeUserChats(String objectId) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("users");
        query.whereEqualTo("user_uid", objectId);
        return new LiveQueryLiveData<>(query);
    }
    /**
     * Limits the user_matches query to the single row whose id is derived from the (currentUserId,
     * other) pair, under the current user's parent pointer. If building that id fails, the error
     * is reported and null is returned, so callers must handle null.
     */
    public LiveData observeUserMatches(String currentUserId, String other) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("user_matches");

        ParseObject currentUser = ParseObject.createWithoutData("users", currentUserId);

        query.whereEqualTo("parentObject", currentUser);

        try {
            query.whereEqualTo(
                    "objectId",
                    ParseUtilities.buildNestedObjectId("users", currentUserId, "user_matches", other).toString()
            );
        } catch (NoSuchAlgorithmException e) {
            ExceptionReporter.report(e);
            return null;
        }

        return new LiveQueryLiveData<>(query);
    }
    /**
     * The same single-row pattern as observeUserMatches, applied to user_favorites. It also
     * returns null when the id cannot be built.
     */
    public LiveData observeFavorite(
            String currentUserId,
            String other
    ) {
        ParseQuery<ParseObject> query =
                ParseQuery.getQuery("user_favorites");

        ParseObject currentUser =
                ParseObject.createWithoutData("users", currentUserId);

        query.whereEqualTo("parentObject", currentUser);

        try {
            String objectId =
                    ParseUtilities.buildNestedObjectId(
                            "users",
                            currentUserId,
                            "user_favorites",
                            other
                    ).toString();

            query.whereEqualTo(
                    "objectId",
                    objectId
            );
        } catch (NoSuchAlgorithmException e) {
            ExceptionReporter.report(e);
            return null;
        }

        return new LiveQueryLiveData<>(query);
    }
    /**
     * Watches up to 1000 block rows owned by the current user. The same query shape is used by
     * observeBlockChatUser.
     */
    public LiveData observeBlockCurrent(
            String currentUserId
    ) {
        ParseQuery<ParseObject> query =
                ParseQuery.getQuery("user_blocks");

        ParseObject currentUser =
                ParseObject.createWithoutData("users", currentUserId);

        query.whereEqualTo("parentObject", currentUser);
        query.setLimit(1000);

        return new LiveQueryLiveData<>(query);
    }
    /**
     * Same query as observeUserMatches with the two ids in that order. Swapping the arguments
     * addresses a different row.
     */
    public LiveData observeUserChatsMatches(String objectId1,String objectId2) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("user_matches");
        query.whereEqualTo("parentObject", ParseObject.createWithoutData("users", objectId1));
        try {
            query.whereEqualTo("objectId", ParseUtilities.buildNestedObjectId("users",objectId1,"user_matches",objectId2).toString());
        } catch (NoSuchAlgorithmException e) {
            ExceptionReporter.report(e);
            return null;
        }
        return new LiveQueryLiveData<>(query);
    }

    /**
     * A plain upsert of the given fields into the messages row. The local cache is not touched;
     * any change arrives through the live query.
     */
    public void updateMessage(
            String objectId,
            Map<String, Object> dataMap,
            ParseCollectionCallback<ParseObject> callback
    ) {
        ParseApiClient.getInstance().upsert("messages", objectId, dataMap, callback);
    }

    // Unsubscribes all live queries and clears the cached state
    public void dispose() {
        // Each live query is unsubscribed before the map is cleared, so none keeps feeding the
        // caches being emptied. The repository stays usable: the next registerMessageListener
        // subscribes again.
        for (java.util.Map.Entry<String, ParseLiveQuery<ParseObject>> entry : mActiveSubscriptions.entrySet()) {
            ParseLiveQuery<ParseObject> sub = entry.getValue();
            sub.unsubscribe();
        }
        mActiveSubscriptions.clear();
        mMessageCache.clear();
        mListeners.clear();
        mOldestPagedDate.clear();
        userCurrentLiveData = null;
    }

    /**
     * Builds the same two-direction, hidden-aware query as loadHistory. It uses the logged-in
     * user's id rather than any caller-supplied id, and it needs a session.
     */
    private void ensureSubscription(String otherUserId) {
        if (mActiveSubscriptions.containsKey(otherUserId)) return;

        String currentUserId = ParseUser.getCurrentUser() != null ? ParseUser.getCurrentUser().getObjectId() : null;
        if (currentUserId == null) return;

        ParseQuery<ParseObject> inbound = ParseQuery.getQuery("messages");
        inbound.whereEqualTo("chat_receiver", currentUserId);
        inbound.whereEqualTo("chat_sender", otherUserId);
        inbound.whereNotEqualTo("delete_receiver", currentUserId);

        ParseQuery<ParseObject> outbound = ParseQuery.getQuery("messages");
        outbound.whereEqualTo("chat_receiver", otherUserId);
        outbound.whereEqualTo("chat_sender", currentUserId);
        outbound.whereNotEqualTo("delete_sender", currentUserId);

        List<ParseQuery<ParseObject>> queries = Arrays.asList(inbound, outbound);
        ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
        mainQuery.orderByDescending("chat_datesent");
        // Same page size as loadHistory.
        mainQuery.setLimit(100);

        // ParseCollection.live turns the query into a subscription object. Events arrive only
        // after subscribe below.
        ParseLiveQuery<ParseObject> subscription = ParseCollection.getInstance().live(mainQuery);

        final String finalCurrentUserId = currentUserId;
        // Put in the map before subscribe is called, so a repeated ensureSubscription sees the key
        // and returns early.
        mActiveSubscriptions.put(otherUserId, subscription);
        subscription.subscribe(new ParseLiveQueryCallback<ParseObject>() {
            @Override
            public void onCreate(ParseObject snapshot) {
                // A created message goes through the same match-or-insert path as updates.
                handleLiveEvent(otherUserId, finalCurrentUserId, snapshot);
            }

            @Override
            public void onSnapshot(List<ParseObject> snapshot) {
                // Merge the snapshot into the local cache
                if (snapshot == null || snapshot.isEmpty()) return;
                // Uses the same reverse-and-filter as processAndDeliverHistory. Unlike it, hidden
                // ids are not evicted from the cache and the paging cursor is not moved.
                String myId = ParseUser.getCurrentUser() != null ? ParseUser.getCurrentUser().getObjectId() : finalCurrentUserId;
                LinkedList<MessagesClass> historyList = new LinkedList<>();
                for (int i = snapshot.size() - 1; i >= 0; i--) {
                    try {
                        MessagesClass tmplocalMessage = ParseUtilities.toObjectSafely(snapshot.get(i), MessagesClass.class);
                        if (!myId.equals(tmplocalMessage.getDelete_sender()) && !myId.equals(tmplocalMessage.getDelete_receiver())) {
                            historyList.add(tmplocalMessage);
                        }
                    } catch (Exception e) {
                        AppLog.e(TAG, "Error parsing snapshot item", e);
                    }
                }
                LinkedList<MessagesClass> currentCache = mMessageCache.get(otherUserId);
                if(currentCache == null) {
                    currentCache = new LinkedList<>();
                    // The list is put into the map before merging here, unlike
                    // processAndDeliverHistory, which stores it afterwards.
                    mMessageCache.put(otherUserId, currentCache);
                }
                mergeAndSortCache(currentCache, historyList);
                List<MessageListener> tListeners = mListeners.get(otherUserId);
                if (tListeners != null) {
                    List<MessagesClass> listCopy = new ArrayList<>(currentCache);
                    for (MessageListener listener : tListeners) {
                        listener.onHistoryLoaded(otherUserId, listCopy);
                    }
                }
            }

            @Override
            public void onSnapshotSizeChanged(int previousSize, int newSize) {
            }

            @Override
            public void onUpdate(int position, ParseObject snapshot) {
                // An update that marks the message hidden for the current user takes the removal
                // branch in handleLiveEvent.
                handleLiveEvent(otherUserId, finalCurrentUserId, snapshot);
            }

            @Override
            public void onDelete(int position, ParseObject object) {
                // The id is read defensively. If it cannot be read or is null, the whole event is
                // ignored.
                String id = null;
                try {
                    if (object != null) id = object.getObjectId();
                } catch (Exception e) {
                    AppLog.e(TAG, "onDelete: could not read objectId", e);
                }
                if (id == null) return;
                // Log tag: the first 8 characters of the id, or "noid" when the id is shorter.
                final String reqId = id.length() >= 8 ? id.substring(0, 8) : "noid";
                AppLog.d(TAG, "[REQ:" + reqId + "] [T1] onDelete partner=" + otherUserId + " obj=" + id);
                // Remove from the local cache
                LinkedList<MessagesClass> currentCache = mMessageCache.get(otherUserId);
                if (currentCache != null) {
                    synchronized (currentCache) {
                        java.util.Iterator<MessagesClass> it = currentCache.iterator();
                        while (it.hasNext()) {
                            // Every cached entry with this id is removed, not just the first.
                            if (id.equals(it.next().getObjectId())) it.remove();
                        }
                    }
                }
                // Notify UI to evict the item
                List<MessageListener> tListeners = mListeners.get(otherUserId);
                if (tListeners != null) {
                    for (MessageListener listener : tListeners) {
                        // Unlike notifyAdded and notifyUpdated, an exception from one listener is
                        // logged here and the remaining listeners still run.
                        try {
                            listener.onMessageDeleted(otherUserId, id);
                        } catch (Exception e) {
                            AppLog.e(TAG, "onDelete: listener failed partner=" + otherUserId + " obj=" + id, e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Besides unsubscribing, this drops the partner's cache and paging cursor. The next
     * registration starts cold.
     */
    private void removeSubscription(String otherUserId) {
        ParseLiveQuery<ParseObject> sub = mActiveSubscriptions.remove(otherUserId);
        if (sub != null) {
            sub.unsubscribe();
        }
        mMessageCache.remove(otherUserId);
        mOldestPagedDate.remove(otherUserId);
    }

    /**
     * Applies one live event. A message hidden for the current user is removed. Otherwise the
     * event replaces its cached counterpart or is inserted in date order, and listeners get
     * onMessageUpdated or onMessageAdded.
     */
    private void handleLiveEvent(String otherUserId, String currentUserId, ParseObject rawObject) {
        try {
            MessagesClass event = ParseUtilities.toObjectSafely(rawObject, MessagesClass.class);

            // A message hidden for me is removed from the cache by objectId only. No listener
            // callback fires on this path, and an event without an objectId removes nothing.
            if (currentUserId.equals(event.getDelete_sender()) || currentUserId.equals(event.getDelete_receiver())) {
                // Deleted for me: drop it from the cache
                LinkedList<MessagesClass> currentList = mMessageCache.get(otherUserId);
                if (currentList != null) {
                    synchronized (currentList) {
                        Iterator<MessagesClass> iterator = currentList.iterator();
                        while (iterator.hasNext()) {
                            MessagesClass msg = iterator.next();
                            if (event.getObjectId() != null && event.getObjectId().equals(msg.getObjectId())) {
                                iterator.remove();
                            }
                        }
                    }
                }
                // A hidden message is never re-inserted, even when there is no cache for the
                // partner yet.
                return;
            }

            LinkedList<MessagesClass> list = mMessageCache.get(otherUserId);
            if (list == null) {
                list = new LinkedList<>();
                mMessageCache.put(otherUserId, list);
            }

            // The scan goes from the tail, which holds the newest entries, toward the head. The
            // first entry matching by objectId, client UUID or sender, text and time is replaced
            // in place. Listeners are notified while the list lock is still held.
            synchronized (list) {
                // Match against the cached entries by objectId, client UUID, or sender/text/time
                boolean found = false;
                // Every cached entry is scanned for a match, newest first.
                int startIndex = 0;
                // A start index of 0 means the whole list is checked. A list of 5 entries is
                // checked at indexes 4, 3, 2, 1, 0.
                for (int i = list.size() - 1; i >= startIndex; i--) {
                    MessagesClass message = list.get(i);
                    // Both sides must carry an objectId for this match. A server copy replacing an
                    // optimistic entry falls through to the UUID or text checks.
                    if (message.getObjectId() != null && event.getObjectId() != null && 
                        message.getObjectId().equals(event.getObjectId())) {
                        list.set(i, event);
                        found = true;
                        notifyUpdated(otherUserId, event);
                        break;
                    }
                    else if (message.getObjectId() == null && event.getClient_uuid() != null && 
                             event.getClient_uuid().equals(message.getClient_uuid())) {
                        // Replace the optimistic local item with the server copy
                        list.set(i, event);
                        found = true;
                        notifyUpdated(otherUserId, event);
                        break;
                    }
                    else if (message.getObjectId() == null && event.getChat_sender() != null && 
                             event.getChat_sender().equals(message.getChat_sender()) && 
                             event.getChat_message() != null && event.getChat_message().equals(message.getChat_message()) && 
                             java.lang.Math.abs(message.getChat_datesent().getTime() - event.getChat_datesent().getTime()) < OPTIMISTIC_MATCH_THRESHOLD_MS) {
                        // Fallback for an optimistic entry whose UUID does not match: same sender,
                        // same text, and sent less than 10 s apart. For example, a cached
                        // 12:00:00.000 and an event at 12:00:04.500 differ by 4,500 ms and match.
                        list.set(i, event);
                        found = true;
                        notifyUpdated(otherUserId, event);
                        break;
                    }
                }

                // With no match, the event goes before the first cached entry that was sent later.
                // For dates [1, 3, 5] and an event at 4, it lands at index 2, giving [1, 3, 4, 5].
                // An event with a null date, or one later than every entry, is appended.
                if (!found) {
                    boolean inserted = false;
                    for (int i = 0; i < list.size(); i++) {
                        MessagesClass current = list.get(i);
                        if (event.getChat_datesent() != null && current.getChat_datesent() != null && 
                            event.getChat_datesent().before(current.getChat_datesent())) {
                            list.add(i, event);
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted) {
                        list.add(event);
                    }
                    // Called inside the synchronized block, so listeners run while this list is
                    // locked.
                    notifyAdded(otherUserId, event);
                }
            }
        } catch (Exception e) {
            // Any failure, including conversion of the raw object, is logged and the event is
            // dropped without notifying listeners.
            AppLog.e(TAG, "Error handling live event", e);
        }
    }

    /**
     * For each incoming message, the first cached entry matching it replaces in place. Matches are
     * tried by objectId, then by client UUID, then by sender, text and time within 10 s when
     * either side lacks an objectId. Unmatched messages are appended, and the list is then sorted.
     * For example, a cache [A(id a), opt(uuid u)] merged with [B(id b, uuid u)] becomes [A, B].
     */
    private void mergeAndSortCache(LinkedList<MessagesClass> currentCache, LinkedList<MessagesClass> incomingList) {
        synchronized (currentCache) {
            for (MessagesClass incoming : incomingList) {
                boolean found = false;
                for (int i = 0; i < currentCache.size(); i++) {
                    MessagesClass current = currentCache.get(i);

                    if (incoming.getObjectId() != null && current.getObjectId() != null &&
                            incoming.getObjectId().equals(current.getObjectId())) {
                        currentCache.set(i, incoming);
                        found = true;
                    } else if (incoming.getClient_uuid() != null && current.getClient_uuid() != null &&
                               incoming.getClient_uuid().equals(current.getClient_uuid())) {
                        currentCache.set(i, incoming);
                        found = true;
                    } else if (incoming.getObjectId() == null || current.getObjectId() == null) {
                        if (incoming.getChat_sender() != null && current.getChat_sender() != null &&
                            incoming.getChat_sender().equals(current.getChat_sender()) &&
                            incoming.getChat_message() != null && incoming.getChat_message().equals(current.getChat_message()) &&
                            incoming.getChat_datesent() != null && current.getChat_datesent() != null &&
                            java.lang.Math.abs(incoming.getChat_datesent().getTime() - current.getChat_datesent().getTime()) < OPTIMISTIC_MATCH_THRESHOLD_MS) {
                            currentCache.set(i, incoming);
                            found = true;
                        }
                    }
                    // Stops at the first match, so one incoming message replaces at most one
                    // cached entry.
                    if (found) break;
                }
                if (!found) {
                    currentCache.add(incoming);
                }
            }

            // Collections.sort is stable, so equal dates keep their merge order. Null dates sort
            // first: [t5, null, t2] becomes [null, t2, t5].
            Collections.sort(currentCache, new Comparator<MessagesClass>() {
                @Override
                public int compare(MessagesClass o1, MessagesClass o2) {
                    if (o1.getChat_datesent() == null && o2.getChat_datesent() == null) return 0;
                    if (o1.getChat_datesent() == null) return -1;
                    if (o2.getChat_datesent() == null) return 1;
                    return o1.getChat_datesent().compareTo(o2.getChat_datesent());
                }
            });
        }
    }

    /**
     * Listeners are called directly without try/catch, so an exception from one stops the loop and
     * propagates to the caller.
     */
    private void notifyAdded(String otherUserId, MessagesClass message) {
        List<MessageListener> tListeners = mListeners.get(otherUserId);
        if (tListeners != null) {
            for (MessageListener listener : tListeners) {
                listener.onMessageAdded(otherUserId, message);
            }
        }
    }

    private void notifyUpdated(String otherUserId, MessagesClass message) {
        List<MessageListener> tListeners = mListeners.get(otherUserId);
        if (tListeners != null) {
            for (MessageListener listener : tListeners) {
                listener.onMessageUpdated(otherUserId, message);
            }
        }
    }





    /**
     * Finds the earliest non-null chat_datesent in the list and moves the cursor only when that is
     * earlier. With a cursor of 10:00, a page whose oldest message is 09:30 sets 09:30, while a
     * page whose oldest is 10:15 leaves 10:00.
     */
    private void advanceCursorFromPage(String otherUserId, List<MessagesClass> list) {
        Date oldest = null;
        for (MessagesClass m : list) {
            if (m != null && m.getChat_datesent() != null && (oldest == null || m.getChat_datesent().before(oldest))) {
                oldest = m.getChat_datesent();
            }
        }
        if (oldest != null) {
            Date current = mOldestPagedDate.get(otherUserId);
            if (current == null || oldest.before(current)) {
                mOldestPagedDate.put(otherUserId, oldest);
            }
        }
    }



    // One-line diagnostic of a message list: counts by sender, coin requests
    // and envelopes, and duplicate objectIds / requestIds.
    private void logHistoryDistribution(String reqId, String partnerId, String stage, List<MessagesClass> messages) {
        try {
            int mine = 0;
            int theirs = 0;
            int requests = 0;
            int envelopes = 0;
            Map<String, Integer> objectIds = new HashMap<>();
            Map<String, Integer> requestIds = new HashMap<>();
            for (MessagesClass m : messages) {
                if (m == null) continue;
                // Compares against the logged-in user. Without a session, every message counts as
                // theirs.
                if (myIdEquals(m.getChat_sender())) mine++;
                else theirs++;
                if (m.isIs_coin_request()) {
                    requests++;
                    // Request ids are counted only for coin requests, so dupReqIds lists only
                    // repeated coin requests.
                    bumpCount(requestIds, m.getRequest_id());
                }
                if (m.isIs_coin_envelope()) envelopes++;
                bumpCount(objectIds, m.getObjectId());
            }
            AppLog.d(TAG, "[REQ:" + reqId + "] history " + stage
                    + " partner=" + partnerId
                    + " total=" + messages.size()
                    + " mine=" + mine + " theirs=" + theirs
                    + " requests=" + requests + " envelopes=" + envelopes
                    + " dupObjIds=" + dupKeys(objectIds)
                    + " dupReqIds=" + dupKeys(requestIds));
        } catch (Exception ignored) {
            // Diagnostics must never affect the read path.
        }
    }

    // Same accounting for raw server pages, counted by sender.
    private void logRawPageDistribution(String reqId, String partnerId, String myId, List<ParseObject> objects) {
        try {
            int mine = 0;
            int theirs = 0;
            for (ParseObject o : objects) {
                if (o == null) continue;
                String sender = null;
                try {
                    sender = o.getString("chat_sender");
                } catch (Exception ignored) {
                    // Missing fields must not affect diagnostics.
                }
                // With a null myId, or a row whose sender cannot be read, the row counts as
                // theirs.
                if (myId != null && myId.equals(sender)) mine++;
                else theirs++;
            }
            AppLog.d(TAG, "[REQ:" + reqId + "] page partner=" + partnerId
                    + " raw=" + objects.size() + " mine=" + mine + " theirs=" + theirs);
        } catch (Exception ignored) {
            // Diagnostics must never affect the read path.
        }
    }

    /**
     * Null keys are skipped, so messages without an id are never reported as duplicates.
     */
    private void bumpCount(Map<String, Integer> counts, String key) {
        if (key == null) return;
        Integer c = counts.get(key);
        counts.put(key, c == null ? 1 : c + 1);
    }

    // Keys that appeared more than once, as "[keyxN,...]"; "[]" means no duplicates.
    private String dupKeys(Map<String, Integer> counts) {
        StringBuilder out = new StringBuilder("[");
        boolean first = true;
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            // Counts of 1 or less are skipped. For {a:1, b:3, c:2}, the result is "[bx3,cx2]" in
            // HashMap iteration order, not sorted.
            if (e.getValue() == null || e.getValue() <= 1) continue;
            if (!first) out.append(",");
            out.append(e.getKey()).append("x").append(e.getValue());
            first = false;
        }
        return out.append("]").toString();
    }



    /**
     * Returns false when there is no session or reading it throws.
     */
    private boolean myIdEquals(String userId) {
        try {
            String currentUserId = ParseUser.getCurrentUser() != null
                    ? ParseUser.getCurrentUser().getObjectId() : null;
            return currentUserId != null && currentUserId.equals(userId);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Server-side hide for a single message through a cloud function. The cache is not changed
     * here; forgetMessageForMe does the local removal.
     */
    public void deleteMessageForMe(
            String messageId,
            ParseCollectionCallback<ParseObject> callback
    ) {
        HashMap<String, Object> data = MapHelper.of("messageId", messageId);
        ParseApiClient.getInstance().callCloudFunction("deleteMessageForMe", data, callback);
    }

    // "Clear chat": clears the local cache and asks the server to queue
    // deletion of the whole conversation.
    public void deleteChatMessages(
            String currentUserId,
            String otherUserId,
            ParseCollectionCallback<ParseObject> callback
    ) {
        // The cache is emptied before the server call and is not restored if the call fails.
        // Listeners are not told about the clearing.
        clearCache(otherUserId);
        HashMap<String, Object> data = MapHelper.of("partnerUid", otherUserId);
        ParseApiClient.getInstance().callCloudFunctionForResult(
                "requestConversationDelete",
                data,
                new FunctionCallback<Map<String, Object>>() {
                    @Override
                    public void done(Map<String, Object> object, ParseException e) {
                        if (e == null && object != null && Boolean.TRUE.equals(object.get("queued"))) {
                            if (callback != null) callback.onSuccess();
                        } else if (callback != null) {
                            callback.onFailure(e != null ? e : new ParseException(-1, "Conversation delete was not queued"));
                        }
                    }
                }
        );
    }

    /**
     * Passes only the request id. Any coin accounting happens in the cloud function.
     */
    public void payCoinRequest(String requestId, ParseCollectionCallback<ParseObject> callback) {
        HashMap<String, Object> data = MapHelper.of("requestId", requestId);
        ParseApiClient.getInstance().callCloudFunction("payCoinRequest", data, callback);
    }

    /**
     * The note key is left out entirely when note is null. The amount is sent as given.
     */
    public void requestCoins(
            String targetId,
            int amount,
            String note,
            ParseCollectionCallback<ParseObject> callback
    ) {
        HashMap<String, Object> data = MapHelper.of("targetId", targetId);
        data.put("amount", amount);
        if (note != null) data.put("note", note);
        ParseApiClient.getInstance().callCloudFunction("requestCoins", data, callback);
    }


    /**
     * Same payload shape as requestCoins, but the target is sent under receiverId.
     */
    public void sendCoinEnvelope(
            String targetId,
            int amount,
            String note,
            ParseCollectionCallback<ParseObject> callback
    ) {
        HashMap<String, Object> data = MapHelper.of("receiverId", targetId);
        data.put("amount", amount);
        if (note != null) data.put("note", note);
        ParseApiClient.getInstance().callCloudFunction("sendCoinEnvelope", data, callback);
    }

    /**
     * Both ids go into the payload as given, including null values.
     */
    public void claimCoinEnvelope(
            String envelopeId,
            String messageId,
            ParseCollectionCallback<ParseObject> callback
    ) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("envelopeId", envelopeId);
        data.put("messageId", messageId);
        ParseApiClient.getInstance().callCloudFunction("claimCoinEnvelope", data, callback);
    }

    // Sends a typing signal to the partner through a cloud function.
    public void sendTyping(String partnerId, ParseCollectionCallback<ParseObject> callback) {
        HashMap<String, Object> data = MapHelper.of("peerUid", partnerId);
        ParseApiClient.getInstance().callCloudFunction("sendTyping", data, callback);
    }

    // Asks the server for the partner's typing state.
    public void checkTyping(String partnerId, FunctionCallback<Map<String, Object>> callback) {
        HashMap<String, Object> data = MapHelper.of("peerUid", partnerId);
        ParseApiClient.getInstance().callCloudFunctionForResult("checkTyping", data, callback);
    }

    /**
     * The cloud function takes no parameters, so an empty map is sent.
     */
    public void getVoiceQuotaStatus(FunctionCallback<Map<String, Object>> callback) {
        HashMap<String, Object> data = new HashMap<>();
        ParseApiClient.getInstance().callCloudFunctionForResult("getVoiceQuotaStatus", data, callback);
    }


    /**
     * The image is uploaded first, under a name built from the current millisecond time. The
     * message is trimmed, and a blank or null message becomes "". Nothing enters the cache until
     * the upload succeeds; an upload failure goes only to the callback.
     */
    public void uploadAndSendImage(
            String currentUserId,
            String otherUserId,
            byte[] imageData,
            String message,
            ParseCollectionCallback<ParseObject> callback
    ) {
        String fileName = "chat_" + System.currentTimeMillis() + ".jpg";
        final ParseFile parseFile = new ParseFile(fileName, imageData);
        parseFile.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    String url = parseFile.getUrl();
                    String cleanMessage = (message != null && !message.trim().isEmpty()) ? message.trim() : "";
                    sendImage(currentUserId, otherUserId, url, cleanMessage, callback);
                } else {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Inserts an optimistic message and notifies listeners immediately, then writes the server
     * row. The row carries the same client_uuid so the live copy can replace the optimistic one.
     * The row id is a separate random UUID.
     */
    public void sendImage(
            String currentUserId,
            String otherUserId,
            String imageUrl,
            String message,
            ParseCollectionCallback<ParseObject> callback
    ) {
        java.util.Date dateNow = new java.util.Date();
        final String clientUuid = UUID.randomUUID().toString();

        final MessagesClass optimisticMsg = new MessagesClass();
        optimisticMsg.setClient_uuid(clientUuid);
        optimisticMsg.setChat_datesent(dateNow);
        optimisticMsg.setChat_dateseen(dateNow);
        optimisticMsg.setChat_sender(currentUserId);
        optimisticMsg.setChat_receiver(otherUserId);
        optimisticMsg.setChat_message(message);
        optimisticMsg.setChat_image(imageUrl);
        optimisticMsg.setChat_media("yes");
        optimisticMsg.setChat_seenchat("no");
        // The hidden-for-me filters hide a message only when these fields equal the current user's
        // id.
        optimisticMsg.setDelete_sender("delete");
        optimisticMsg.setDelete_receiver("delete");

        insertOptimisticMessage(otherUserId, optimisticMsg);

        java.util.Map<String, Object> messageMap = new java.util.HashMap<>();
        messageMap.put("chat_datesent", dateNow);
        messageMap.put("client_uuid", clientUuid);
        messageMap.put("chat_dateseen", dateNow);
        messageMap.put("chat_sender", currentUserId);
        messageMap.put("chat_receiver", otherUserId);
        messageMap.put("chat_message", message);
        messageMap.put("chat_image", imageUrl);
        messageMap.put("chat_media", "yes");
        messageMap.put("chat_seenchat", "no");
        messageMap.put("delete_sender", "delete");
        messageMap.put("delete_receiver", "delete");

        ParseApiClient.getInstance().upsert("messages", UUID.randomUUID().toString(), messageMap, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onSuccess() {
                java.util.Map<String, Object> chatMap = new java.util.HashMap<>();
                chatMap.put("user_datesent", new java.util.Date());
                chatMap.put("user_sender", currentUserId);
                chatMap.put("user_receiver", otherUserId);
                // The summary text falls back to "[Media]" when there is no caption.
                chatMap.put("user_message", message != null && !message.isEmpty() ? message : "[Media]");
                chatMap.put("user_unread", "0");

                // refreshChats runs whether the summary write succeeds or fails.
                upsertUserChatEntry(currentUserId, otherUserId, chatMap, new ParseCollectionCallback<ParseObject>() {
                    @Override
                    public void onSuccess() {
                        SocialRepository.getInstance().refreshChats();
                    }

                    @Override
                    public void onFailure(com.parse.ParseException t) {
                        SocialRepository.getInstance().refreshChats();
                    }
                });

                // The caller's success fires once the message row is written, without waiting for
                // the summary write.
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(com.parse.ParseException t) {
                // Removes the optimistic entry and reloads history only when a cache exists for
                // the partner. Listeners get no onMessageDeleted; the reload's onHistoryLoaded
                // delivers the corrected list.
                LinkedList<MessagesClass> list = mMessageCache.get(otherUserId);
                if (list != null) {
                    synchronized (list) {
                        list.remove(optimisticMsg);
                    }
                    loadHistory(currentUserId, otherUserId);
                }
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
    }

    public void uploadAndSendVoice(
            String currentUserId,
            String otherUserId,
            byte[] voiceData,
            int durationSec,
            String waveform,
            ParseCollectionCallback<ParseObject> callback
    ) {
        // A null, empty or oversized payload is refused with the same "Voice file too large"
        // error. Exactly 1,048,576 bytes passes, and 1,048,577 is refused.
        if (voiceData == null || voiceData.length == 0 || voiceData.length > VOICE_MAX_BYTES) {
            if (callback != null) {
                callback.onFailure(new ParseException(-1, "Voice file too large"));
            }
            return;
        }
        String fileName = "voice_" + System.currentTimeMillis() + ".m4a";
        final ParseFile parseFile = new ParseFile(fileName, voiceData);
        parseFile.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    sendVoice(currentUserId, otherUserId, parseFile.getUrl(), durationSec, waveform, callback);
                } else {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Same flow as sendImage with voice fields. A fixed placeholder is used as both the message
     * text and the summary text, so the text fallback in the matchers compares placeholders.
     */
    public void sendVoice(
            String currentUserId,
            String otherUserId,
            String voiceUrl,
            int durationSec,
            String waveform,
            ParseCollectionCallback<ParseObject> callback
    ) {
        java.util.Date dateNow = new java.util.Date();
        final String clientUuid = UUID.randomUUID().toString();

        final MessagesClass optimisticMsg = new MessagesClass();
        optimisticMsg.setClient_uuid(clientUuid);
        optimisticMsg.setChat_datesent(dateNow);
        optimisticMsg.setChat_dateseen(dateNow);
        optimisticMsg.setChat_sender(currentUserId);
        optimisticMsg.setChat_receiver(otherUserId);
        optimisticMsg.setChat_message("[Voice message]");
        optimisticMsg.setChat_voice(voiceUrl);
        optimisticMsg.setChat_duration_sec(durationSec);
        optimisticMsg.setChat_waveform(waveform);
        optimisticMsg.setChat_media("voice");
        optimisticMsg.setChat_seenchat("no");
        optimisticMsg.setDelete_sender("delete");
        optimisticMsg.setDelete_receiver("delete");

        insertOptimisticMessage(otherUserId, optimisticMsg);

        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put("chat_datesent", dateNow);
        messageMap.put("client_uuid", clientUuid);
        messageMap.put("chat_dateseen", dateNow);
        messageMap.put("chat_sender", currentUserId);
        messageMap.put("chat_receiver", otherUserId);
        messageMap.put("chat_message", "[Voice message]");
        messageMap.put("chat_voice", voiceUrl);
        messageMap.put("chat_duration_sec", durationSec);
        messageMap.put("chat_waveform", waveform);
        messageMap.put("chat_media", "voice");
        messageMap.put("chat_seenchat", "no");
        messageMap.put("delete_sender", "delete");
        messageMap.put("delete_receiver", "delete");

        ParseApiClient.getInstance().upsert("messages", UUID.randomUUID().toString(), messageMap, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onSuccess() {
                Map<String, Object> chatMap = new HashMap<>();
                chatMap.put("user_datesent", new Date());
                chatMap.put("user_sender", currentUserId);
                chatMap.put("user_receiver", otherUserId);
                chatMap.put("user_message", "[Voice message]");
                chatMap.put("user_unread", "0");

                upsertUserChatEntry(currentUserId, otherUserId, chatMap, new ParseCollectionCallback<ParseObject>() {
                    @Override
                    public void onSuccess() {
                        SocialRepository.getInstance().refreshChats();
                    }

                    @Override
                    public void onFailure(ParseException t) {
                        SocialRepository.getInstance().refreshChats();
                    }
                });

                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(ParseException t) {
                LinkedList<MessagesClass> list = mMessageCache.get(otherUserId);
                if (list != null) {
                    synchronized (list) {
                        list.remove(optimisticMsg);
                    }
                    loadHistory(currentUserId, otherUserId);
                }
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
    }

    /**
     * Same optimistic flow as sendImage without media fields. The summary uses the raw message
     * text, with no placeholder when it is empty.
     */
    public void sendMessage(
            String currentUserId,
            String otherUserId,
            String message,
            ParseCollectionCallback<ParseObject> callback
    ) {
        java.util.Date dateNow = new java.util.Date();
        // Used only in the failure log line.
        final String reqId = MapHelper.randomHex(0, 8);
        final String clientUuid = UUID.randomUUID().toString();

        final MessagesClass optimisticMsg = new MessagesClass();
        optimisticMsg.setClient_uuid(clientUuid);
        optimisticMsg.setChat_datesent(dateNow);
        optimisticMsg.setChat_dateseen(dateNow);
        optimisticMsg.setChat_sender(currentUserId);
        optimisticMsg.setChat_receiver(otherUserId);
        optimisticMsg.setChat_message(message);
        optimisticMsg.setChat_seenchat("no");
        optimisticMsg.setDelete_sender("delete");
        optimisticMsg.setDelete_receiver("delete");

        insertOptimisticMessage(otherUserId, optimisticMsg);

        Map<String, Object> optimisticMap = new HashMap<>();
        optimisticMap.put("chat_datesent", dateNow);
        optimisticMap.put("client_uuid", clientUuid);
        optimisticMap.put("chat_dateseen", dateNow);
        optimisticMap.put("chat_sender", currentUserId);
        optimisticMap.put("chat_receiver", otherUserId);
        optimisticMap.put("chat_message", message);
        optimisticMap.put("chat_seenchat", "no");
        optimisticMap.put("delete_sender", "delete");
        optimisticMap.put("delete_receiver", "delete");

        ParseApiClient.getInstance().upsert("messages", UUID.randomUUID().toString(), optimisticMap, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onSuccess() {
                java.util.Map<String, Object> chatMap = new java.util.HashMap<>();
                chatMap.put("user_datesent", new java.util.Date());
                chatMap.put("user_sender", currentUserId);
                chatMap.put("user_receiver", otherUserId);
                chatMap.put("user_message", message);
                chatMap.put("user_unread", "0");

                upsertUserChatEntry(currentUserId, otherUserId, chatMap, new ParseCollectionCallback<ParseObject>() {
                    @Override
                    public void onSuccess() {
                        SocialRepository.getInstance().refreshChats();
                    }

                    @Override
                    public void onFailure(com.parse.ParseException t) {
                        SocialRepository.getInstance().refreshChats();
                    }
                });

                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(com.parse.ParseException t) {
                AppLog.d("Discovery_Trace", "[REQ:" + reqId + "] sendMessage END success=false error=" + t.getMessage());
                // Rollback optimistic item on failure
                LinkedList<MessagesClass> list = mMessageCache.get(otherUserId);
                if (list != null) {
                    synchronized (list) {
                        list.remove(optimisticMsg);
                    }
                    loadHistory(currentUserId, otherUserId);
                }
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
    }

    // Adds the message to the cache right away, before the server confirms it
    public void insertOptimisticMessage(String otherUserId, MessagesClass message) {
        LinkedList<MessagesClass> list = mMessageCache.get(otherUserId);
        if (list == null) {
            list = new LinkedList<>();
            mMessageCache.put(otherUserId, list);
        }
        synchronized (list) {
            list.add(message);
        }
        notifyAdded(otherUserId, message);
    }

    /**
     * The lists passed to onHistoryLoaded are copies, but the MessagesClass objects in them are
     * the same instances held in the cache.
     */
    public interface MessageListener {
        void onMessageAdded(String otherUserId, MessagesClass message);
        void onMessageUpdated(String otherUserId, MessagesClass message);
        void onMessageDeleted(String otherUserId, String objectId);
        void onHistoryLoaded(String otherUserId, List<MessagesClass> messages);
    }

    // Clears the cached messages and the pagination cursor for a partner.
    public void clearCache(String otherUserId) {
        // The list is emptied in place rather than removed, so the subscription keeps running and
        // live events refill it. Listeners are not notified.
        LinkedList<MessagesClass> list = mMessageCache.get(otherUserId);
        if (list != null) {
            synchronized (list) {
                list.clear();
            }
        }
        mOldestPagedDate.remove(otherUserId);
    }

    /**
     * Afterwards, loadMoreHistory falls back to each caller's beforeDate.
     */
    public void clearAllPaginationCursors() {
        mOldestPagedDate.clear();
    }

    /**
     * The tracked cursor wins over beforeDate. When both are null, only onComplete runs. The query
     * uses less-than-or-equal, so the boundary message comes back again and is deduplicated by the
     * merge. Listeners are not notified by this path.
     */
    public void loadMoreHistory(String currentUserId, String otherUserId, Date beforeDate, int limit, Runnable onComplete) {
        final String reqId = MapHelper.randomHex(0, 8);
        final Date trackedCursor = mOldestPagedDate.get(otherUserId);
        final Date hist = trackedCursor != null ? trackedCursor : beforeDate;

        if (hist == null) {
            AppLog.d(TAG, "[REQ:" + reqId + "] loadMoreHistory SKIP partner=" + otherUserId
                    + " reason=null-cursor");
            if (onComplete != null) onComplete.run();
            return;
        }

        AppLog.d(TAG, "[REQ:" + reqId + "] loadMoreHistory START partner=" + otherUserId
                + " before=" + hist.getTime() + " limit=" + limit
                + (trackedCursor != null ? " src=tracked" : " src=caller"));

        ParseQuery<ParseObject> inbound = ParseQuery.getQuery("messages");
        inbound.whereEqualTo("chat_receiver", currentUserId);
        inbound.whereEqualTo("chat_sender", otherUserId);
        inbound.whereNotEqualTo("delete_receiver", currentUserId);
        // Inclusive bound: a message sent exactly at hist is fetched again on every page until the
        // stall guard moves the cursor past it.
        inbound.whereLessThanOrEqualTo("chat_datesent", hist);

        ParseQuery<ParseObject> outbound = ParseQuery.getQuery("messages");
        outbound.whereEqualTo("chat_receiver", otherUserId);
        outbound.whereEqualTo("chat_sender", currentUserId);
        outbound.whereNotEqualTo("delete_sender", currentUserId);
        outbound.whereLessThanOrEqualTo("chat_datesent", hist);

        List<ParseQuery<ParseObject>> queries = Arrays.asList(inbound, outbound);
        ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
        mainQuery.orderByDescending("chat_datesent");
        mainQuery.setLimit(limit);

        mainQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // Raw page diagnostics, recorded before any filtering.
                if (e == null && objects != null) {
                    logRawPageDistribution(reqId, otherUserId, currentUserId, objects);
                }
                // onComplete runs on every path, including errors and empty pages. The cache is
                // changed only when a non-empty page arrives.
                if (e == null && !objects.isEmpty()) {
                    String currentUserObjectId = ParseUser.getCurrentUser() != null ? ParseUser.getCurrentUser().getObjectId() : currentUserId;
                    LinkedList<MessagesClass> historyList = new LinkedList<>();
                    for (int i = objects.size() - 1; i >= 0; i--) {
                        try {
                            MessagesClass msg = ParseUtilities.toObjectSafely(objects.get(i), MessagesClass.class);
                            // Same hidden-for-me filter as the other loaders, but hidden ids are
                            // not evicted from the cache.
                            if (!currentUserObjectId.equals(msg.getDelete_sender()) && !currentUserObjectId.equals(msg.getDelete_receiver())) {
                                historyList.add(msg);
                            }
                        } catch (Exception ex) {
                            AppLog.e(TAG, "Error parsing paginated item", ex);
                        }
                    }

                    LinkedList<MessagesClass> currentCache = mMessageCache.get(otherUserId);
                    if (currentCache == null) {
                        currentCache = new LinkedList<>();
                        mMessageCache.put(otherUserId, currentCache);
                    }
                    // Count rows the cache didn't already hold. If none are new,
                    // the cursor is stepped back 1 ms below so the next load
                    // doesn't stall on the same boundary.
                    int incoming = 0;
                    // Matches only by objectId, so a row without one always counts as new.
                    for (MessagesClass hm : historyList) {
                        boolean alreadyHeld = false;
                        for (MessagesClass cm : currentCache) {
                            if (hm.getObjectId() != null && hm.getObjectId().equals(cm.getObjectId())) {
                                alreadyHeld = true;
                                break;
                            }
                        }
                        if (!alreadyHeld) incoming++;
                    }
                    mergeAndSortCache(currentCache, historyList);
                    logHistoryDistribution(reqId, otherUserId, "paged", currentCache);
                    // Move the cursor to the oldest message of this page.
                    advanceCursorFromPage(otherUserId, historyList);
                    // Example: the cursor is 10:00:00.000 and the page returns only the
                    // already-held message at that instant, so incoming is 0. The cursor becomes
                    // 09:59:59.999, and the next query skips that message.
                    if (incoming == 0) {
                        Date tracked = mOldestPagedDate.get(otherUserId);
                        if (tracked != null) {
                            mOldestPagedDate.put(otherUserId, new Date(tracked.getTime() - 1));
                            AppLog.d(TAG, "[REQ:" + reqId + "] loadMore stall guard partner=" + otherUserId
                                    + " cursor=" + (tracked.getTime() - 1));
                        }
                    }
                    if (onComplete != null) onComplete.run();
                } else {
                    if (onComplete != null) onComplete.run();
                }
            }
        });
    }
}
