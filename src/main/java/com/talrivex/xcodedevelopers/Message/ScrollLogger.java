/*
 * Runnable that writes one AppLog debug line about a RecyclerView each time it runs. It reads the
 * view live on every run, so the line reflects the list's state when the task executes, not when
 * it was created; posting it after a layout pass gives post-layout numbers.
 */
package com.talrivex.xcodedevelopers.Message;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivex.xcodedevelopers.Extra.AppLog;

/**
 * Logs the item count, size and vertical scroll state of a watched
 * RecyclerView.
 */
class ScrollLogger implements Runnable
{
    final RecyclerView rv;
    final String label;

    public ScrollLogger(RecyclerView recyclerView, String label)
    {
        this.rv = recyclerView;
        this.label = label;
    }

    @Override
    public void run()
    {
        // items is -1 when no adapter is set; canScrollVertically(-1) asks about scrolling up and
        // 1 about scrolling down.
        AppLog.d("ViewInspector", "[VI-scroll] " + label
                + " | items=" + (rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount())
                + " attached=" + rv.getChildCount()
                + " | measured=" + rv.getMeasuredWidth() + "x" + rv.getMeasuredHeight()
                + " laidOut=" + rv.getWidth() + "x" + rv.getHeight()
                + " | canUp=" + rv.canScrollVertically(-1)
                + " canDown=" + rv.canScrollVertically(1)
                + " | range=" + rv.computeVerticalScrollRange()
                + " offset=" + rv.computeVerticalScrollOffset()
                + " extent=" + rv.computeVerticalScrollExtent()
                + " | nestedScroll=" + rv.isNestedScrollingEnabled()
        );
    }
}
