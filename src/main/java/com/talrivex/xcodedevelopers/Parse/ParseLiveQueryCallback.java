package com.talrivex.xcodedevelopers.Parse;

import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;

/**
 * Base callback for ParseLiveQuery — subclass and override only what you need.
 * All methods are no-ops by default, except onCreate(int, T), which delegates to onCreate(T).
 */
public abstract class ParseLiveQueryCallback<T extends ParseObject> {

    /**
     * Called with the full data set after a fetch.
     */
    public void onSnapshot(List<T> objects) {}

    /**
     * Receives the sizes around a snapshot. After the initial fetch, oldSize is the count of items
     * kept from live events, not the previous list size.
     */
    public void onSnapshotSizeChanged(int oldSize, int newSize) {}

    /** Override for position-aware create handling. Default delegates to onCreate(object). */
    public void onCreate(int position, T object) { onCreate(object); }

    /** Override for create-only handling (dedup guard in ParseLiveQuery prevents duplicates). */
    public void onCreate(T object) {}

    /** Override for position-aware update handling. */
    public void onUpdate(int position, T object)  {}

    /** Override for position-aware delete handling. */
    public void onDelete(int position, T object)  {}

    /** Called when the first fetch fails with anything but an invalid session. */
    public void onError(ParseException e) {}
}
