/*
 * Connects a profile screen to the user and social repositories, offering each action in two
 * styles. Methods without a callback report through the single ProfileView set by setView, or drop
 * the outcome entirely. Overloads that take a callback, and the observe methods, hand work or
 * LiveData straight back to the caller and never touch the view. Every view notification is
 * checked for null first, so results that arrive while no view is attached are dropped.
 * deleteUserChat is the only method that chains two repository calls, running the second only
 * after the first succeeds.
 */
package com.talrivex.xcodedevelopers.Profile;

import androidx.lifecycle.LiveData;

import com.talrivex.xcodedevelopers.Extra.SocialRepository;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.Map;

public class ProfileViewModel {

    /**
     * Receiver for the view-notifying methods; onError gets the ParseException passed up by the
     * repository callback.
     */
    public interface ProfileView {
        void onProfileLoaded(ParseObject profile);
        void onBlockStatusChanged(boolean isBlocked);
        void onFavoriteStatusChanged(boolean isFavorite);
        void onMatchFound();
        void onError(Throwable error);
    }

    /**
     * Both repositories are obtained through getInstance when the view model is constructed, and
     * are then used by every method below.
     */
    private final UserRepository userRepo = UserRepository.getInstance();
    private final SocialRepository socialRepo = SocialRepository.getInstance();
    /**
     * The only receiver of view notifications. This class never clears it, so the owner must call
     * setView(null) to stop deliveries.
     */
    private ProfileView view;

    /**
     * Replaces any previous view; null detaches it, after which pending async results are
     * discarded instead of delivered.
     */
    public void setView(ProfileView view) { this.view = view; }

    /**
     * Looks up by email; success goes to view.onProfileLoaded and failure to view.onError.
     */
    public void loadProfile(String userEmail) {
        userRepo.getProfile(userEmail, new UserRepository.ProfileCallback() {
            @Override
            public void onProfileLoaded(ParseObject profile) {
                if (view != null) view.onProfileLoaded(profile);
            }
            @Override
            public void onError(ParseException e) {
                if (view != null) view.onError(e);
            }
        });
    }

    /**
     * Same routing as loadProfile but keyed by id; getProfileById below does the same lookup but
     * answers the caller's callback instead of the view.
     */
    public void loadProfileById(String userId) {
        userRepo.getProfileById(userId, new UserRepository.ProfileCallback() {
            @Override
            public void onProfileLoaded(ParseObject profile) {
                if (view != null) view.onProfileLoaded(profile);
            }
            @Override
            public void onError(ParseException e) {
                if (view != null) view.onError(e);
            }
        });
    }

    public void getProfileById(String userId, UserRepository.ProfileCallback callback) {
        userRepo.getProfileById(userId, callback);
    }

    /**
     * The block flag is forwarded unchanged; any combined like-and-block behaviour lives in the
     * repository.
     */
    public void likeUser(String fromEmail, String toEmail, boolean block, ParseCollectionCallback<ParseObject> callback) {
        socialRepo.likeUser(fromEmail, toEmail, block, callback);
    }

    public void removeLike(String fromEmail, String toEmail, ParseCollectionCallback<ParseObject> callback) {
        socialRepo.removeLike(fromEmail, toEmail, callback);
    }

