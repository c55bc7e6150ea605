/*
 * Keeps an ordered in-memory list of Parse objects that match one query. An initial background
 * fetch fills the list, and a subscription on one process-wide LiveQuery client patches it on
 * create, update and delete events. Static state holds the shared client, its lazily built
 * connection listener, weak references to subscribed instances and a session error handler, and
 * the listeners mirror connection state into Application.liveQueryConnected. Callers call
 * subscribe with a callback first; resubscribe only acts while subscribed and connected, and
 * unsubscribe clears the flag so late fetch results are dropped. isKnownTransientSocketCause and
 * isTransientParseCode only decide whether a failure is logged as a warning or an error.
 */
package com.talrivex.xcodedevelopers.Parse;

import android.os.Handler;
import android.os.Looper;

import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.PerformanceLogger;
import com.talrivex.xcodedevelopers.Main.Application;
import com.parse.FindCallback;
import com.parse.LiveQueryBridge;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.livequery.LiveQueryException;
import com.parse.livequery.ParseLiveQueryClient;
import com.parse.livequery.ParseLiveQueryClientCallbacks;
import com.parse.livequery.SubscriptionHandling;

import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * LiveQuery wrapper that shares a single client connection between all instances.
 */
public class ParseLiveQuery<T extends ParseObject> {
    /**
     * True when the throwable chain suggests transient network/socket failure
     * (including SDK-wrapped disconnect), not a logic bug we should treat as errors.
     */
    public static boolean isKnownTransientSocketCause(Throwable error) {
        // A null throwable is never treated as transient.
        if (error == null) {
            return false;
        }
        Throwable cur = error;
        int depth = 0;
        // Checks the error itself and at most three causes; for example, a wrapper whose cause's
        // cause is an UnknownHostException matches at depth 2, but a match at depth 4 is never
        // examined. The loop also ends early when getCause returns null.
        while (cur != null && depth < 4) {
            if (cur instanceof UnknownHostException) {
                return true;
            }
            if (cur instanceof SocketTimeoutException) {
                return true;
            }
            if (cur instanceof ConnectException) {
                return true;
            }
            if (cur instanceof NoRouteToHostException) {
                return true;
            }
            String m = cur.getMessage();
            if (m != null) {
                // Lowercasing with Locale.US keeps the substring match independent of the device
                // locale, where some languages map letters differently.
                String lower = m.toLowerCase(Locale.US);
                if (lower.contains("software caused connection abort")
                        || lower.contains("connection abort")
                        || lower.contains("failed to connect")
                        || lower.contains("connection timed out")
                        || lower.contains("connect timed out")
                        || lower.contains("not connected")
                        || lower.contains("disconnected")
                        || lower.contains("network is unreachable")
                        || lower.contains("no address associated with hostname")) {
                    return true;
                }
            }
            // The message checks run before moving to the cause, so a generic wrapper whose own
            // message says "disconnected" already counts as transient.
            cur = cur.getCause();
            depth++;
        }
        return false;
    }

    private static final String            TAG          = "ParseLiveQuery";
    /**
     * Created lazily in getSharedClient and dropped by disconnectSharedClient or
     * forceResetForTesting; those methods all hold the class lock.
     */
    private static       ParseLiveQueryClient sLiveQueryClient;
    /**
     * Built once and reused, so a client created after a disconnect gets the same listener
     * instance registered.
     */
    private static       ParseLiveQueryClientCallbacks sClientStateCallback;
    /**
     * Weak references let instances that were never unsubscribed be garbage collected; subscribe
     * adds entries and unsubscribe removes them while synchronized on this list.
     */
    private static final List<WeakReference<ParseLiveQuery<?>>> sActiveInstances = new ArrayList<>();
    /**
     * A copy-on-write list lets the for-each loops below keep iterating even if the list changes
     * meanwhile; getDataSet returns this same list, so callers see every later change.
     */
    private final List<T>      dataSet = new CopyOnWriteArrayList<>();
    /**
     * Main-thread handler; every LiveQuery event handler posts its list and flag changes here.
     */
    private final Handler      handler = new Handler(Looper.getMainLooper());
    private final ParseQuery<T> query;
    /**
     * Set true by subscribe and by the onSubscribe callback, false by unsubscribe and
     * onUnsubscribe; both fetch callbacks check it so results arriving after unsubscribe are
     * ignored.
     */
    private boolean            isSubscribed;
    /**
     * True from subscribe until the initial fetch finishes, whether it succeeds or fails; volatile
     * because isLoading() may be read from another thread.
     */
    private volatile boolean   isLoading = false;
    private ParseLiveQueryCallback<T> mCallback;
    /**
     * Non-null means handlers are bound to a live subscription; resubscribe subscribes again only
     * while this is null.
     */
    private SubscriptionHandling<T> mSubscription;

