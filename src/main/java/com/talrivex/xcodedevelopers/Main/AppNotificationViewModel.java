/*
 * Exposes a signed-in user's social activity lists (matches, incoming likes and loves, visits,
 * chats, favorites) and their loading flags to the UI by delegating every call to the
 * SocialRepository singleton. init stores the user id and starts the live observations. The
 * LiveData getters then call the same observe methods with that stored id, so init must run first
 * or they receive null. Refresh calls carry no user id, and likeUser sends the like as the stored
 * user.
 */
package com.talrivex.xcodedevelopers.Main;

import androidx.lifecycle.LiveData;

import com.talrivex.xcodedevelopers.Extra.SocialRepository;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

public class AppNotificationViewModel {

    /**
     * Set only by init; null when no user is signed in, in which case likeUser fails fast.
     */
    private String currentUserId;

    /**
     * A null id clears every repository observer and returns before any observation starts, but it
     * still overwrites the stored id, so a null init after a valid one leaves the getters passing
     * null.
     */
    public void init(String currentUserId) {
        this.currentUserId = currentUserId;
        if (currentUserId == null) {
            SocialRepository.getInstance().clearAllObservers();
            return;
        }

        // Начинаем наблюдать живые данные
        SocialRepository.getInstance().observeMatchesLive(currentUserId);
        SocialRepository.getInstance().observeIncomingLikesLive(currentUserId);
        SocialRepository.getInstance().observeIncomingLovesLive(currentUserId);
        SocialRepository.getInstance().observeVisitsLive(currentUserId);
        SocialRepository.getInstance().observeChatsLive(currentUserId);
        SocialRepository.getInstance().observeFavoritesLive(currentUserId);
    }

    /**
     * Refresh methods pass no user id; they only forward to the repository's matching refresh.
     */
    public void refreshIncomingLikes() {
        SocialRepository.getInstance().refreshIncomingLikes();
    }
    public void refreshIncomingLoves() {
        SocialRepository.getInstance().refreshIncomingLoves();
    }

    public void refreshMatches() {
        SocialRepository.getInstance().refreshMatches();
    }

    public void refreshChats() {
        SocialRepository.getInstance().refreshChats();
    }

    public void refreshFavorites() {
        SocialRepository.getInstance().refreshFavorites();
    }

    public void refreshVisits() {
        SocialRepository.getInstance().refreshVisits();
    }

    /**
     * Each getter calls the repository's observe method again rather than keeping the LiveData
     * returned during init.
     */
    public LiveData<List<ParseObject>> getMatchLiveData() { return SocialRepository.getInstance().observeMatchesLive(currentUserId) ; }

    public LiveData<List<ParseObject>> getIncomingLikesLiveData() { return SocialRepository.getInstance().observeIncomingLikesLive(currentUserId); }

    public LiveData<List<ParseObject>> getIncomingLovesLiveData() {
        return SocialRepository.getInstance().observeIncomingLovesLive(currentUserId);
    }

    public LiveData<List<ParseObject>> getChatsLiveData() { return SocialRepository.getInstance().observeChatsLive(currentUserId); }
    public LiveData<List<ParseObject>> getFavoritesLiveData() { return SocialRepository.getInstance().observeFavoritesLive(currentUserId); }
    public LiveData<List<ParseObject>> getVisitsLiveData() { return SocialRepository.getInstance().observeVisitsLive(currentUserId); }

    /**
     * Loading flags take no user id, unlike the list getters.
     */
    public LiveData<Boolean> getMatchesIsLoading() { return SocialRepository.getInstance().observeMatchesIsLoading(); }
    public LiveData<Boolean> getIncomingLikesIsLoading() { return SocialRepository.getInstance().observeIncomingLikesIsLoading(); }
    public LiveData<Boolean> getIncomingLovesIsLoading() { return SocialRepository.getInstance().observeIncomingLovesIsLoading(); }
    public LiveData<Boolean> getChatsIsLoading() { return SocialRepository.getInstance().observeChatsIsLoading(); }
    public LiveData<Boolean> getFavoritesIsLoading() { return SocialRepository.getInstance().observeFavoritesIsLoading(); }
    public LiveData<Boolean> getVisitsIsLoading() { return SocialRepository.getInstance().observeVisitsIsLoading(); }

    // ставит лайк пользователю от имени текущего пользователя
    public void likeUser(String targetUserId, ParseCollectionCallback<ParseObject> callback) {
        // If either id is missing, the callback gets an OTHER_CAUSE failure when one is given;
        // with a null callback the call does nothing.
        if (this.currentUserId == null || targetUserId == null) {
            if (callback != null) {
                callback.onFailure(new ParseException(ParseException.OTHER_CAUSE, "no authenticated current user"));
            }
            return;
        }
        // делегируем repo
        SocialRepository.getInstance().likeUser(this.currentUserId, targetUserId, false, callback);
    }

    public void destroy() {
    }
}
