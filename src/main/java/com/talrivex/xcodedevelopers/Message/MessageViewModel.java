/*
 * Holds one conversation between the local user (myId) and a partner (partnerId) and connects a
 * MessageView to the chat, profile and social repositories. init stores both ids and then starts
 * the history load and the partner profile load. loadHistory registers a listener under partnerId
 * that passes each repository event on to the view, and cleanup removes that same listener. Most
 * other methods pass straight through to a repository, some using the stored ids and some taking
 * ids from the caller. Pending or failed outgoing messages are kept in a FailedMessageStore, and
 * consumeEcho clears them when the server's copy of a message arrives.
 */
package com.talrivex.xcodedevelopers.Message;

import androidx.lifecycle.LiveData;

import com.talrivex.xcodedevelopers.Extra.SocialRepository;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;
import com.talrivex.xcodedevelopers.Profile.UserRepository;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * MessageViewModel – holds the chat identities and delegates chat, social and
 * profile work to the repositories.
 */
public class MessageViewModel {

    /**
     * One store per view model; putFailedTemp, consumeEcho, removeFailedTemp and clearFailedTemps
     * all work on it, and getFailedStore hands out the same instance.
     */
    private final FailedMessageStore failedStore = new FailedMessageStore();
    /**
     * The repositories are fetched once through getInstance when the view model is constructed and
     * are reused by every delegating method.
     */
    private final RealtimeChatRepository chatRepo = RealtimeChatRepository.getInstance();
    private final UserRepository userRepo = UserRepository.getInstance();
    private final SocialRepository socialRepo = SocialRepository.getInstance();

    /**
     * Set only by init; methods that use these fields pass null to the repositories if they are
     * called before init.
     */
    private String myId;
    private String partnerId;

    /**
     * Receives the events this view model forwards; every call site checks view for null first, so
     * events arriving before setView are dropped.
     */
    public interface MessageView {
        void onHistoryLoaded(String chatKey, List<MessagesClass> messages);
        void onMessageAdded(String chatKey, MessagesClass message);
        void onMessageUpdated(String chatKey, MessagesClass message);
        void onMessageDeleted(String chatKey, String messageId);
        void onPartnerProfileLoaded(String partnerName, String partnerThumbUrl, String partnerStatus);
        void onError(Throwable t);
    }

    private MessageView view;
    @SuppressWarnings("unused")
    private int messageCost;

    /**
     * Stores both ids before checking them, so getPartnerId returns the given value even when init
     * rejects it. A null or empty id is reported to the view as an IllegalStateException, and
     * nothing is loaded; valid ids start the history load and then the profile load. Call setView
     * before init, or the error and the loaded data have no receiver.
     */
    public void init(String myId, String partnerId) {
        this.myId = myId;
        this.partnerId = partnerId;
        if (myId == null || myId.isEmpty() || partnerId == null || partnerId.isEmpty()) {
            if (view != null) view.onError(new IllegalStateException("Invalid chat identities"));
            return;
        }
        loadHistory();
        loadPartnerProfile();
    }

    public void setView(MessageView view) { this.view = view; }

    public void setMessageCost(int cost) {
        this.messageCost = cost;
    }

    /**
     * Looks up the partner's profile and passes its user_name, user_thumb and user_status strings
     * to the view; a null profile or a missing view produces no callback.
     */
    private void loadPartnerProfile() {
        userRepo.getProfile(partnerId, new UserRepository.ProfileCallback() {
            @Override
            public void onProfileLoaded(ParseObject profile) {
                if (view != null && profile != null) {
                    view.onPartnerProfileLoaded(
                            profile.getString("user_name"),
                            profile.getString("user_thumb"),
                            profile.getString("user_status")
                    );
                }
            }
            @Override
            public void onError(ParseException e) {
            }
        });
    }

    /**
     * Kept in a field so that cleanup can unregister the exact instance that loadHistory
     * registered.
     */
    private RealtimeChatRepository.MessageListener historyListener;

