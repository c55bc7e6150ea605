// A small stand-in for the card-stack library (com.yuyakaido.android:card-stack-view), which no
// registry this machine reaches serves. Written for this app from its callers: only the members the
// Swipe screen uses.
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that shows its adapter as a stack of cards through a {@link CardStackLayoutManager}.
 * smoothScrollToPosition(top + 1) swipes the top card, smoothScrollToPosition(top - 1) rewinds.
 */
public class CardStackView extends RecyclerView {

    public CardStackView(Context context) {
        this(context, null);
    }

    public CardStackView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Cards are placed anew after each swipe; item animations would keep old cards around.
        setItemAnimator(null);
    }

    /** Swipes the top card away, in the direction of the manager's swipe animation setting. */
    public void swipe() {
        if (getLayoutManager() instanceof CardStackLayoutManager) {
            smoothScrollToPosition(((CardStackLayoutManager) getLayoutManager()).getTopPosition() + 1);
        }
    }

    /** No fling scrolling: a released drag goes idle at once and the manager settles the card. */
    @Override
    public boolean fling(int velocityX, int velocityY) {
        return false;
    }
}
