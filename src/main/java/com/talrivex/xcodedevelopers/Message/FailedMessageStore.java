package com.talrivex.xcodedevelopers.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Pending and failed outgoing messages of one chat, in the order they were stored. Every store
 * registers itself in a weak static registry, so {@link #clearAll()} reaches all live stores at
 * logout without keeping finished chats alive.
 */
public class FailedMessageStore {

    /**
     * An echo matches a temp when its send time lies within this window of the temp's local send
     * time: 10,000 ms, the same window the chat repository uses for optimistic copies.
     */
    private static final long ECHO_MATCH_WINDOW_MS = 10000L;

    private static final Set<FailedMessageStore> LIVE_STORES =
            Collections.newSetFromMap(new WeakHashMap<FailedMessageStore, Boolean>());

    private final Map<String, FailedTemp> temps = new LinkedHashMap<>();

    public FailedMessageStore() {
        synchronized (LIVE_STORES) {
            LIVE_STORES.add(this);
        }
    }

    public synchronized void put(FailedTemp temp) {
        if (temp == null || temp.tempId == null) return;
        temps.put(temp.tempId, temp);
    }

    public synchronized void remove(String tempId) {
        if (tempId == null) return;
        temps.remove(tempId);
    }

    public synchronized void clear() {
        temps.clear();
    }

    /** A copy of the stored temps, oldest first. */
    public synchronized List<FailedTemp> list() {
        return new ArrayList<>(temps.values());
    }

    /**
     * The oldest temp with the same text and receiver whose local send time is within the echo
     * window. A sentTimeMs of -1 (the echo has no date) matches on text and receiver only.
     */
    public synchronized FailedTemp findMatchingTemp(String text, String receiverUid, long sentTimeMs) {
        Iterator<FailedTemp> it = temps.values().iterator();
        while (it.hasNext()) {
            FailedTemp t = it.next();
            boolean sameText = t.text == null ? text == null : t.text.equals(text);
            boolean sameReceiver = t.partnerId == null ? receiverUid == null : t.partnerId.equals(receiverUid);
            if (!sameText || !sameReceiver) continue;
            if (sentTimeMs == -1L || Math.abs(t.localSentAtMs - sentTimeMs) < ECHO_MATCH_WINDOW_MS) {
                return t;
            }
        }
        return null;
    }

    /** Empties every live store, for logout. */
    public static void clearAll() {
        List<FailedMessageStore> stores;
        synchronized (LIVE_STORES) {
            stores = new ArrayList<>(LIVE_STORES);
        }
        for (FailedMessageStore store : stores) {
            store.clear();
        }
    }
}
