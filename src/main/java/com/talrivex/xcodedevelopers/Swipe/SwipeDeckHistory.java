/*
 * Keeps a last-in-first-out record of swipes, each pairing a uid with a SwipeAction. record pushes
 * onto the front of the deque, popLast removes from that same front, and the getters read it
 * without removing anything.
 */
package com.talrivex.xcodedevelopers.Swipe;

import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Client-side stack of past swipe actions for undo/rewind.
 */
public class SwipeDeckHistory {

    public enum SwipeAction { LIKE, SUPER_LIKE, NOPE }

    public static class SwipeEntry {
        public final String uid;
        public final SwipeAction action;

        public SwipeEntry(String uid, SwipeAction action) {
            this.uid = uid;
            this.action = action;
        }
    }

    private final Deque<SwipeEntry> stack = new ArrayDeque<>();

    public void record(String uid, SwipeAction action) {
        // A null uid is dropped silently, so every stored entry has a uid; the action is not
        // checked and may be null.
        if (uid == null) return;
        stack.push(new SwipeEntry(uid, action));
    }

    @Nullable
    public SwipeEntry popLast() {
        // pollFirst reads the end that push writes to, so this returns the newest entry, or null
        // rather than throwing when empty.
        return stack.pollFirst();
    }

    @Nullable
    public SwipeAction getLastAction() {
        SwipeEntry top = stack.peek();
        return top != null ? top.action : null;
    }

    @Nullable
    public String getLastUid() {
        SwipeEntry top = stack.peek();
        return top != null ? top.uid : null;
    }

    public boolean canRewind() {
        return !stack.isEmpty();
    }

    public void clear() {
        stack.clear();
    }

    public int size() {
        return stack.size();
    }
}
