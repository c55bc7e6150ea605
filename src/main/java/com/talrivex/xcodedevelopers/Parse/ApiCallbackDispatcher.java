package com.talrivex.xcodedevelopers.Parse;

import com.parse.FunctionCallback;

import java.util.HashMap;

/**
 * Runnable that forwards its captured arguments to the upsert callback handler
 * of {@link ParseApiClient} (branch 0) or to its delete callback handler (any other branch).
 */
public final class ApiCallbackDispatcher implements Runnable {
    /**
     * 0 retries the upsert; every other value retries the delete.
     */
    public final int branch;
    public final FunctionCallback callback;
    public final HashMap params;
    public final ParseCollectionCallback collectionCallback;
    public final int attempt;

    public ApiCallbackDispatcher(FunctionCallback callback, HashMap params, ParseCollectionCallback collectionCallback, int attempt, int branch) {
        this.branch = branch;
        this.callback = callback;
        this.params = params;
        this.collectionCallback = collectionCallback;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        // Branch 0 needs the upsert callback and any other branch the delete callback; a callback of
        // the other type fails the cast with ClassCastException when run.
        switch (this.branch) {
            case 0:
                ((ParseApiClient.UpsertRetryCallback) this.callback).client.callUpsertWithRetry(this.params, this.collectionCallback, this.attempt);
                break;
            default:
                ((ParseApiClient.DeleteRetryCallback) this.callback).client.callDeleteWithRetry(this.params, this.collectionCallback, this.attempt);
                break;
        }
    }
}
