/*
 * Exposes a Parse query's results as lifecycle-aware LiveData, holding a live subscription while
 * observed and releasing it five seconds after the last observer leaves. onActive cancels any
 * pending teardown and, if no subscription exists, subscribes a ParseLiveQuery whose callbacks
 * post copies of the current results. A separate isLoading LiveData starts true and is cleared by
 * the first snapshot, create event or error. forceRefresh runs the query once in the background
 * and posts its result without touching the subscription.
 */
package com.talrivex.xcodedevelopers.Parse;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class LiveQueryLiveData<T extends ParseObject> extends LiveData<List<T>> {
    private final MutableLiveData<Boolean> isLoading = new MutableLiveData<>(true);
    private final ParseQuery<T> query;
    private ParseLiveQuery<T> parseLiveQuery;
    /**
     * Bound to the main looper so the delayed disconnect runs on the same thread as onActive and
     * onInactive, which lets removeCallbacks cancel it reliably.
     */
    private final Handler lifecycleHandler = new Handler(Looper.getMainLooper());
    private Runnable disconnectRunnable;

    public LiveQueryLiveData(ParseQuery<T> query) {
        this.query = query;
    }

    public LiveData<Boolean> getIsLoading() {
        return isLoading;
    }

    public ParseQuery<T> getQuery() {
        return query;
    }

    @Override
    public void onActive() {
        // An observer that returns within the five-second grace period cancels the pending
        // disconnect and keeps the existing subscription.
        if (disconnectRunnable != null) {
            lifecycleHandler.removeCallbacks(disconnectRunnable);
            disconnectRunnable = null;
        }
        // Already subscribed, so nothing is rebuilt or reloaded.
        if (parseLiveQuery != null) return;

        isLoading.postValue(true);
        parseLiveQuery = new ParseLiveQuery<>(query);
        parseLiveQuery.subscribe(new ParseLiveQueryCallback<T>() {
            @Override
            public void onSnapshot(List<T> data) {
                isLoading.postValue(false);
                // A new list is posted so observers never share the list instance handed to the
                // callback.
                postValue(data != null ? new ArrayList<>(data) : null);
            }

            @Override
            public void onCreate(int position, T item) {
                isLoading.postValue(false);
                postCurrentData();
            }

            @Override
            public void onUpdate(int position, T item) {
                // Update and delete events leave isLoading unchanged; only a snapshot, a create or
                // an error clears it.
                postCurrentData();
            }

            @Override
            public void onError(ParseException e) {
                isLoading.postValue(false);
            }

            @Override
            public void onDelete(int position, T item) {
                postCurrentData();
            }

            @Override
            public void onSnapshotSizeChanged(int previousSize, int newSize) {
                // Only an empty-to-empty size change is handled: if nothing, or an empty list, is
                // held, an empty list is posted so observers see an empty result instead of null.
                if (previousSize == 0 && newSize == 0) {
                    List<T> current = getValue();
                    if (current == null || current.isEmpty()) {
                        postValue(new ArrayList<>());
                    }
                }
            }
        });
    }

    private void postCurrentData() {
        if (parseLiveQuery != null) {
            List<T> data = parseLiveQuery.getDataSet();
            postValue(data != null ? new ArrayList<>(data) : null);
        }
    }

    public void forceRefresh() {
        if (query != null) {
            // Errors and null lists are dropped in handleRefreshResult, so a failed refresh keeps
            // the current value.
            query.findInBackground((list, e) -> handleRefreshResult(list, e));
        }
    }

    private void handleRefreshResult(List<T> list, ParseException e) {
        if (e == null && list != null) {
            postValue(new ArrayList<>(list));
        }
    }

    @Override
    public void onInactive() {
        disconnectRunnable = new Runnable() {
            @Override
            public void run() {
                if (parseLiveQuery != null) {
                    parseLiveQuery.unsubscribe();
                    parseLiveQuery = null;
                }
                disconnectRunnable = null;
            }
        };
        // The subscription survives 5000 ms without observers before unsubscribe runs and the
        // field is cleared for the next onActive.
        lifecycleHandler.postDelayed(disconnectRunnable, 5000);
    }
}
