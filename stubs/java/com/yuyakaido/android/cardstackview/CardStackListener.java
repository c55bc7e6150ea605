// A small stand-in for the card-stack library (com.yuyakaido.android:card-stack-view), which no
// registry this machine reaches serves. Written for this app from its callers: only the members the
// Swipe screen uses.
package com.yuyakaido.android.cardstackview;

import android.view.View;

/** Told what happens to the top card of a {@link CardStackView}. */
public interface CardStackListener {
    /** The top card is being dragged; ratio runs from 0 to 1 (1 = one card width or height). */
    void onCardDragging(Direction direction, float ratio);

    /** The top card left the stack; the top position has already moved on by one. */
    void onCardSwiped(Direction direction);

    /** The last swiped card came back on top. */
    void onCardRewound();

    /** A drag ended short of the threshold and the card went back to its place. */
    void onCardCanceled();

    /** The card at position became the top card (view may be null if it is not laid out yet). */
    void onCardAppeared(View view, int position);

    /** The card at position stopped being the top card because it was swiped. */
    void onCardDisappeared(View view, int position);
}