    /**
     * Each of the four repository events is forwarded unchanged to the view. The listener is
     * registered before the load is requested because the load method returns nothing, so its
     * results come back through registered listeners.
     */
    public void loadHistory() {
        historyListener = new RealtimeChatRepository.MessageListener() {
            @Override public void onHistoryLoaded(String chatKey, List<MessagesClass> messages) { if (view != null) view.onHistoryLoaded(chatKey, messages); }
            @Override public void onMessageAdded(String chatKey, MessagesClass msg) { if (view != null) view.onMessageAdded(chatKey, msg); }
            @Override public void onMessageUpdated(String chatKey, MessagesClass msg) { if (view != null) view.onMessageUpdated(chatKey, msg); }
            @Override public void onMessageDeleted(String chatKey, String id) { if (view != null) view.onMessageDeleted(chatKey, id); }
        };
        android.util.Log.d("MessageViewModel", "[VM-REG] register historyListener partner=" + partnerId);
        // The chat key here is partnerId, the same key that forgetMessageForMe and cleanup use.
        chatRepo.registerMessageListener(partnerId, historyListener);
        chatRepo.loadHistory(myId, partnerId);
    }

    /** Load older messages before the given date; runs the callback when done. */
    public void loadMoreHistory(Date before, int count, Runnable callback) {
        // Uses the ids stored by init; fetchMoreHistory makes the same repository call with ids
        // supplied by the caller.
        chatRepo.loadMoreHistory(myId, partnerId, before, count, callback);
    }

    /** Load older messages for an explicit pair of users. */
    public void fetchMoreHistory(String myId, String partnerId, Date before, int count, Runnable callback) {
        chatRepo.loadMoreHistory(myId, partnerId, before, count, callback);
    }

    /**
     * Passing null selects the default callback in the overload below, which sends failures to the
     * view.
     */
    public void sendMessage(String text) { sendMessage(text, null); }

    public void sendMessage(String text, ParseCollectionCallback<ParseObject> callback) {
        // A caller-supplied callback replaces the default one entirely, so the view's onError is
        // not called for that send.
        ParseCollectionCallback<ParseObject> cb = callback != null ? callback : new ParseCollectionCallback<ParseObject>() {
            @Override public void onSuccess() {}
            @Override public void onFailure(ParseException e) {
                if (view != null) view.onError(e);
            }
        };
        chatRepo.sendMessage(myId, partnerId, text, cb);
    }

    public void sendTyping(ParseCollectionCallback<ParseObject> callback) {
        // Only the partner id is sent, and the callback is passed on unchanged, even when it is
        // null.
        chatRepo.sendTyping(partnerId, callback);
    }


    /** Receives whether the partner is currently typing. */
    public interface TypingCallback {
        void onResult(boolean typing);
        void onFailure(ParseException e);
    }

    /**
     * Turns the repository's result map into a single boolean for the caller.
     */
    public void checkTyping(TypingCallback callback) {
        chatRepo.checkTyping(partnerId, new FunctionCallback<Map<String, Object>>() {
            @Override public void done(Map<String, Object> result, ParseException e) {
                // With no callback, both the result and any error are discarded.
                if (callback == null) return;
                if (e != null) { callback.onFailure(e); return; }
                // Only an actual Boolean.TRUE under "typing" counts as typing. For example,
                // {"typing": true} gives true, while {"typing": "true"}, a missing key or a null
                // map all give false.
                boolean typing = result != null && Boolean.TRUE.equals(result.get("typing"));
                callback.onResult(typing);
            }
        });
    }

    /**
     * Unlike sendMessage, the image senders take both ids from the caller instead of the stored
     * fields.
     */
    public void sendImage(String myId, String partnerId, String source, String caption, ParseCollectionCallback<ParseObject> callback) {
        chatRepo.sendImage(myId, partnerId, source, caption, callback);
    }

    public void uploadAndSendImage(String myId, String partnerId, byte[] data, String caption, ParseCollectionCallback<ParseObject> callback) {
        chatRepo.uploadAndSendImage(myId, partnerId, data, caption, callback);
    }

