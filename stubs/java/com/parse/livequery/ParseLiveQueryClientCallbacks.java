/*
 * Stand-in for com.parse.livequery.ParseLiveQueryClientCallbacks of the Parse LiveQuery Android
 * client, which no registry serves. Written from the app's callers (Parse/ParseLiveQuery.java).
 * Called on the client's socket thread.
 */
package com.parse.livequery;

public interface ParseLiveQueryClientCallbacks {

    void onLiveQueryClientConnected(ParseLiveQueryClient client);

    void onLiveQueryClientDisconnected(ParseLiveQueryClient client, boolean userInitiated);

    void onLiveQueryError(ParseLiveQueryClient client, LiveQueryException reason);

    void onSocketError(ParseLiveQueryClient client, Throwable reason);
}