    /**
     * Notified when the initial fetch fails with an invalid session token.
     */
    public interface SessionErrorHandler {
        void onInvalidSessionToken();
    }

    /**
     * Only one handler is kept; with none set, an invalid session still triggers logout but nobody
     * is notified.
     */
    private static SessionErrorHandler sSessionErrorHandler;

    public ParseLiveQuery(ParseQuery<T> query) {
        this.query = query;
    }

    /**
     * The callback is captured once here, so replacing mCallback later does not change handlers
     * already bound to this subscription.
     */
    private void bindEventHandlers(SubscriptionHandling<T> subscription) {
        final ParseLiveQueryCallback<T> cb = mCallback;
        subscription.handleSubscribe(new SubscriptionHandling.HandleSubscribeCallback<T>() {
            @Override
            public void onSubscribe(ParseQuery<T> query) {
                AppLog.d("LiveQuery", "Subscribed to " + query.getClassName() + " query");
                // Flag writes are posted so they happen on the main thread, the same place the
                // event handlers touch state.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        isSubscribed = true;
                        Application.liveQueryConnected = true;
                    }
                });
            }
        });
        subscription.handleUnsubscribe(new SubscriptionHandling.HandleUnsubscribeCallback<T>() {
            @Override
            public void onUnsubscribe(ParseQuery<T> query) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        isSubscribed = false;
                    }
                });
            }
        });
        subscription.handleError(new SubscriptionHandling.HandleErrorCallback<T>() {
            @Override
            public void onError(final ParseQuery<T> query, final LiveQueryException error) {
                PerformanceLogger.end(0L, "LiveQuery.onError(" + query.getClassName() + ")", "fail");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Application.liveQueryConnected = false;
                        AppLog.e(TAG, "LiveQuery subscription error for " + query.getClassName(), error);
                    }
                });
            }
        });
        subscription.handleEvent(SubscriptionHandling.Event.CREATE, new SubscriptionHandling.HandleEventCallback<T>() {
            @Override
            public void onEvent(ParseQuery<T> query, final T object) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dedup: skip if an object with the same objectId already exists
                        for (T existing : dataSet) {
                            if (existing.getObjectId() != null && object.getObjectId() != null
                                    && existing.getObjectId().equals(object.getObjectId())) {
                                return;
                            }
                        }
                        // New objects go to the front, and the callback gets the same index 0 it
                        // was inserted at.
                        dataSet.add(0, object);
                        cb.onCreate(0, object);
                    }
                });
            }
        });
        subscription.handleEvent(SubscriptionHandling.Event.UPDATE, new SubscriptionHandling.HandleEventCallback<T>() {
            @Override
            public void onEvent(final ParseQuery<T> query, final T object) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Linear search by objectId; the first matching position wins.
                        int position = -1;
                        for (int i = 0; i < dataSet.size(); i++) {
                            if (object.getObjectId().equals(dataSet.get(i).getObjectId())) {
                                position = i;
                                break;
                            }
                        }
                        if (position != -1) {
                            dataSet.set(position, object);
                            // Extra diagnostic logging applies only to the "users" class and does
                            // not change behavior.
                            if ("users".equals(query.getClassName())) {
                                AppLog.d(TAG, "[PRESENCE-MISMATCH] LiveQuery UPDATE delivered for users objectId="
                                        + object.getObjectId()
                                        + " user_status=" + object.getString("user_status")
                                        + " user_online=" + (object.getDate("user_online") != null
                                        ? object.getDate("user_online").getTime() : "null"));
                            }
                            cb.onUpdate(position, object);
                        } else {
                            // Fallback: if update not found, add it
                            dataSet.add(0, object);
                            cb.onCreate(0, object);
                        }
                    }
                });
            }
        });
        subscription.handleEvent(SubscriptionHandling.Event.DELETE, new SubscriptionHandling.HandleEventCallback<T>() {
            @Override
            public void onEvent(ParseQuery<T> query, final T object) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A delete for an id not in the list is ignored and no callback fires.
                        int position = -1;
                        for (int i = 0; i < dataSet.size(); i++) {
                            if (object.getObjectId().equals(dataSet.get(i).getObjectId())) {
                                position = i;
                                break;
                            }
                        }
                        if (position != -1) {
                            dataSet.remove(position);
                            cb.onDelete(position, object);
                        }
                    }
                });
            }
        });
    }

    /**
     * Holding the class lock stops getSharedClient from handing out the client while it is being
     * dropped; the next call creates a fresh client.
     */
    public static synchronized void disconnectSharedClient() {
        if (sLiveQueryClient != null) {
            // A failing disconnect() is logged and treated as non-fatal; the client is dropped regardless.
            try {
                sLiveQueryClient.disconnect();
            } catch (Exception e) {
                AppLog.e(TAG, "Failed to disconnect shared client", e);
            }
            sLiveQueryClient = null;
            // Reset global status since the client is gone
            com.talrivex.xcodedevelopers.Main.Application.liveQueryConnected = false;
        }
    }

    /**
     * Disconnects the shared LiveQuery client, silently ignoring failures,
     * and clears all tracked instances.
     */
    public static synchronized void forceResetForTesting() {
        // Unlike disconnectSharedClient, failures are swallowed without logging and the tracked
        // instance list is also emptied.
        if (sLiveQueryClient != null) {
            try {
                sLiveQueryClient.disconnect();
            } catch (Exception ignored) {}
            sLiveQueryClient = null;
        }
        sActiveInstances.clear();
        Application.liveQueryConnected = false;
    }

    /**
     * Not synchronized itself; its only caller, getSharedClient, already holds the class lock,
     * which keeps the listener from being built twice.
     */
    private static ParseLiveQueryClientCallbacks getClientStateCallback() {
        if (sClientStateCallback == null) {
            sClientStateCallback = new ParseLiveQueryClientCallbacks() {
                @Override
                public void onLiveQueryClientConnected(ParseLiveQueryClient client) {
                    AppLog.i("LiveQuery", "WebSocket connected to " + LiveQueryBridge.server());
                    AppLog.d(TAG, "LiveQuery WebSocket Connected successfully.");
                    // A new main-looper Handler is created because this static listener has no
                    // instance handler to post to.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Application.liveQueryConnected = true;
                        }
                    });
                }

                @Override
                public void onLiveQueryClientDisconnected(ParseLiveQueryClient client, boolean userInitiated) {
                    // Reconnection is left to the Parse SDK; no manual resubscribe here.
                    AppLog.w("LiveQuery", "WebSocket disconnected. UserInitiated: " + userInitiated);
                    if (!userInitiated) {
                        AppLog.w(TAG, "LiveQuery Disconnected unexpectedly. Library will auto-reconnect.");
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() { Application.liveQueryConnected = false; }
                    });
                }

                @Override
                public void onLiveQueryError(ParseLiveQueryClient client, LiveQueryException reason) {
                    AppLog.e(TAG, "LiveQuery Server Error: " + (reason != null ? reason.getMessage() : "null"));
                }

                @Override
                public void onSocketError(ParseLiveQueryClient client, Throwable reason) {
                    String name = reason != null ? reason.getClass().getSimpleName() : "null";
                    String msg = reason != null ? reason.getMessage() : "null";
                    // Transient socket failures are logged as a short warning without a stack
                    // trace; anything else is logged as an error with the throwable.
                    if (isKnownTransientSocketCause(reason)) {
                        AppLog.w(TAG, "WebSocket transient: " + name + ": " + msg);
                    } else {
                        AppLog.e(TAG, "WebSocket error: " + msg, reason);
                    }
                }
            };
        }
        return sClientStateCallback;
    }

    /**
     * Returns strong references to instances still reachable and removes cleared references as it
     * iterates; it changes sActiveInstances, which subscribe and unsubscribe guard with the list's
     * own monitor.
     */
    private static List<ParseLiveQuery<?>> getLiveInstances() {
        List<ParseLiveQuery<?>> instances = new ArrayList<>();
        Iterator<WeakReference<ParseLiveQuery<?>>> iterator = sActiveInstances.iterator();
        while (iterator.hasNext()) {
            WeakReference<ParseLiveQuery<?>> ref = iterator.next();
            ParseLiveQuery<?> instance = ref.get();
            if (instance != null) {
                instances.add(instance);
            } else {
                iterator.remove();
            }
        }
        return instances;
    }

    /**
     * Lazily creates the client and registers the shared listener exactly once per client.
     */
    private static synchronized ParseLiveQueryClient getSharedClient() {
        if (sLiveQueryClient == null) {
            sLiveQueryClient = ParseLiveQueryClient.Factory.getClient();
            sLiveQueryClient.registerListener(getClientStateCallback());
        }
        return sLiveQueryClient;
    }

    public static void setSessionErrorHandler(SessionErrorHandler handler) {
        sSessionErrorHandler = handler;
    }

    public List<T> getDataSet() {
        return dataSet;
    }

    public ParseQuery<T> getQuery() {
        return query;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    /**
     * On reconnect: refresh snapshot without tearing down subscription.
     */
    public synchronized void resubscribe() {
        // Does nothing unless subscribe was called and not undone by unsubscribe.
        if (!isSubscribed) return;

        // While the socket is down, no refresh is attempted; reconnection is left to the SDK.
        if (!Application.liveQueryConnected) {
            AppLog.d(TAG, "resubscribe: WebSocket not connected — deferring to library reconnect.");
            return;
        }

        query.findInBackground(new FindCallback<T>() {
            @Override
            public void done(List<T> objects, ParseException e) {
                // Checked again because unsubscribe may run before the refresh result arrives.
                if (!isSubscribed) return;
                if (e == null && objects != null) {
                    // Remove cached objects no longer in the fresh result set,
                    // then merge fresh objects (matching by objectId to avoid duplicates).
                    java.util.List<T> toRemove = new java.util.ArrayList<>();
                    // First pass: collect cached objects whose id is absent from the fresh
                    // results. Objects with a null id are always kept.
                    for (T existing : dataSet) {
                        if (existing.getObjectId() == null) continue;
                        boolean stillPresent = false;
                        for (T fresh : objects) {
                            if (existing.getObjectId().equals(fresh.getObjectId())) { stillPresent = true; break; }
                        }
                        if (!stillPresent) toRemove.add(existing);
                    }
                    // Example: cache [A,B,C] and fresh [B,D]. A and C are removed giving [B] with
                    // before = 1; B is replaced in place and D appended, giving [B,D] and
                    // onSnapshotSizeChanged(1, 2).
                    dataSet.removeAll(toRemove);
                    int before = dataSet.size();
                    // Replacing an object in place does not set changed, so if the ids are
                    // identical no callback fires even though the objects were swapped.
                    boolean changed = !toRemove.isEmpty();
                    for (T fresh : objects) {
                        boolean found = false;
                        for (int i = 0; i < dataSet.size(); i++) {
                            if (dataSet.get(i).getObjectId() != null && fresh.getObjectId() != null && dataSet.get(i).getObjectId().equals(fresh.getObjectId())) {
                                dataSet.set(i, fresh); found = true; break;
                            }
                        }
                        if (!found) { dataSet.add(fresh); changed = true; }
                    }
                    // before is measured after removals, so the reported size change only reflects
                    // additions.
                    if (mCallback != null && changed) {
                        mCallback.onSnapshot(dataSet);
                        mCallback.onSnapshotSizeChanged(before, dataSet.size());
                    }
                }
            }
        });

        try {
            // Subscribes on the shared client only when no subscription is held, binding handlers
            // using the current mCallback.
            if (mSubscription == null) {
                // Subscribes only when no subscription is held, such as after the synchronous
                // subscribe in subscribe() threw.
                SubscriptionHandling<T> subscription = getSharedClient().subscribe(query);
                bindEventHandlers(subscription);
                mSubscription = subscription;
            }
        } catch (Exception e) {
            if (isKnownTransientSocketCause(e)) {
                AppLog.w(TAG, "Parse SDK error during resubscribe. Library will auto-reconnect. ["
                        + e.getClass().getSimpleName() + ": " + e.getMessage() + "]");
            } else {
                AppLog.e(TAG, "Parse SDK error during resubscribe. Library will auto-reconnect.", e);
            }
        }
    }

    public void subscribe(final ParseLiveQueryCallback<T> callback) {
        // The callback and flags are set before the fetch starts, so the isSubscribed check in
        // done passes for this fetch.
        final long subStart = PerformanceLogger.start();
        mCallback = callback;
        isSubscribed = true;
        isLoading = true;

        // Initial fetch
        query.findInBackground(new FindCallback<T>() {
            @Override
            public void done(List<T> objects, ParseException e) {
                // Ignore late initial-fetch callbacks after unsubscribe.
                if (!isSubscribed) return;

                // An invalid session logs the user out in the background and notifies the session
                // handler; onError is not called in this case.
                if (e != null && e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                    // Invalid stored session — drop the cached token and notify the handler
                    isLoading = false;
                    ParseUser.logOutInBackground();
                    if (sSessionErrorHandler != null) {
                        sSessionErrorHandler.onInvalidSessionToken();
                    }
                    return;
                }

                if (e == null) {
                    isLoading = false;
                    // A null result list is treated as empty.
                    if (objects == null) objects = new ArrayList<T>();

                    // Keep items already in dataSet (e.g. delivered by a LiveQuery CREATE)
                    // that the fetch did not return, placing them before the fetched results.
                    java.util.ArrayList<T> extras = new java.util.ArrayList<>();
                    // Example: a CREATE event put X in the list before the fetch returned [A,B].
                    // The list becomes [X,A,B], extrasCount is 1 and the callback gets onSnapshot
                    // then onSnapshotSizeChanged(1, 3).
                    for (T existing : dataSet) {
                        boolean alreadyInResult = false;
                        for (T fromServer : objects) {
                            if (existing.getObjectId() != null && fromServer.getObjectId() != null
                                    && existing.getObjectId().equals(fromServer.getObjectId())) {
                                alreadyInResult = true;
                                break;
                            }
                        }
                        if (!alreadyInResult) {
                            extras.add(existing);
                        }
                    }
                    dataSet.clear();
                    dataSet.addAll(extras);
                    dataSet.addAll(objects);
                    int extrasCount = extras.size();

                    // A list of exactly one item is reported as onCreate(0, item) instead of a
                    // snapshot; the size change is reported either way.
                    if (dataSet.size() == 1) {
                        callback.onCreate(0, dataSet.get(0));
                    } else {
                        callback.onSnapshot(dataSet);
                    }
                    // oldSize is the number of kept extras, not the list size before the fetch.
                    callback.onSnapshotSizeChanged(extrasCount, dataSet.size());
                } else {
                    // Other failures are logged and passed to onError; the list keeps any objects
                    // already delivered by events.
                    isLoading = false;
                    // Transient network failures are logged as warnings, everything else as errors.
                    if (isTransientParseCode(e.getCode())) {
                        AppLog.w(TAG, "subscribe-fetch FAILED class=" + query.getClassName()
                                + " err=" + e.getCode() + ":" + e.getMessage());
                    } else {
                        AppLog.e(TAG, "subscribe-fetch FAILED class=" + query.getClassName()
                                + " err=" + e.getCode() + ":" + e.getMessage());
                    }
                    callback.onError(e);
                }
            }
        });

        // Registered after the fetch starts; add is synchronized on the list because unsubscribe
        // iterates it under the same lock.
        synchronized (sActiveInstances) {
            sActiveInstances.add(new WeakReference<ParseLiveQuery<?>>(this));
        }

        // Subscribe to live updates
        try {
            ParseLiveQueryClient client = getSharedClient();
            // The live subscription starts while the fetch may still be running, so events can
            // arrive first; the extras merge above keeps them.
            SubscriptionHandling<T> subscription = client.subscribe(query);
            bindEventHandlers(subscription);
            mSubscription = subscription;
            PerformanceLogger.end(subStart, "LiveQuery.subscribe", "ok");
        } catch (Exception e) {
            PerformanceLogger.end(subStart, "LiveQuery.subscribe", "fail");
            // Any synchronous SDK failure while subscribing is logged, not rethrown.
            if (isKnownTransientSocketCause(e)) {
                AppLog.w(TAG, "Parse SDK error during subscribe. Library will auto-reconnect. ["
                        + e.getClass().getSimpleName() + ": " + e.getMessage() + "]");
            } else {
                AppLog.e(TAG, "Parse SDK error during subscribe. Library will auto-reconnect.", e);
            }
        }
    }

    /**
     * Only connection failure and timeout count as transient; every other code is logged as an
     * error.
     */
    public static boolean isTransientParseCode(int code) {
        return code == ParseException.CONNECTION_FAILED
                || code == ParseException.TIMEOUT;
    }

    public void unsubscribe() {
        final long usStart = PerformanceLogger.start();
        // Cleared first so any fetch result still in flight is ignored.
        isSubscribed = false;
        mSubscription = null;

        synchronized (sActiveInstances) {
            Iterator<WeakReference<ParseLiveQuery<?>>> iterator = sActiveInstances.iterator();
            while (iterator.hasNext()) {
                WeakReference<ParseLiveQuery<?>> ref = iterator.next();
                ParseLiveQuery<?> instance = ref.get();
                // Removes this instance and also prunes references already cleared by garbage
                // collection.
                if (instance == this || instance == null) {
                    iterator.remove();
                }
            }
        }

        if (query != null) {
            try {
                // If the shared client was disconnected earlier, this creates a new client just to
                // unsubscribe.
                ParseLiveQueryClient client = getSharedClient();
                client.unsubscribe(query);
                PerformanceLogger.end(usStart, "LiveQuery.unsubscribe", "ok");
            } catch (Exception e) {
                PerformanceLogger.end(usStart, "LiveQuery.unsubscribe", "fail");
                // Ignore synchronous SDK failures during unsubscribe to prevent app crash.
                AppLog.e(TAG, "SDK crashed synchronously during unsubscribe. Ignoring to prevent app crash.", e);
            }
        }
    }
}
