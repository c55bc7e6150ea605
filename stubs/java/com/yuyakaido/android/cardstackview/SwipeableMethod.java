// A small stand-in for the card-stack library (com.yuyakaido.android:card-stack-view), which no
// registry this machine reaches serves. Written for this app from its callers: only the members the
// Swipe screen uses.
package com.yuyakaido.android.cardstackview;

/** Which swipes the stack takes. AutomaticAndManual: swipes by code and by dragging; Automatic: by code only. */
public enum SwipeableMethod {
    AutomaticAndManual, Automatic
}
