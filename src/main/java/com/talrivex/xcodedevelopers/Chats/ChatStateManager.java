/*
 * Holds, in one process-wide instance, the user id of the chat that is currently open, so other
 * code can ask whether a given user's chat is active.
 */
package com.talrivex.xcodedevelopers.Chats;

public class ChatStateManager {

    private static ChatStateManager sInstance;

    private String activeChatUserId;

    private ChatStateManager() {
    }

    public static synchronized ChatStateManager getInstance() {
        if (sInstance == null) {
            sInstance = new ChatStateManager();
        }
        return sInstance;
    }

    /**
     * Replaces the shared instance without synchronization; null makes the next getInstance build
     * a new one.
     */
    public static void setInstance(ChatStateManager instance) {
        sInstance = instance;
    }

    public void setActiveChatUserId(String userId) {
        this.activeChatUserId = userId;
    }

    public void clearActiveChat() {
        this.activeChatUserId = null;
    }

    public String getActiveChatUserId() {
        return activeChatUserId;
    }

    /**
     * Returns false for a null argument, and also whenever no chat is active, because a null
     * active id never matches.
     */
    public boolean isChatActiveForUser(String userId) {
        return activeChatUserId != null && activeChatUserId.equals(userId);
    }
}
