package com.talrivex.xcodedevelopers.Swipe;

import androidx.recyclerview.widget.RecyclerView;

public final class SwipeDeckPagination {
    private SwipeDeckPagination() {
    }

    /**
     * When discover returns a page, we append in-place. Adapter must be notified only for inserted range.
     * @param adapter target adapter
     * @param start insertion start index (position in dataSource prior to append)
     * @param endExclusive end index (position after insertion)
     */
    public static void appendItems(RecyclerView.Adapter<?> adapter, int start, int endExclusive) {
        if (adapter == null) return;
        // An empty or inverted range sends no notification. For example, start 10 and endExclusive
        // 15 insert five items at positions 10 to 14.
        if (endExclusive <= start) return;
        adapter.notifyItemRangeInserted(start, endExclusive - start);
    }
}
