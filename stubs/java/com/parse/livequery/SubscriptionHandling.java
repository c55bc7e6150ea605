/*
 * Stand-in for com.parse.livequery.SubscriptionHandling of the Parse LiveQuery Android client,
 * which no registry serves. Written from the app's callers (Parse/ParseLiveQuery.java): one
 * subscription of a ParseQuery, holding the handlers the app binds to it. ParseLiveQueryClient
 * calls the handlers on its socket thread as the server's messages arrive.
 */
package com.parse.livequery;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriptionHandling<T extends ParseObject> {

    /** The server's event ops, as the LiveQuery protocol names them. */
    public enum Event {
        CREATE("create"), ENTER("enter"), UPDATE("update"), LEAVE("leave"), DELETE("delete");

        final String op;

        Event(String op) {
            this.op = op;
        }

        static Event fromOp(String op) {
            for (Event e : values()) {
                if (e.op.equals(op)) return e;
            }
            return null;
        }
    }

    public interface HandleEventCallback<T extends ParseObject> {
        void onEvent(ParseQuery<T> query, T object);
    }

    public interface HandleErrorCallback<T extends ParseObject> {
        void onError(ParseQuery<T> query, LiveQueryException exception);
    }

    public interface HandleSubscribeCallback<T extends ParseObject> {
        void onSubscribe(ParseQuery<T> query);
    }

    public interface HandleUnsubscribeCallback<T extends ParseObject> {
        void onUnsubscribe(ParseQuery<T> query);
    }

    private static final class EventHandler<T extends ParseObject> {
        final Event event;
        final HandleEventCallback<T> callback;

        EventHandler(Event event, HandleEventCallback<T> callback) {
            this.event = event;
            this.callback = callback;
        }
    }

    final ParseQuery<T> query;
    final int requestId;
    private final List<EventHandler<T>> eventHandlers = new CopyOnWriteArrayList<>();
    private final List<HandleErrorCallback<T>> errorHandlers = new CopyOnWriteArrayList<>();
    private final List<HandleSubscribeCallback<T>> subscribeHandlers = new CopyOnWriteArrayList<>();
    private final List<HandleUnsubscribeCallback<T>> unsubscribeHandlers = new CopyOnWriteArrayList<>();

    SubscriptionHandling(ParseQuery<T> query, int requestId) {
        this.query = query;
        this.requestId = requestId;
    }

    public SubscriptionHandling<T> handleEvent(Event event, HandleEventCallback<T> callback) {
        eventHandlers.add(new EventHandler<>(event, callback));
        return this;
    }

    public SubscriptionHandling<T> handleError(HandleErrorCallback<T> callback) {
        errorHandlers.add(callback);
        return this;
    }

    public SubscriptionHandling<T> handleSubscribe(HandleSubscribeCallback<T> callback) {
        subscribeHandlers.add(callback);
        return this;
    }

    public SubscriptionHandling<T> handleUnsubscribe(HandleUnsubscribeCallback<T> callback) {
        unsubscribeHandlers.add(callback);
        return this;
    }

    void didReceiveEvent(Event event, T object) {
        for (EventHandler<T> h : eventHandlers) {
            if (h.event == event) h.callback.onEvent(query, object);
        }
    }

    void didReceiveError(LiveQueryException error) {
        for (HandleErrorCallback<T> h : errorHandlers) h.onError(query, error);
    }

    void didSubscribe() {
        for (HandleSubscribeCallback<T> h : subscribeHandlers) h.onSubscribe(query);
    }

    void didUnsubscribe() {
        for (HandleUnsubscribeCallback<T> h : unsubscribeHandlers) h.onUnsubscribe(query);
    }
}
