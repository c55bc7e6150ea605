/*
 * Reports a view's layout passes through ViewInspector.dump, but only when the view changed size
 * or position, tagging each message with the label given at construction.
 */
package com.talrivex.xcodedevelopers.Message;

import android.view.View;

class LayoutChangeLogger implements View.OnLayoutChangeListener
{
    final String label;

    public LayoutChangeLogger(String label)
    {
        this.label = label;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // Size is compared by width and height, so a pure shift such as 0,0,100,50 to 10,0,110,50
        // gives moved=true and resized=false.
        final boolean resized = (right - left) != (oldRight - oldLeft)
                || (bottom - top) != (oldBottom - oldTop);
        final boolean moved = left != oldLeft || top != oldTop;
        if (resized || moved)
        {
            ViewInspector.dump(v, label, "layout resized=" + resized
                    + " moved=" + moved
                    + " bounds=[" + left + "," + top + "," + right + "," + bottom + "]"
                    + " old=[" + oldLeft + "," + oldTop + "," + oldRight + "," + oldBottom + "]"
            );
        }
    }
}
