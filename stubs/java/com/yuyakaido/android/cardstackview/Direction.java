// A small stand-in for the card-stack library (com.yuyakaido.android:card-stack-view), which no
// registry this machine reaches serves. Written for this app from its callers: only the members the
// Swipe screen uses.
package com.yuyakaido.android.cardstackview;

/** The way a card leaves the stack. */
public enum Direction {
    Left, Right, Top, Bottom
}
