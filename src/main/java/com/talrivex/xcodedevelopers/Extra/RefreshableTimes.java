package com.talrivex.xcodedevelopers.Extra;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Implemented by components that can refresh the time shown in the visible rows of a
 * {@link RecyclerView}.
 */
public interface RefreshableTimes {
    /**
     * The list is passed in so the implementer can find which rows are currently visible.
     */
    void refreshVisibleTimes(RecyclerView list);
}