    /**
     * Uses the same default-callback rule as sendMessage, but with the upload-and-send voice call
     * and the stored ids.
     */
    public void sendVoice(byte[] data, int duration, String waveform, ParseCollectionCallback<ParseObject> callback) {
        ParseCollectionCallback<ParseObject> cb = callback != null ? callback : new ParseCollectionCallback<ParseObject>() {
            @Override public void onSuccess() {}
            @Override public void onFailure(ParseException e) { if (view != null) view.onError(e); }
        };
        chatRepo.uploadAndSendVoice(myId, partnerId, data, duration, waveform, cb);
    }

    public void getVoiceQuotaStatus(FunctionCallback<Map<String, Object>> callback) {
        chatRepo.getVoiceQuotaStatus(callback);
    }

    public void sendCoinEnvelope(int amount, String message, ParseCollectionCallback<ParseObject> callback) {
        // The envelope and request calls name only the partner; payCoinRequest and
        // claimCoinEnvelope identify their target by ids alone.
        chatRepo.sendCoinEnvelope(partnerId, amount, message, callback);
    }

    public void requestCoins(int amount, String note, ParseCollectionCallback<ParseObject> callback) {
        chatRepo.requestCoins(partnerId, amount, note, callback);
    }

    public void payCoinRequest(String requestId, ParseCollectionCallback<ParseObject> callback) {
        chatRepo.payCoinRequest(requestId, callback);
    }


    public void claimCoinEnvelope(String envelopeId, String messageId, ParseCollectionCallback<ParseObject> callback) {
        chatRepo.claimCoinEnvelope(envelopeId, messageId, callback);
    }

    /**
     * Both the chat key and the user id come from the caller rather than from init.
     */
    public void markMessagesAsSeen(String chatKey, String currentUserId, ParseCollectionCallback<ParseObject> callback) {
        chatRepo.markMessagesAsSeen(chatKey, currentUserId, callback);
    }

    public void getUserChatEntry(String myId, String partnerId, ParseCollectionCallback<ParseObject> callback) {
        chatRepo.getUserChatEntry(myId, partnerId, callback);
    }

    public void updateUserChatEntry(String myId, String partnerId, Map<String, Object> values, ParseCollectionCallback<ParseObject> callback) {
        chatRepo.updateUserChatEntry(myId, partnerId, values, callback);
    }

    /**
     * Runs two steps in order: it deletes the messages, and only if that succeeds does it delete
     * this user's chat entry. All three exit paths call refreshChats, so the chat list is reloaded
     * even after a partial failure. The caller receives the first failure, or success once both
     * steps succeed.
     */
    public void deleteChatMessages(ParseCollectionCallback<ParseObject> callback) {
        chatRepo.deleteChatMessages(myId, partnerId, new ParseCollectionCallback<ParseObject>() {
            @Override public void onSuccess() {
                chatRepo.deleteUserChatEntry(myId, partnerId, new ParseCollectionCallback<ParseObject>() {
                    @Override public void onSuccess() {
                        SocialRepository.getInstance().refreshChats();
                        if (callback != null) callback.onSuccess();
                    }
                    @Override public void onFailure(ParseException e) {
                        SocialRepository.getInstance().refreshChats();
                        if (callback != null) callback.onFailure(e);
                    }
                });
            }
            @Override public void onFailure(ParseException e) {
                SocialRepository.getInstance().refreshChats();
                if (callback != null) callback.onFailure(e);
            }
        });
    }


    // ══════════════════════════════════════════════════════════════════════════
    //  Cached history
    // ══════════════════════════════════════════════════════════════════════════