    /**
     * Both outcomes are swallowed, so the caller cannot tell whether the visit was recorded; use
     * visitUser when the result matters.
     */
    public void visitProfile(String userEmail, String visitorEmail) {
        socialRepo.visitUser(userEmail, visitorEmail, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onSuccess() {
                // Silently update - no user-visible feedback needed
            }

            @Override
            public void onFailure(ParseException e) {
                // Non-critical operation, don't show error to user
            }
        });
    }

    /**
     * The params map is forwarded as is, and the result arrives through Parse's FunctionCallback
     * rather than a ParseCollectionCallback.
     */
    public void reportUser(Map<String, Object> params, FunctionCallback<Object> callback) {
        socialRepo.reportUser(params, callback);
    }

    /**
     * Success reports favorite as false; on failure only onError fires, so the view must keep its
     * previous favorite state.
     */
    public void unfavoriteUser(String userEmail, String visitorEmail) {
        socialRepo.unfavoriteUser(userEmail, visitorEmail, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onSuccess() {
                if (view != null) view.onFavoriteStatusChanged(false);
            }

            @Override
            public void onFailure(ParseException e) {
                if (view != null) view.onError(e);
            }
        });
    }

    public void updateProfile(String userEmail, Map<String, Object> updates, UserRepository.ProfileCallback callback) {
        userRepo.updateProfile(userEmail, updates, callback);
    }

    /**
     * Success reports blocked as true; failure reaches onError and no status change is sent.
     */
    public void blockUser(String userEmail, String blockedEmail) {
        socialRepo.blockUser(userEmail, blockedEmail, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onSuccess() {
                if (view != null) view.onBlockStatusChanged(true);
            }

            @Override
            public void onFailure(ParseException e) {
                if (view != null) view.onError(e);
            }
        });
    }

    /**
     * Mirror of blockUser: success reports blocked as false.
     */
    public void unblockUser(String userEmail, String unblockedEmail) {
        socialRepo.unblockUser(userEmail, unblockedEmail, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onSuccess() {
                if (view != null) view.onBlockStatusChanged(false);
            }

            @Override
            public void onFailure(ParseException e) {
                if (view != null) view.onError(e);
            }
        });
    }

    public void favoriteUser(String userEmail, String favoriteEmail) {
        socialRepo.favoriteUser(userEmail, favoriteEmail, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onSuccess() {
                if (view != null) view.onFavoriteStatusChanged(true);
            }

            @Override
            public void onFailure(ParseException e) {
                if (view != null) view.onError(e);
            }
        });
    }

    public void checkFavorite(String userEmail, String visitorEmail, ParseCollectionCallback<ParseObject> callback) {
        socialRepo.checkFavorite(userEmail, visitorEmail, callback);
    }

    /**
     * Turns the lookup into a boolean. Any returned row means blocked and its contents are not
     * inspected. Any ParseException, whatever its cause, is reported as not blocked and never
     * reaches onError.
     */
    public void checkBlocked(String userEmail, String blockedEmail) {
        socialRepo.checkBlocked(userEmail, blockedEmail, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onSuccess(ParseObject row) {
                if (view != null) view.onBlockStatusChanged(true);
            }

            @Override
            public void onFailure(ParseException e) {
                // Not blocked
                if (view != null) view.onBlockStatusChanged(false);
            }
        });
    }

    public void checkMatch(String userEmail, String matchEmail, ParseCollectionCallback<ParseObject> callback) {
        socialRepo.checkMatch(userEmail, matchEmail, callback);
    }

    /**
     * Only failure is reported; a successful unmatch sends nothing to the view, so use the
     * callback overload below to react to success.
     */
    public void unmatchUser(String userEmail, String unmatchEmail) {
        socialRepo.unmatchUser(userEmail, unmatchEmail, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onSuccess() {
                // Match removed successfully
            }

            @Override
            public void onFailure(ParseException e) {
                if (view != null) view.onError(e);
            }
        });
    }

    /**
     * This overload and the callback overloads that follow bypass the view, so the caller's
     * callback is the only place the outcome appears.
     */
    public void unmatchUser(String userEmail, String unmatchEmail, ParseCollectionCallback<ParseObject> callback) {
        socialRepo.unmatchUser(userEmail, unmatchEmail, callback);
    }

    public void favoriteUser(String userEmail, String favoriteEmail, ParseCollectionCallback<ParseObject> callback) {
        socialRepo.favoriteUser(userEmail, favoriteEmail, callback);
    }

    /**
     * Comes from userRepo, not socialRepo, and is a raw LiveData, so observers must cast the
     * emitted value themselves.
     */
    public LiveData observeFavoriteCheck(String userEmail, String visitorEmail) {
        return userRepo.observeFavoriteCheck(userEmail, visitorEmail);
    }

    public void unfavoriteUser(String userEmail, String visitorEmail, ParseCollectionCallback<ParseObject> callback) {
        socialRepo.unfavoriteUser(userEmail, visitorEmail, callback);
    }

    public void blockUser(String userEmail, String blockedEmail, ParseCollectionCallback<ParseObject> callback) {
        socialRepo.blockUser(userEmail, blockedEmail, callback);
    }

    public void unblockUser(String userEmail, String unblockedEmail, ParseCollectionCallback<ParseObject> callback) {
        socialRepo.unblockUser(userEmail, unblockedEmail, callback);
    }

    public void checkBlocked(String userEmail, String blockedEmail, ParseCollectionCallback<ParseObject> callback) {
        socialRepo.checkBlocked(userEmail, blockedEmail, callback);
    }

    public void visitUser(String userEmail, String visitorEmail, ParseCollectionCallback<ParseObject> callback) {
        socialRepo.visitUser(userEmail, visitorEmail, callback);
    }

    public void checkReciprocalLike(String userEmail, String visitorEmail, ParseCollectionCallback<ParseObject> callback) {
        socialRepo.checkReciprocalLike(userEmail, visitorEmail, callback);
    }

    /**
     * Success sends onMatchFound. Failure is ignored, so when there is no match the view receives
     * no callback at all.
     */
    public void checkReciprocalLike(String userEmail, String visitorEmail) {
        socialRepo.checkReciprocalLike(userEmail, visitorEmail, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onSuccess() {
                if (view != null) view.onMatchFound();
            }

            @Override
            public void onFailure(ParseException e) {
                // No reciprocal like found - this is expected in most cases
            }
        });
    }

    /**
     * The observe methods all return raw LiveData straight from userRepo; the element type is set
     * by the repository.
     */
    public LiveData observeUserChats(String userKey) {
        return userRepo.observeUserChats(userKey);
    }

    public LiveData observeSlider(String userGender) {
        return userRepo.observeSlider(userGender);
    }

    public LiveData observeUserProfile(String userEmail) {
        return userRepo.observeUserProfile(userEmail);
    }

    public LiveData observeUserProfileMatches(String userEmail, String otherEmail) {
        return userRepo.observeUserProfileMatches(userEmail, otherEmail);
    }

    public LiveData observeProfile(String userEmail) {
        return userRepo.observeProfile(userEmail);
    }

    public LiveData observeUserCurrent(String userId) {
        return userRepo.observeUserCurrent(userId);
    }

    public LiveData observeUserChatsMatches(String userKey, String otherKey) {
        return userRepo.observeUserChatsMatches(userKey, otherKey);
    }

    public LiveData observeUserMatches(String userId, String otherId) {
        return userRepo.observeUserMatches(userId, otherId);
    }

    /** Update profile fields (e.g. the visit count) without notifying the view */
    public void updateVisitCount(String userEmail, Map<String, Object> updates) {
        // Behaves exactly like the two-argument updateProfile further down: both outcomes are
        // discarded.
        userRepo.updateProfile(userEmail, updates, new UserRepository.ProfileCallback() {
            @Override
            public void onProfileLoaded(ParseObject updatedProfile) {
                // Silently updated
            }
            @Override
            public void onError(ParseException e) {
                // Non-critical operation, fail silently
            }
        });
    }

    /**
     * Check if a viewer is restricted from seeing a target's details.
     * Uses UserRepository's restriction logic for consistency.
     *
     * @param viewer The profile doing the viewing
     * @param target The profile being viewed
     * @param includeHighLevels Passed through to UserRepository's check
     * @return true if viewer is restricted and cannot see details
     */
    public boolean isPrivacyRestricted(ParseObject viewer, ParseObject target, boolean includeHighLevels) {
        // The repository receives target first and viewer second, the reverse of this method's
        // parameter order.
        return UserRepository.isPrivacyRestricted(target, viewer, includeHighLevels);
    }

    /**
     * Delete chat between two users
     * Deletes both chat messages and user_chat entry
     *
     * @param currentId Current user's ID
     * @param targetId Target user's ID
     * @param callback UserRepository.ProfileCallback to invoke when complete (can be null)
     */
    public void deleteUserChat(String currentId, String targetId, UserRepository.ProfileCallback callback) {
        // Delete chat messages
        com.talrivex.xcodedevelopers.Message.RealtimeChatRepository.getInstance()
                .deleteChatMessages(currentId, targetId, new ParseCollectionCallback<ParseObject>() {
                    // Chat messages are deleted first; the user_chat entry is deleted only after
                    // that succeeds.
                    @Override
                    public void onSuccess() {
                        // Also delete the user_chat entry
                        com.talrivex.xcodedevelopers.Message.RealtimeChatRepository.getInstance()
                                .deleteUserChatEntry(currentId, targetId, new ParseCollectionCallback<ParseObject>() {
                                    @Override
                                    public void onSuccess() {
                                        // Refresh chat list
                                        socialRepo.refreshChats();
                                        // Notify caller that action completed (pass null since we're deleting)
                                        if (callback != null) {
                                            // Completion is signalled through onProfileLoaded with
                                            // a null profile, so callers must accept null there.
                                            callback.onProfileLoaded(null);
                                        }
                                    }

                                    // A failed entry deletion ends the same way as success
                                    // (refresh, then onProfileLoaded(null)), so the caller cannot
                                    // tell the two apart.
                                    @Override
                                    public void onFailure(ParseException e) {
                                        // Still refresh and notify completion even if user_chat deletion fails
                                        socialRepo.refreshChats();
                                        if (callback != null) {
                                            callback.onProfileLoaded(null);
                                        }
                                    }
                                });
                    }

                    // If the messages cannot be deleted, the entry is left untouched, the chat
                    // list is not refreshed, and only onError fires.
                    @Override
                    public void onFailure(ParseException e) {
                        // Notify caller of failure
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                });
    }

    // ── File upload helpers ───────────────────────────────────────────────────────

    public void uploadFile(String filename, byte[] data, UserRepository.FileUploadCallback callback) {
        // Forwarded unchanged; the upload result goes only to the caller's FileUploadCallback.
        userRepo.uploadFile(filename, data, callback);
    }

    public void setProfile(String userEmail, Map<String, Object> profile, UserRepository.ProfileCallback callback) {
        userRepo.setProfile(userEmail, profile, callback);
    }

    /**
     * Fire-and-forget variant: neither the caller nor the view learns whether the update
     * succeeded.
     */
    public void updateProfile(String userEmail, Map<String, Object> updates) {
        userRepo.updateProfile(userEmail, updates, new UserRepository.ProfileCallback() {
            @Override
            public void onProfileLoaded(ParseObject updatedProfile) {
                // Silently updated
            }
            @Override
            public void onError(ParseException e) {
                // Fail silently
            }
        });
    }

    /**
     * Fire-and-forget variant of setProfile; both outcomes are discarded.
     */
    public void setProfile(String userEmail, Map<String, Object> profile) {
        userRepo.setProfile(userEmail, profile, new UserRepository.ProfileCallback() {
            @Override
            public void onProfileLoaded(ParseObject updatedProfile) {
                // Silently set
            }
            @Override
            public void onError(ParseException e) {
                // Fail silently
            }
        });
    }
}
