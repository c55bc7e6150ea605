/*
 * Forwards discovery, profile, swipe, undo and observation calls to a social and a user
 * repository, and keeps no state beyond those two references. Most methods hand the caller's
 * callback straight through. likeUser and nopeUser instead supply their own callbacks. After a
 * like succeeds, likeUser chains a reciprocal-like lookup and then match creation.
 */
package com.talrivex.xcodedevelopers.Swipe;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import com.talrivex.xcodedevelopers.Extra.SocialRepository;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;
import com.talrivex.xcodedevelopers.Profile.UserRepository;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;
import java.util.Map;

/**
 * ViewModel for Swipe/Discover feature
 * Manages swipe operations, discovery, and matching
 */
public class SwipeViewModel {

    /**
     * Both repositories are obtained once through getInstance in the constructor, and every method
     * reuses them.
     */
    private final SocialRepository socialRepo;
    private final UserRepository userRepo;

    public SwipeViewModel() {
        this.socialRepo = SocialRepository.getInstance();
        this.userRepo = UserRepository.getInstance();
    }

    /**
     * Discover users with filters
     */
    public void getDiscoverUsers(String userId, int minAge, int maxAge, String gender,
                                  Double latitude, Double longitude, int maxDistance,
                                  String intent, String educationLevel, String jobTitle,
                                  boolean verifiedOnly, boolean requirePhotos, int pageSize,
                                  int pageIndex,
                                  FunctionCallback<List<Map<String, Object>>> callback) {
        // Delegates to the cursor overload with both anchor values null, so callers without an
        // anchor share one repository path.
        getDiscoverUsers(userId, minAge, maxAge, gender, latitude, longitude, maxDistance,
                intent, educationLevel, jobTitle, verifiedOnly, requirePhotos, pageSize,
                pageIndex, null, null, callback);
    }

    /**
     * Discover with cursor anchor for pagination. Pass both anchor values as null
     * when there is no anchor.
     */
    public void getDiscoverUsers(String userId, int minAge, int maxAge, String gender,
                                 Double latitude, Double longitude, int maxDistance,
                                 String intent, String educationLevel, String jobTitle,
                                 boolean verifiedOnly, boolean requirePhotos, int pageSize,
                                 int pageIndex,
                                 @Nullable String anchorPresenceIso,
                                 @Nullable String anchorObjectId,
                                 FunctionCallback<List<Map<String, Object>>> callback) {
        // Every argument is passed on unchanged and in the same order. The callback receives raw
        // row maps, and SwipeSortAnchor.fromRow can turn the last row into the next cursor.
        userRepo.getDiscoverUsers(userId, minAge, maxAge, gender,
                latitude, longitude, maxDistance,
                intent, educationLevel, jobTitle,
                verifiedOnly, requirePhotos, pageSize, pageIndex,
                anchorPresenceIso, anchorObjectId,
                callback);
    }

    /**
     * Load complete profile by ID
     */
    public void loadProfileById(String userId, UserRepository.ProfileCallback callback) {
        userRepo.getProfile(userId, callback);
    }

    /**
     * Update user profile
     */
    public void updateProfile(String userId, Map<String, Object> updates,
                              UserRepository.ProfileCallback callback) {
        userRepo.updateProfile(userId, updates, callback);
    }

    /**
     * Record a like (with optional super-like).
     */
    public void recordLike(String userId, String targetUserId, boolean isSuperLike,
                           ParseCollectionCallback<ParseObject> callback) {
        // Unlike likeUser, this passes the caller's callback through and does not run a match
        // check afterwards.
        socialRepo.likeUser(userId, targetUserId, isSuperLike, callback);
    }

    /**
     * Like a user (for matching detection)
     */
    public void likeUser(String userId, String targetUserId, boolean isSuperLike) {
        // The caller gets no result. If the like fails, onFailure does nothing and no match check
        // follows.
        socialRepo.likeUser(userId, targetUserId, isSuperLike,
                new ParseCollectionCallback<ParseObject>() {
                    @Override
                    public void onSuccess() {
                        // The match check starts only after the like is stored. userId and
                        // targetUserId are captured from the enclosing call, which Java allows
                        // because they are effectively final.
                        checkMatch(userId, targetUserId);
                    }

                    @Override
                    public void onFailure(ParseException e) {
                    }
                });
    }