    /** Returns a copy of the cached message list for the given chatKey, or an
     *  empty list if nothing is cached. */
    public java.util.LinkedList<MessagesClass> fetchCachedMessages(String chatKey) {
        // The returned list is a new LinkedList, so adding or removing entries leaves the
        // repository's cache untouched; the MessagesClass elements themselves are the same objects
        // as in the cache.
        java.util.LinkedList<MessagesClass> cached = chatRepo.getCachedMessages(chatKey);
        return cached != null
                ? new java.util.LinkedList<>(cached)
                : new java.util.LinkedList<>();
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Delete message for me
    // ══════════════════════════════════════════════════════════════════════════

    /** Delete a single message for the current user. Errors go to the view
     *  when no callback is given. */
    public void deleteMessageForMe(String messageId, ParseCollectionCallback<ParseObject> callback) {
        // Like sendMessage, a missing callback is replaced by one that reports failures to the
        // view.
        if (callback == null) {
            callback = new ParseCollectionCallback<ParseObject>() {
                @Override public void onSuccess() {}
                @Override public void onFailure(ParseException e) {
                    if (view != null) view.onError(e);
                }
            };
        }
        chatRepo.deleteMessageForMe(messageId, callback);
    }

    /** Remove a message from the partner's cached history. */
    public void forgetMessageForMe(String messageId) {
        // Keyed by partnerId, the same key the history listener is registered under.
        chatRepo.forgetMessageForMe(partnerId, messageId);
    }

    public void unregisterMessageListener(String chatKey, RealtimeChatRepository.MessageListener listener) {
        // Takes an explicit key and listener, so it can remove listeners registered through
        // registerMessageListener as well as others.
        chatRepo.unregisterMessageListener(chatKey, listener);
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Echo consumption (pending/failed temp matching)
    // ══════════════════════════════════════════════════════════════════════════

    /** Try to match an incoming echo against pending/failed temps.
     *  Removes the matching temp and returns true if found, false otherwise. */
    public boolean consumeEcho(MessagesClass realMsg) {
        // A null message matches nothing.
        if (realMsg == null) return false;
        Date sentDate = realMsg.getChat_datesent();
        // A missing sent date is passed to the matcher as the time -1.
        long sentTime = sentDate != null ? sentDate.getTime() : -1L;
        // The match uses the message text, the receiver and the sent time; at most one temp is
        // removed for each echo.
        FailedTemp match = failedStore.findMatchingTemp(
                realMsg.getChat_message(), realMsg.getChat_receiver(), sentTime);
        if (match != null) {
            failedStore.remove(match.tempId);
            return true;
        }
        return false;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Failed temp store
    // ══════════════════════════════════════════════════════════════════════════

    /** The FailedMessageStore instance owned by this ViewModel. */
    public FailedMessageStore getFailedStore() { return failedStore; }

    /** Store a failed/pending message temp under a new temp id and return it. */
    public FailedTemp putFailedTemp(String myId, String partnerId,
                                     String text, String mediaUrl,
                                     int state, long timeMs) {
        // The id is "temp_" followed by a random UUID string, which is 5 + 36 = 41 characters
        // long, for example "temp_" plus 8-4-4-4-12 hex groups.
        String tempId = "temp_" + UUID.randomUUID().toString();
        FailedTemp ft = new FailedTemp(tempId, myId, partnerId, text, mediaUrl, state, timeMs);
        failedStore.put(ft);
        // The temp is returned so that the caller can keep its tempId for removeFailedTemp later.
        return ft;
    }

    /** Remove a failed temp by ID. */
    public void removeFailedTemp(String tempId) {
        failedStore.remove(tempId);
    }

    /** Clear all failed temps. */
    public void clearFailedTemps() {
        failedStore.clear();
    }

    /** Register an external listener for live message updates. */
    public void registerMessageListener(String chatKey, RealtimeChatRepository.MessageListener listener) {
        // cleanup does not remove listeners added here; the caller has to unregister them through
        // unregisterMessageListener.
        chatRepo.registerMessageListener(chatKey, listener);
    }

    // ── Block delegation ──────────────────────────────────────────────────────

    public void blockUser(String blockerId, String blockedId, ParseCollectionCallback<ParseObject> callback) {
        // The block methods pass caller-supplied ids straight to SocialRepository and ignore the
        // stored ids.
        socialRepo.blockUser(blockerId, blockedId, callback);
    }

    public void unblockUser(String blockerId, String blockedId, ParseCollectionCallback<ParseObject> callback) {
        socialRepo.unblockUser(blockerId, blockedId, callback);
    }

    public void checkBlocked(String blockerId, String blockedId, ParseCollectionCallback<ParseObject> callback) {
        socialRepo.checkBlocked(blockerId, blockedId, callback);
    }

    // ── Observe ───────────────────────────────────────────────────────────────

    public LiveData observeUserChatsMatches() {
        // Arguments here are (partnerId, myId), while observeUserMatches and observeFavorite pass
        // (myId, partnerId). Each observer returns the repository's LiveData as a raw type.
        return chatRepo.observeUserChatsMatches(partnerId, myId);
    }
    public LiveData observeUserProfile() {
        return chatRepo.observeUserProfile(partnerId);
    }
    public LiveData observeBlockChatUser() {
        return chatRepo.observeBlockChatUser(partnerId);
    }
    public LiveData observeUserChats() {
        return chatRepo.observeUserChats(partnerId);
    }
    public LiveData observeUserCurrent() {
        // The "current" observers are keyed by myId, while the ones above are keyed by partnerId.
        return chatRepo.observeUserCurrent(myId);
    }
    public LiveData observeBlockCurrent() {
        return chatRepo.observeBlockCurrent(myId);
    }
    public LiveData observeUserMatches() {
        return chatRepo.observeUserMatches(myId, partnerId);
    }
    public LiveData observeFavorite() {
        return chatRepo.observeFavorite(myId, partnerId);
    }

    public void likeUser(String currentUserId, String targetId, boolean isSuperLike,
                         ParseCollectionCallback<ParseObject> callback) {
        // Like the other social methods below, this passes its arguments straight to
        // SocialRepository without using the stored ids.
        socialRepo.likeUser(currentUserId, targetId, isSuperLike, callback);
    }

    public void removeLike(String currentUserId, String targetId,
                           ParseCollectionCallback<ParseObject> callback) {
        socialRepo.removeLike(currentUserId, targetId, callback);
    }

    public void removeLove(String currentUserId, String memberId,
                           ParseCollectionCallback<ParseObject> callback) {
        socialRepo.removeLove(currentUserId, memberId, callback);
    }

    public void checkReciprocalLike(String currentUserId, String targetId,
                                    ParseCollectionCallback<ParseObject> callback) {
        socialRepo.checkReciprocalLike(currentUserId, targetId, callback);
    }

    public void checkMatch(String userA, String userB,
                           ParseCollectionCallback<ParseObject> callback) {
        socialRepo.checkMatch(userA, userB, callback);
    }

    public void checkFavorite(String currentUserId, String favoritedId,
                              ParseCollectionCallback<ParseObject> callback) {
        socialRepo.checkFavorite(currentUserId, favoritedId, callback);
    }

    public void unmatchUser(String userId1, String userId2,
                             ParseCollectionCallback<ParseObject> callback) {
        socialRepo.unmatchUser(userId1, userId2, callback);
    }

    public void unfavoriteUser(String currentUserId, String favoritedId,
                                ParseCollectionCallback<ParseObject> callback) {
        socialRepo.unfavoriteUser(currentUserId, favoritedId, callback);
    }

    public void favoriteUser(String currentUserId, String favoritedId,
                             ParseCollectionCallback<ParseObject> callback) {
        socialRepo.favoriteUser(currentUserId, favoritedId, callback);
    }

    // ── Getters ───────────────────────────────────────────────────────────────
    public String getPartnerId() { return partnerId; }

    /**
     * Removes only historyListener, under partnerId. The field and the view are left set, so a
     * second cleanup call unregisters the same listener again.
     */
    public void cleanup() {
        if (historyListener != null) {
            android.util.Log.d("MessageViewModel", "[VM-REG] unregister historyListener partner=" + partnerId);
            chatRepo.unregisterMessageListener(partnerId, historyListener);
        }
    }
}
