/*
 * A DiffUtil callback for lists of any type that leaves the identity and content checks to two
 * caller-supplied single-method interfaces, so lambdas can be passed. A null list counts as empty,
 * and a null element never matches anything, so DiffUtil treats it as a removal plus an insertion.
 * DiffUtil calls areContentsTheSame only for pairs that areItemsTheSame has already matched.
 */
package com.talrivex.xcodedevelopers.Extra;

import java.util.List;

import androidx.recyclerview.widget.DiffUtil;

/**
 * Diff callback that compares items through the given SameItem and
 * SameContent interfaces.
 *
 * @param <T> Item type
 */
public final class ListDiffCallback<T> extends DiffUtil.Callback {

    private final List<T> oldItems;
    private final List<T> newItems;
    private final SameItem<T> sameItem;
    private final SameContent<T> sameContent;

    public ListDiffCallback(List<T> oldItems,
                            List<T> newItems,
                            SameItem<T> sameItem,
                            SameContent<T> sameContent) {
        this.oldItems = oldItems;
        this.newItems = newItems;
        this.sameItem = sameItem;
        this.sameContent = sameContent;
    }

    @Override
    public int getOldListSize() {
        // A null old list counts as size 0, so every new item is reported as an insertion. The get
        // calls below are never reached for it.
        return oldItems == null ? 0 : oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems == null ? 0 : newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPos, int newPos) {
        T oldItem = oldItems.get(oldPos);
        T newItem = newItems.get(newPos);
        // Null elements fail the check before the callback runs, so SameItem implementations never
        // receive null.
        if (oldItem == null || newItem == null) return false;
        return sameItem.isSameItem(oldItem, newItem);
    }

    @Override
    public boolean areContentsTheSame(int oldPos, int newPos) {
        T oldItem = oldItems.get(oldPos);
        T newItem = newItems.get(newPos);
        // Again guarded against null, so SameContent implementations can dereference both
        // arguments.
        if (oldItem == null || newItem == null) return false;
        return sameContent.isSameContent(oldItem, newItem);
    }

    /**
     * Single-method interfaces, so callers can pass lambdas such as (a, b) -> a.id == b.id.
     */
    public interface SameItem<T> { boolean isSameItem(T a, T b); }
    public interface SameContent<T> { boolean isSameContent(T a, T b); }
}
