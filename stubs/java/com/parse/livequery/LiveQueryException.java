/*
 * Stand-in for com.parse.livequery.LiveQueryException of the Parse LiveQuery Android client, which
 * no registry serves. Written from the app's callers (Parse/ParseLiveQuery.java): an error that
 * the LiveQuery server reported, or a failure of the client itself.
 */
package com.parse.livequery;

public class LiveQueryException extends Exception {

    public LiveQueryException(String message) {
        super(message);
    }

    public LiveQueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
