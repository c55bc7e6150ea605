/*
 * Stand-in for com.parse.livequery.ParseLiveQueryClient (and its Factory) of the Parse LiveQuery
 * Android client, which no registry serves. Written from the app's callers
 * (Parse/ParseLiveQuery.java): a client of the Parse Server LiveQuery protocol over OkHttp's
 * WebSocket. The socket URL is the server URL Parse was initialised with, http -> ws and
 * https -> wss. On open it sends "connect" (applicationId, the current user's sessionToken), then
 * one "subscribe" per subscription (className, where, keys) once the server answers "connected";
 * "unsubscribe" removes one. Server events (create, enter, update, leave, delete) reach the
 * subscription's handlers as ParseObjects decoded by the Parse SDK; server errors go to the
 * subscription (or to the listeners when they name none), socket failures and disconnects to the
 * listeners. After an unexpected disconnect it reconnects with a growing delay and subscribes
 * again. Callbacks run on the socket's thread.
 */
package com.parse.livequery;

import com.parse.LiveQueryBridge;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class ParseLiveQueryClient {

    public static final class Factory {
        private Factory() {}

        public static ParseLiveQueryClient getClient() {
            return new ParseLiveQueryClient(toWebSocketUrl(LiveQueryBridge.server()));
        }
    }

    private static final long RECONNECT_MIN_MS = 1_000L;
    private static final long RECONNECT_MAX_MS = 30_000L;

    // Daemon threads, so an open socket or a pending reconnect never keeps the process alive.
    private static final ThreadFactory DAEMON = r -> {
        Thread t = new Thread(r, "ParseLiveQuery");
        t.setDaemon(true);
        return t;
    };
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .dispatcher(new Dispatcher(Executors.newCachedThreadPool(DAEMON)))
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(DAEMON);

    private final String url;
    private final List<ParseLiveQueryClientCallbacks> listeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, SubscriptionHandling<?>> subscriptions = new LinkedHashMap<>();
    private final Map<Integer, SubscriptionHandling<?>> unsubscribing = new LinkedHashMap<>();
    private int nextRequestId = 1;
    private WebSocket socket;
    private boolean open;
    private boolean connected;
    private boolean userDisconnected;
    private long reconnectDelay = RECONNECT_MIN_MS;
    private ScheduledFuture<?> pendingReconnect;

    private ParseLiveQueryClient(String url) {
        this.url = url;
    }

    static String toWebSocketUrl(String server) {
        if (server == null) return null;
        if (server.startsWith("https://")) return "wss://" + server.substring("https://".length());
        if (server.startsWith("http://")) return "ws://" + server.substring("http://".length());
        return server;
    }

    public void registerListener(ParseLiveQueryClientCallbacks listener) {
        listeners.add(listener);
    }

    public <T extends ParseObject> SubscriptionHandling<T> subscribe(ParseQuery<T> query) {
        JSONObject message = null;
        SubscriptionHandling<T> subscription;
        synchronized (this) {
            subscription = new SubscriptionHandling<>(query, nextRequestId++);
            subscriptions.put(subscription.requestId, subscription);
            userDisconnected = false;
            if (connected) {
                message = subscribeMessage(subscription);
            } else {
                connectIfNeeded();
            }
        }
        if (message != null) send(message);
        return subscription;
    }

    public <T extends ParseObject> void unsubscribe(ParseQuery<T> query) {
        List<SubscriptionHandling<?>> removedOffline = new ArrayList<>();
        List<JSONObject> messages = new ArrayList<>();
        synchronized (this) {
            Iterator<SubscriptionHandling<?>> it = subscriptions.values().iterator();
            while (it.hasNext()) {
                SubscriptionHandling<?> s = it.next();
                if (s.query != query) continue;
                it.remove();
                if (connected) {
                    // The unsubscribe handlers run when the server confirms.
                    unsubscribing.put(s.requestId, s);
                    messages.add(unsubscribeMessage(s));
                } else {
                    removedOffline.add(s);
                }
            }
        }
        for (JSONObject m : messages) send(m);
        for (SubscriptionHandling<?> s : removedOffline) s.didUnsubscribe();
    }

    public void disconnect() {
        WebSocket ws;
        boolean wasOpen;
        synchronized (this) {
            userDisconnected = true;
            cancelReconnect();
            ws = socket;
            wasOpen = open;
            socket = null;
            open = false;
            connected = false;
        }
        if (ws != null) {
            ws.close(1000, "client disconnect");
            if (wasOpen) {
                for (ParseLiveQueryClientCallbacks l : listeners) l.onLiveQueryClientDisconnected(this, true);
            }
        }
    }

    // Called with the lock held.
    private void connectIfNeeded() {
        if (socket != null) return;
        cancelReconnect();
        socket = HTTP.newWebSocket(new Request.Builder().url(url).build(), new Listener());
    }

    private void cancelReconnect() {
        if (pendingReconnect != null) {
            pendingReconnect.cancel(false);
            pendingReconnect = null;
        }
    }

    // Called with the lock held.
    private void scheduleReconnect() {
        if (userDisconnected || subscriptions.isEmpty() || pendingReconnect != null) return;
        long delay = reconnectDelay;
        reconnectDelay = Math.min(reconnectDelay * 2, RECONNECT_MAX_MS);
        pendingReconnect = TIMER.schedule(() -> {
            synchronized (ParseLiveQueryClient.this) {
                pendingReconnect = null;
                if (!userDisconnected && !subscriptions.isEmpty()) connectIfNeeded();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private void send(JSONObject message) {
        WebSocket ws;
        synchronized (this) {
            ws = socket;
        }
        if (ws != null) ws.send(message.toString());
    }

    private static JSONObject op(String op) {
        try {
            return new JSONObject().put("op", op);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject subscribeMessage(SubscriptionHandling<?> subscription) {
        try {
            JSONObject message = op("subscribe")
                    .put("requestId", subscription.requestId)
                    .put("query", LiveQueryBridge.queryJson(subscription.query));
            String token = sessionToken();
            if (token != null) message.put("sessionToken", token);
            return message;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject unsubscribeMessage(SubscriptionHandling<?> subscription) {
        try {
            return op("unsubscribe").put("requestId", subscription.requestId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sessionToken() {
        ParseUser user = ParseUser.getCurrentUser();
        return user != null ? user.getSessionToken() : null;
    }

    private final class Listener extends WebSocketListener {

        private boolean isCurrent(WebSocket ws) {
            synchronized (ParseLiveQueryClient.this) {
                return ws == socket;
            }
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            synchronized (ParseLiveQueryClient.this) {
                if (ws != socket) return;
                open = true;
            }
            try {
                JSONObject connect = op("connect").put("applicationId", LiveQueryBridge.applicationId());
                String token = sessionToken();
                if (token != null) connect.put("sessionToken", token);
                ws.send(connect.toString());
            } catch (JSONException e) {
                reportClientError(new LiveQueryException("Cannot build the connect message", e));
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            if (!isCurrent(ws)) return;
            try {
                handleMessage(new JSONObject(text));
            } catch (Exception e) {
                reportClientError(new LiveQueryException("Cannot handle the server message: " + text, e));
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            lost(ws, null);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            lost(ws, t);
        }
    }

    private void lost(WebSocket ws, Throwable error) {
        boolean wasOpen;
        synchronized (this) {
            if (ws != socket) return;
            wasOpen = open;
            socket = null;
            open = false;
            connected = false;
            scheduleReconnect();
        }
        if (error != null) {
            for (ParseLiveQueryClientCallbacks l : listeners) l.onSocketError(this, error);
        }
        if (wasOpen) {
            for (ParseLiveQueryClientCallbacks l : listeners) l.onLiveQueryClientDisconnected(this, false);
        }
    }

    private void reportClientError(LiveQueryException error) {
        for (ParseLiveQueryClientCallbacks l : listeners) l.onLiveQueryError(this, error);
    }

    private void handleMessage(JSONObject message) throws JSONException {
        String op = message.optString("op");
        Integer requestId = message.has("requestId") && !message.isNull("requestId")
                ? message.getInt("requestId") : null;
        switch (op) {
            case "connected": {
                List<JSONObject> subscribes = new ArrayList<>();
                synchronized (this) {
                    connected = true;
                    reconnectDelay = RECONNECT_MIN_MS;
                    for (SubscriptionHandling<?> s : subscriptions.values()) subscribes.add(subscribeMessage(s));
                }
                for (ParseLiveQueryClientCallbacks l : listeners) l.onLiveQueryClientConnected(this);
                for (JSONObject m : subscribes) send(m);
                return;
            }
            case "subscribed": {
                SubscriptionHandling<?> s = subscription(subscriptions, requestId);
                if (s != null) s.didSubscribe();
                return;
            }
            case "unsubscribed": {
                SubscriptionHandling<?> s;
                synchronized (this) {
                    s = requestId != null ? unsubscribing.remove(requestId) : null;
                }
                if (s != null) s.didUnsubscribe();
                return;
            }
            case "error": {
                LiveQueryException error = new LiveQueryException(
                        message.optInt("code") + ": " + message.optString("error"));
                SubscriptionHandling<?> s = subscription(subscriptions, requestId);
                if (s != null) {
                    s.didReceiveError(error);
                } else {
                    reportClientError(error);
                }
                return;
            }
            default: {
                SubscriptionHandling.Event event = SubscriptionHandling.Event.fromOp(op);
                SubscriptionHandling<?> s = subscription(subscriptions, requestId);
                if (event != null && s != null && message.has("object")) {
                    deliver(s, event, message.getJSONObject("object"));
                }
            }
        }
    }

    private synchronized SubscriptionHandling<?> subscription(Map<Integer, SubscriptionHandling<?>> map, Integer requestId) {
        return requestId != null ? map.get(requestId) : null;
    }

    private static <T extends ParseObject> void deliver(SubscriptionHandling<T> s, SubscriptionHandling.Event event,
                                                        JSONObject json) {
        T object = LiveQueryBridge.decodeObject(json, json.optString("className", s.query.getClassName()));
        s.didReceiveEvent(event, object);
    }
}