    /**
     * Record a nope
     */
    public void recordNope(String userId, String targetUserId,
                           ParseCollectionCallback<ParseObject> callback) {
        socialRepo.nopeUser(userId, targetUserId, callback);
    }

    /**
     * Remove a like (for undo/rewind)
     */
    public void removeLike(String userId, String targetUserId,
                           ParseCollectionCallback<ParseObject> callback) {
        // Likes and super-loves are undone by separate calls, so undo needs the recorded action,
        // for example from SwipeDeckHistory, to choose between removeLike and removeLove.
        socialRepo.removeLike(userId, targetUserId, callback);
    }

    /**
     * Remove a super-love row (for undo/rewind)
     */
    public void removeLove(String userId, String targetUserId,
                           ParseCollectionCallback<ParseObject> callback) {
        socialRepo.removeLove(userId, targetUserId, callback);
    }

    /**
     * Remove a nope (for undo)
     */
    public void removeNope(String userId, String targetUserId,
                           ParseCollectionCallback<ParseObject> callback) {
        socialRepo.removeNope(userId, targetUserId, callback);
    }

    /**
     * Swipe left (reject/pass) without a result callback
     */
    public void nopeUser(String userId, String targetUserId) {
        // Both callbacks are empty, so neither success nor failure reaches the caller. recordNope
        // is the variant that reports the outcome.
        socialRepo.nopeUser(userId, targetUserId, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onSuccess() {}

            @Override
            public void onFailure(ParseException e) {}
        });
    }

    /**
     * Reactive LiveData for matches
     */
    public LiveData observeMatches(String userId) {
        // Returns a raw LiveData, so callers must cast whatever value the repository emits; the
        // same holds for the other observe methods.
        return userRepo.observeMatches(userId);
    }

    /**
     * Reactive LiveData for loves
     */
    public LiveData observeLoves(String userId) {
        return userRepo.observeLoves(userId);
    }

    /**
     * Reactive LiveData for nopes
     */
    public LiveData observeNopes(String userId) {
        return userRepo.observeNopes(userId);
    }

    /**
     * Reactive LiveData for user images
     */
    public LiveData observeUserImages(String userId) {
        return userRepo.observeUserImages(userId);
    }

    /**
     * The arguments to checkReciprocalLike are swapped here, so it asks whether targetUserId has
     * liked userId, which is the reverse of the like just stored.
     */
    private void checkMatch(String userId, String targetUserId) {
        // Check if target has also liked this user
        socialRepo.checkReciprocalLike(targetUserId, userId,
                new ParseCollectionCallback<ParseObject>() {
                    // This overload receives the reciprocal row. Reaching it counts as a mutual
                    // like, and createMatch is called with the original userId first.
                    @Override
                    public void onSuccess(ParseObject object) {
                        // Both users liked each other - create match!
                        socialRepo.createMatch(userId, targetUserId,
                                new ParseCollectionCallback<ParseObject>() {
                                    // Match creation reports nothing back, so neither side of the
                                    // swipe learns here whether the match row was written.
                                    @Override
                                    public void onSuccess() {
                                    }

                                    @Override
                                    public void onFailure(ParseException e) {
                                    }
                                });
                    }

                    // A failed or empty reciprocal lookup creates no match and reports nothing.
                    @Override
                    public void onFailure(ParseException e) {
                    }
                });
    }

    /**
     * The public variant passes its arguments in the order given, unlike checkMatch, which swaps
     * them.
     */
    public void checkReciprocalLike(String userId, String targetUserId,
                                     ParseCollectionCallback<ParseObject> callback) {
        socialRepo.checkReciprocalLike(userId, targetUserId, callback);
    }
}
