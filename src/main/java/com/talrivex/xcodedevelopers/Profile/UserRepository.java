/*
 * Serves as the app's data access point for user profiles, discovery, social edges and support
 * records, all backed by Parse. One-shot reads and writes go through ParseUtilities,
 * ParseCollection, ParseApiClient, ParseCloud or ParseFile, and each result is forwarded to an
 * optional callback that may be null. The observe methods return LiveQueryLiveData over Parse
 * queries; six of them cache their instance in a field until clearAllObservers drops it, while the
 * rest build a new one on every call. The discovery overloads all funnel into one method that
 * builds its parameter map with buildDiscoverParams and calls the discoverUsers cloud function.
 * Higher-level flows such as createInitialProfileIfAbsent chain getProfile into updateProfile.
 */
package com.talrivex.xcodedevelopers.Profile;

import androidx.lifecycle.LiveData;

import com.talrivex.xcodedevelopers.Extra.PerformanceLogger;
import com.talrivex.xcodedevelopers.Parse.LiveQueryLiveData;
import com.talrivex.xcodedevelopers.Parse.ParseApiClient;
import com.talrivex.xcodedevelopers.Parse.ParseCollection;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;
import java.util.Map;

import unnamed.ExceptionHelper;
import unnamed.MapHelper;

public class UserRepository {

    /**
     * Sent as the "contract" parameter on every discovery request built by buildDiscoverParams,
     * whichever overload is used.
     */
    public static final int DISCOVER_CONTRACT_VERSION = 2;
    /**
     * Lazily created by getInstance, or replaced by setInstance, which does not synchronize and so
     * races with a concurrent getInstance.
     */
    private static UserRepository sInstance;

    /**
     * Synchronized so that concurrent first calls build only one instance; every later call
     * returns that same object until setInstance swaps it.
     */
    public static synchronized UserRepository getInstance() {
        if (sInstance == null) {
            sInstance = new UserRepository();
        }
        return sInstance;
    }

    public static void setInstance(UserRepository instance) {
        sInstance = instance;
    }

    /**
     * Cached live queries, each built on the first successful call to its observe method and
     * shared by every later caller until clearAllObservers resets it.
     */
    private LiveQueryLiveData<ParseObject> imageLiveData;
    private LiveQueryLiveData<ParseObject> lovesLiveData;
    private LiveQueryLiveData<ParseObject> matchesLiveData;
    private LiveQueryLiveData<ParseObject> nopesLiveData;
    private LiveQueryLiveData<ParseObject> profileLiveData;
    private LiveQueryLiveData<ParseObject> userCurrentLiveData;

    /**
     * After this, the next call to each caching observe method builds a new live query, and that
     * call's id becomes the one the cache follows.
     */
    public void clearAllObservers() {
        imageLiveData = null;
        lovesLiveData = null;
        nopesLiveData = null;
        matchesLiveData = null;
        profileLiveData = null;
        userCurrentLiveData = null;
    }

    /**
     * Results from setProfile, updateProfile, updateUserLocation, addSupport and addReport come
     * back through onProfileLoaded with null, so a null profile there means the write succeeded
     * rather than that nothing was found.
     */
    public interface ProfileCallback {
        void onProfileLoaded(ParseObject profile);
        void onError(com.parse.ParseException e);
    }

    public void getProfile(String userUid, final ProfileCallback callback) {
        // The start time is captured before the request so the duration logged in done covers the
        // whole network round trip.
        final long perfStart = PerformanceLogger.start();
        ParseUtilities.getProfile(userUid, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, com.parse.ParseException e) {
                // 101 (no profile yet) is a normal outcome for new accounts,
                // so it is logged as "absent" rather than as a failure. Other
                // error codes still log as "fail".
                final String outcome;
                if (e == null) outcome = "ok";
                else if (e.getCode() == com.parse.ParseException.OBJECT_NOT_FOUND) outcome = "absent";
                else outcome = "fail";
                // The log is written before either callback runs, so a callback that throws cannot
                // stop the timing from being recorded.
                PerformanceLogger.end(perfStart, "UserRepository.getProfile", outcome);
                if (e == null) {
                    if (callback != null)
                        callback.onProfileLoaded(object);
                } else {
                    if (callback != null)
                        callback.onError(e);
                }
            }
        });
    }

    /**
     * Adds a null injectedSnapshot and delegates to the full overload, so requests made through
     * here never carry the injected_snapshot key.
     */
    public void getDiscoverUsers(String gender, int minAge, int maxAge,
                                 String locationString, Double lat, Double lng,
                                 int maxDistanceKm, String excludeMarital,
                                 String excludeSexuality, String matchGender,
                                 boolean excludeNoImage, boolean excludeDummy,
                                 String hasPhotoFilter, String sortBy, String source,
                                 int skip, int limit,
                                 String sortAnchorValue, String sortAnchorId,
                                 FunctionCallback<List<Map<String, Object>>> callback) {
        getDiscoverUsers(gender, minAge, maxAge, locationString, lat, lng,
                maxDistanceKm, excludeMarital, excludeSexuality, matchGender,
                excludeNoImage, excludeDummy, hasPhotoFilter, sortBy, source, skip, limit,
                sortAnchorValue, sortAnchorId, null, callback);
    }

    /**
     * Fills in the defaults "ANY" for the photo filter, "online" for the sort and "swipe" for the
     * source, then delegates to the overload that takes sort anchors.
     */
    public void getDiscoverUsers(String gender, int minAge, int maxAge,
                                 String locationString, Double lat, Double lng,
                                 int maxDistanceKm, String excludeMarital,
                                 String excludeSexuality, String matchGender,
                                 boolean excludeNoImage, boolean excludeDummy,
                                 int skip, int limit,
                                 String sortAnchorValue, String sortAnchorId,
                                 FunctionCallback<List<Map<String, Object>>> callback) {
        getDiscoverUsers(gender, minAge, maxAge, locationString, lat, lng,
                maxDistanceKm, excludeMarital, excludeSexuality, matchGender,
                excludeNoImage, excludeDummy, "ANY", "online", "swipe", skip, limit,
                sortAnchorValue, sortAnchorId, callback);
    }

    /**
     * Passes null for both sort anchors; buildDiscoverParams then leaves the sort_anchor and
     * sort_anchor_id keys out of the request.
     */
    public void getDiscoverUsers(String gender, int minAge, int maxAge,
                                 String locationString, Double lat, Double lng,
                                 int maxDistanceKm, String excludeMarital,
                                 String excludeSexuality, String matchGender,
                                 boolean excludeNoImage, boolean excludeDummy,
                                 String hasPhotoFilter, String sortBy, String source,
                                 int skip, int limit,
                                 FunctionCallback<List<Map<String, Object>>> callback) {
        getDiscoverUsers(gender, minAge, maxAge, locationString, lat, lng,
                maxDistanceKm, excludeMarital, excludeSexuality, matchGender,
                excludeNoImage, excludeDummy, hasPhotoFilter, sortBy, source, skip, limit,
                null, null, callback);
    }

    /**
     * Forwards with null anchors to the overload that supplies the default filter, sort and
     * source. The chain from here is this overload, then the default-filling one, then the
     * anchored one, then the full one.
     */
    public void getDiscoverUsers(String gender, int minAge, int maxAge,
                                 String locationString, Double lat, Double lng,
                                 int maxDistanceKm, String excludeMarital,
                                 String excludeSexuality, String matchGender,
                                 boolean excludeNoImage, boolean excludeDummy,
                                 int skip, int limit,
                                 FunctionCallback<List<Map<String, Object>>> callback) {
        getDiscoverUsers(gender, minAge, maxAge, locationString, lat, lng,
                maxDistanceKm, excludeMarital, excludeSexuality, matchGender,
                excludeNoImage, excludeDummy, skip, limit, null, null, callback);
    }

    /**
     * Every discovery overload ends here. The cloud function's result goes straight to the
     * FunctionCallback with no logging, so callers handle both success and ParseException
     * themselves.
     */
    @SuppressWarnings("unchecked")
    public void getDiscoverUsers(String gender, int minAge, int maxAge,
                                 String locationString, Double lat, Double lng,
                                 int maxDistanceKm, String excludeMarital,
                                 String excludeSexuality, String matchGender,
                                 boolean excludeNoImage, boolean excludeDummy,
                                 String hasPhotoFilter, String sortBy, String source,
                                 int skip, int limit,
                                 String sortAnchorValue, String sortAnchorId,
                                 List<String> injectedSnapshot,
                                 FunctionCallback<List<Map<String, Object>>> callback) {
        Map<String, Object> params = buildDiscoverParams(gender, minAge, maxAge,
                locationString, lat, lng, maxDistanceKm,
                excludeMarital, excludeSexuality, matchGender,
                excludeNoImage, excludeDummy, hasPhotoFilter,
                sortBy, source, skip, limit,
                sortAnchorValue, sortAnchorId, injectedSnapshot);
        ParseCloud.callFunctionInBackground("discoverUsers", params, callback);
    }

    /**
     * Checks run in a fixed order and the first match decides: a missing profile or the viewer's
     * own profile is never restricted, show_profile "no" hides from everyone including guests, and
     * each remaining rule applies only to a signed-in viewer. For example, a profile with
     * block_genders "yes" and user_gender "female" is restricted for a viewer whose user_gender is
     * also "female", whatever its later flags say.
     */
    public static boolean isPrivacyRestricted(ParseObject profile, ParseObject currentUser, boolean isMyMatch) {
        if (profile == null) return false;

        // Exception: Always show current user's own profile
        if (currentUser != null) {
            // Ids are compared only when the viewer's id is non-null, so an unsaved viewer object
            // never matches a profile by a pair of null ids.
            String currentId = currentUser.getObjectId();
            String profileId = profile.getObjectId();
            if (currentId != null && currentId.equals(profileId)) return false;
        }

        // Handle null show_profile (old accounts) as visible, strictly check for "no"
        String showProfile = profile.getString("show_profile");
        if ("no".equals(showProfile)) return true;

        // Guest user: skip the block checks below
        if (currentUser == null) return false;

        // Check block lists
        String blockGenders = profile.getString("block_genders");
        String targetGender = profile.getString("user_gender");
        String currentGender = currentUser.getString("user_gender");

        // A null target gender never matches, so block_genders cannot hide a profile that has no
        // gender set.
        if ("yes".equals(blockGenders) && targetGender != null && targetGender.equals(currentGender)) {
            return true;
        }

        String blockPhotos = profile.getString("block_photos");
        String currentImage = currentUser.getString("user_image");
        if ("yes".equals(blockPhotos)) {
            // Restrict viewers whose own user_image is absent or still the
            // default placeholder ("image").
            if (currentImage == null || currentImage.isEmpty() || "image".equals(currentImage)) return true;
        }

        // block_stranger hides the profile from viewers who are not a match.
        String blockStranger = profile.getString("block_stranger");
        // isMyMatch comes from the caller; this method does not look up matches itself.
        if ("yes".equals(blockStranger) && !isMyMatch) return true;

        String allowVerified = profile.getString("allow_verified");
        String currentVerified = currentUser.getString("user_verified");
        // A viewer whose user_verified is null or any value other than "yes" counts as unverified.
        if ("yes".equals(allowVerified) && !"yes".equals(currentVerified)) return true;

        String allowPremium = profile.getString("allow_premium");
        boolean currentVip = currentUser.getBoolean("user_vip");
        String currentPremium = currentUser.getString("user_premium");
        // A viewer passes this gate with either the user_vip boolean set or user_premium equal to
        // "yes"; the VIP expiry date is not consulted here.
        if ("yes".equals(allowPremium) && !currentVip && !"yes".equals(currentPremium)) return true;

        String allowCountry = profile.getString("allow_country");
        String targetCountry = profile.getString("user_country");
        String currentCountry = currentUser.getString("user_country");
        // With allow_country "yes", a target country of "A" and a viewer whose country is null,
        // equals returns false, so the profile is restricted; a profile without a country is never
        // restricted by this rule.
        return "yes".equals(allowCountry) && targetCountry != null && !targetCountry.equals(currentCountry);
    }

    public void getOnlineUsers(String searchQuery, int skip, int limit,
                               FunctionCallback<Map<String, Object>> callback) {
        // skip and limit are boxed ints, so the cloud function receives them as numbers.
        Map<String, Object> params = MapHelper.newHashMapOf("searchQuery", searchQuery);
        params.put("skip", skip);
        params.put("limit", limit);
        ParseCloud.callFunctionInBackground("getOnlineUsers", params, callback);
    }

    public void getProfileById(String userId, final ProfileCallback callback) {
        // Reads by object id through ParseCollection rather than by user_uid as getProfile does,
        // so the two methods take different kinds of id.
        ParseCollection.getInstance().get("users", userId, new ParseCollectionCallback<ParseObject>() {
            @Override public void onSuccess(ParseObject obj) { if (callback != null) callback.onProfileLoaded(obj); }
            @Override public void onFailure(ParseException e) { if (callback != null) callback.onError(e); }
        });
    }

    /**
     * Sends the partial map as an upsert keyed by userId, so fields not in data are not part of
     * the request.
     */
    public void setProfile(String userId, Map<String, Object> data, final ProfileCallback callback) {
        ParseApiClient.getInstance().upsert("users", userId, data, new ParseCollectionCallback<ParseObject>() {
            @Override public void onSuccess() {
                if (callback != null) callback.onProfileLoaded(null);
            }
            @Override public void onFailure(ParseException e) {
                if (callback != null) callback.onError(e);
            }
        });
    }

    /**
     * Only lat and lng are put in the payload; how the server picks which user to update is
     * decided by the updateUserLocation cloud function.
     */
    public void updateUserLocation(String userId, double lat, double lng, final ProfileCallback callback) {
        java.util.HashMap<String, Object> data = new java.util.HashMap<>();
        data.put("lat", lat);
        data.put("lng", lng);

        ParseApiClient.getInstance().callCloudFunction("updateUserLocation", data, new ParseCollectionCallback<ParseObject>() {
            @Override public void onSuccess() {
                if (callback != null) callback.onProfileLoaded(null);
            }
            @Override public void onFailure(ParseException e) {
                if (callback != null) callback.onError(e);
            }
        });
    }

    /**
     * Builds a new live query on every call with no caching, so each caller gets its own
     * subscription. observeSlider and observeUserChats below build the same query on users.
     */
    public LiveData observeUserProfile(String userUid) {
        ParseQuery<ParseObject> q = ParseQuery.getQuery("users");
        q.whereEqualTo("user_uid", userUid);
        q.setLimit(1000);
        return new LiveQueryLiveData<>(q);
    }

    public LiveData observeSlider(String userUid) {
        ParseQuery<ParseObject> q = ParseQuery.getQuery("users");
        q.whereEqualTo("user_uid", userUid);
        q.setLimit(1000);
        return new LiveQueryLiveData<>(q);
    }

    public LiveData observeUserChats(String userUid) {
        ParseQuery<ParseObject> q = ParseQuery.getQuery("users");
        q.whereEqualTo("user_uid", userUid);
        q.setLimit(1000);
        return new LiveQueryLiveData<>(q);
    }

    /**
     * Matches a single nested record by the object id derived from user and match, and also by
     * parent pointer. Returns null when the digest algorithm is unavailable, so callers must check
     * for null before observing.
     */
    public LiveData observeUserMatches(String userId, String matchUid) {
        ParseObject parentObject = ParseObject.createWithoutData("users", userId);
        ParseQuery<ParseObject> q = ParseQuery.getQuery("user_matches");
        try { q.whereEqualTo("objectId", ParseUtilities.buildNestedObjectId("users", userId, "user_matches", matchUid).toString()); } catch (java.security.NoSuchAlgorithmException e) { ExceptionHelper.handle(e); return null; }
        q.whereEqualTo("parentObject", parentObject);
        q.setLimit(1000);
        return new LiveQueryLiveData<>(q);
    }

    /**
     * Cached: once built for one user, later calls with a different userId still return the first
     * user's live data until clearAllObservers. With no cache and a null userId this returns null.
     */
    public LiveData observeUserCurrent(String userId) {
        if (userCurrentLiveData == null && userId != null) {
            ParseQuery<ParseObject> q = ParseQuery.getQuery("users");
            q.whereEqualTo("user_uid", userId);
            q.setLimit(1000);
            userCurrentLiveData = new LiveQueryLiveData<>(q);
        }
        return userCurrentLiveData;
    }

    /**
     * Same upsert as setProfile; success reports null rather than the saved object, so callers
     * that need fresh data must read it again.
     */
    public void updateProfile(String userId, Map<String, Object> data, final ProfileCallback callback) {
        ParseApiClient.getInstance().upsert("users", userId, data, new ParseCollectionCallback<ParseObject>() {
            @Override public void onSuccess() {
                if (callback != null) callback.onProfileLoaded(null);
            }
            @Override public void onFailure(ParseException e) {
                if (callback != null) callback.onError(e);
            }
        });
    }

    /**
     * Unlike the other users queries, this one sets no result limit, so the query keeps Parse's
     * default limit.
     */
    public LiveData observeUserImages(String userId) {
        if (imageLiveData == null && userId != null) {
            ParseQuery<ParseObject> q = ParseQuery.getQuery("users");
            q.whereEqualTo("user_uid", userId);
            imageLiveData = new LiveQueryLiveData<>(q);
        }
        return imageLiveData;
    }

    public LiveData observeProfile(String userUid) {
        if (profileLiveData == null && userUid != null) {
            ParseQuery<ParseObject> q = ParseQuery.getQuery("users");
            q.whereEqualTo("user_uid", userUid);
            q.setLimit(1000);
            profileLiveData = new LiveQueryLiveData<>(q);
        }
        return profileLiveData;
    }

    /**
     * The URL is read inside done, after the save succeeds, when it is available.
     */
    public void uploadFile(String fileName, byte[] data, final FileUploadCallback callback) {
        final com.parse.ParseFile file = new com.parse.ParseFile(fileName, data);
        file.saveInBackground(new com.parse.SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                if (e == null) {
                    if (callback != null) callback.onSuccess(file.getUrl());
                } else {
                    if (callback != null) callback.onError(e);
                }
            }
        });
    }

    public interface FileUploadCallback {
        void onSuccess(String fileUrl);
        void onError(com.parse.ParseException e);
    }

    /**
     * Builds the same user_matches lookup as observeUserMatches, including the null return on a
     * digest failure.
     */
    public LiveData observeUserProfileMatches(String userId, String matchUid) {
        ParseObject parentObject = ParseObject.createWithoutData("users", userId);
        ParseQuery<ParseObject> q = ParseQuery.getQuery("user_matches");
        try { q.whereEqualTo("objectId", ParseUtilities.buildNestedObjectId("users", userId, "user_matches", matchUid).toString()); } catch (java.security.NoSuchAlgorithmException e) { ExceptionHelper.handle(e); return null; }
        q.whereEqualTo("parentObject", parentObject);
        q.setLimit(1000);
        return new LiveQueryLiveData<>(q);
    }

    /**
     * The parent pointer is built from userUid, so the cached query follows the Parse object whose
     * id equals that value.
     */
    public LiveData observeLoves(String userUid) {
        if (lovesLiveData == null && userUid != null) {
            ParseObject parentObject = ParseObject.createWithoutData("users", userUid);
            ParseQuery<ParseObject> q = ParseQuery.getQuery("user_loves");
            q.whereEqualTo("parentObject", parentObject);
            lovesLiveData = new LiveQueryLiveData<>(q);
        }
        return lovesLiveData;
    }

    public LiveData observeNopes(String userUid) {
        if (nopesLiveData == null && userUid != null) {
            ParseObject parentObject = ParseObject.createWithoutData("users", userUid);
            ParseQuery<ParseObject> q = ParseQuery.getQuery("user_nopes");
            q.whereEqualTo("parentObject", parentObject);
            nopesLiveData = new LiveQueryLiveData<>(q);
        }
        return nopesLiveData;
    }

    public LiveData observeMatches(String userUid) {
        if (matchesLiveData == null && userUid != null) {
            ParseObject parentObject = ParseObject.createWithoutData("users", userUid);
            ParseQuery<ParseObject> q = ParseQuery.getQuery("user_matches");
            q.whereEqualTo("parentObject", parentObject);
            matchesLiveData = new LiveQueryLiveData<>(q);
        }
        return matchesLiveData;
    }

    /**
     * The derived object id depends on both userId and targetUserId, so each pair gets its own
     * uncached live data. Null is returned when the id cannot be computed.
     */
    public LiveData observeFavoriteCheck(String userId, String targetUserId) {
        ParseObject parentObject = ParseObject.createWithoutData("users", userId);
        ParseQuery<ParseObject> q = ParseQuery.getQuery("user_favorites");
        try { q.whereEqualTo("objectId", ParseUtilities.buildNestedObjectId("users", userId, "user_favorites", targetUserId).toString()); } catch (java.security.NoSuchAlgorithmException e) { ExceptionHelper.handle(e); return null; }
        q.whereEqualTo("parentObject", parentObject);
        q.setLimit(1000);
        return new LiveQueryLiveData<>(q);
    }

    public LiveData observeUserChatsMatches(String userId, String matchUid) {
        ParseObject parentObject = ParseObject.createWithoutData("users", userId);
        ParseQuery<ParseObject> q = ParseQuery.getQuery("user_chats");
        try { q.whereEqualTo("objectId", ParseUtilities.buildNestedObjectId("users", userId, "user_chats", matchUid).toString()); } catch (java.security.NoSuchAlgorithmException e) { ExceptionHelper.handle(e); return null; }
        q.whereEqualTo("parentObject", parentObject);
        q.setLimit(1000);
        return new LiveQueryLiveData<>(q);
    }

    /**
     * Fire-and-forget: the empty callback drops both success and failure, and user_online takes
     * the device clock at the moment of the call.
     */
    public void setOnlineStatus(String userId, boolean isOnline) {
        Map<String, Object> data = new java.util.HashMap<>();
        data.put("user_status", isOnline ? "online" : "offline");
        data.put("user_online", new java.util.Date());

        ParseApiClient.getInstance().upsert("users", userId, data, new ParseCollectionCallback<ParseObject>() {});
    }

    /**
     * Reads first and writes defaults only when no profile should be kept. A read that fails with
     * OBJECT_NOT_FOUND also leads to creation, and any other error is forwarded without writing.
     */
    public void createInitialProfileIfAbsent(final String userUid,
                                             final Map<String, Object> defaultProfileFields,
                                             final ProfileCallback callback) {
        getProfile(userUid, new ProfileCallback() {
            @Override
            public void onProfileLoaded(ParseObject profile) {
                boolean existing = profile != null;
                String userName = profile != null ? profile.getString("user_name") : null;
                // When the policy blocks the overwrite, the caller receives the existing profile;
                // when defaults are written, the caller later receives null from updateProfile.
                if (com.talrivex.xcodedevelopers.Start.SignupRoutingPolicy.shouldBlockOverwrite(existing, userName)) {
                    MapHelper.appendAndLog(new StringBuilder("createInitialProfileIfAbsent: existing profile kept for "),
                            userUid, "UserRepository");
                    if (callback != null) callback.onProfileLoaded(profile);
                    return;
                }
                updateProfile(userUid, defaultProfileFields, callback);
            }

            @Override
            public void onError(com.parse.ParseException e) {
                // The null check on e keeps the code lookup from throwing, and a null error drops
                // through to be forwarded as is.
                if (e != null && e.getCode() == com.parse.ParseException.OBJECT_NOT_FOUND) {
                    updateProfile(userUid, defaultProfileFields, callback);
                } else if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    public void updatePassword(final com.parse.ParseUser user, String newPassword, final ProfileCallback callback) {
        // The password is set on the passed user before saving, so after a failed save that object
        // still holds the new password locally.
        user.setPassword(newPassword);
        user.saveInBackground(new com.parse.SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                if (e == null) {
                    if (callback != null) {
                        callback.onProfileLoaded(user);
                    }
                } else {
                    if (callback != null) callback.onError(e);
                }
            }
        });
    }

    public void uploadDiagnosticLogs(byte[] fileData, String metadata, ParseCollectionCallback<ParseObject> callback) {
        // The request id tags only the failure log line of this upload.
        final String reqId = MapHelper.randomString(0, 8);

        // 1. Generate Filename & Upload File
        String filename = "logs_" + System.currentTimeMillis() + ".zip";
        final ParseFile logFile = new ParseFile(filename, fileData);

        // The metadata record is written only after the file is stored, because it holds a pointer
        // to the saved file; if the file save fails, no record is created and the callback gets
        // the file error.
        logFile.saveInBackground(new com.parse.SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                if (e != null) {
                    com.talrivex.xcodedevelopers.Extra.AppLog.d("Discovery_Trace", "[REQ:" + reqId + "] uploadDiagnosticLogs END success=false error=" + e.getMessage());
                    if (callback != null) callback.onFailure(e);
                    return;
                }

                // 2. Save Metadata with File Pointer
                Map<String, Object> data = new java.util.HashMap<>();
                // A null user id is stored when nobody is signed in, so the upload still goes
                // ahead.
                data.put("user", ParseUser.getCurrentUser() != null ? ParseUser.getCurrentUser().getObjectId() : null);
                data.put("logFile", logFile);
                data.put("metadata", metadata);

                String documentId = java.util.UUID.randomUUID().toString();
                // A random UUID is used as the record id, so each call makes a new DiagnosticLogs
                // entry, and the caller's callback gets this upsert's outcome.
                ParseApiClient.getInstance().upsert("DiagnosticLogs", documentId, data, callback);
            }
        });
    }

    /**
     * Delegates with a null injectedSnapshot, so maps built here never contain injected_snapshot.
     */
    public static Map<String, Object> buildDiscoverParams(String gender, int minAge, int maxAge,
                                                         String locationString, Double lat, Double lng,
                                                         int maxDistanceKm, String excludeMarital,
                                                         String excludeSexuality, String matchGender,
                                                         boolean excludeNoImage, boolean excludeDummy,
                                                         String hasPhotoFilter, String sortBy, String source,
                                                         int skip, int limit,
                                                         String sortAnchorValue, String sortAnchorId) {
        return buildDiscoverParams(gender, minAge, maxAge, locationString, lat, lng,
                maxDistanceKm, excludeMarital, excludeSexuality, matchGender,
                excludeNoImage, excludeDummy, hasPhotoFilter, sortBy, source, skip, limit,
                sortAnchorValue, sortAnchorId, null);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> buildDiscoverParams(String gender, int minAge, int maxAge,
                                                         String locationString, Double lat, Double lng,
                                                         int maxDistanceKm, String excludeMarital,
                                                         String excludeSexuality, String matchGender,
                                                         boolean excludeNoImage, boolean excludeDummy,
                                                         String hasPhotoFilter, String sortBy, String source,
                                                         int skip, int limit,
                                                         String sortAnchorValue, String sortAnchorId,
                                                         List<String> injectedSnapshot) {
        // Several inputs go out under different keys: excludeMarital becomes "marital",
        // excludeSexuality "sexual", matchGender "seeking" and hasPhotoFilter "has_photo". For
        // example, gender "male", ages 18 and 30 and skip 0 give gender="male", minAge=18,
        // maxAge=30, skip=0, plus contract=2.
        Map<String, Object> params = MapHelper.newHashMapOf("gender", gender);
        params.put("minAge", minAge);
        params.put("maxAge", maxAge);
        params.put("locationString", locationString);
        // Coordinates are sent only as a pair; if either is null, both are left out and only
        // locationString describes the place.
        if (lat != null && lng != null) {
            params.put("lat", lat);
            params.put("lng", lng);
        }
        params.put("maxDistanceKm", maxDistanceKm);
        params.put("marital", excludeMarital);
        params.put("sexual", excludeSexuality);
        params.put("seeking", matchGender);
        params.put("excludeNoImage", excludeNoImage);
        params.put("excludeDummy", excludeDummy);
        params.put("has_photo", hasPhotoFilter);
        params.put("sort_by", sortBy);
        params.put("source", source);
        params.put("contract", DISCOVER_CONTRACT_VERSION);
        // Null and empty anchors are treated alike and leave the key out, so an empty string never
        // reaches the server as an anchor.
        if (sortAnchorValue != null && !sortAnchorValue.isEmpty()) {
            params.put("sort_anchor", sortAnchorValue);
        }
        if (sortAnchorId != null && !sortAnchorId.isEmpty()) {
            params.put("sort_anchor_id", sortAnchorId);
        }
        params.put("skip", skip);
        params.put("limit", limit);
        // Optional injected candidate objectIds, sent as a copy.
        if (injectedSnapshot != null) {
            params.put("injected_snapshot", new java.util.ArrayList<>(injectedSnapshot));
        }
        return params;
    }

    /**
     * The id is a fresh random UUID, so every call creates a separate supports record instead of
     * updating an earlier one.
     */
    public static void addSupport(Map<String, Object> data, final ProfileCallback callback) {
        final String reqId = MapHelper.randomString(0, 8);
        String docId = java.util.UUID.randomUUID().toString();
        ParseApiClient.getInstance().upsert("supports", docId, data, new ParseCollectionCallback<ParseObject>() {
            @Override public void onSuccess() {
                if (callback != null) callback.onProfileLoaded(null);
            }
            @Override public void onFailure(ParseException e) {
                // Only failures are logged with the request id; success is passed to the callback
                // without a log line.
                com.talrivex.xcodedevelopers.Extra.AppLog.d("Discovery_Trace", "[REQ:" + reqId + "] addSupport END success=false error=" + e.getMessage());
                if (callback != null) callback.onError(e);
            }
        });
    }

    /**
     * Same flow as addSupport but writes to reports; a null callback still gets the failure
     * logged.
     */
    public static void addReport(Map<String, Object> data, final ProfileCallback callback) {
        final String reqId = MapHelper.randomString(0, 8);
        String docId = java.util.UUID.randomUUID().toString();
        ParseApiClient.getInstance().upsert("reports", docId, data, new ParseCollectionCallback<ParseObject>() {
            @Override public void onSuccess() {
                if (callback != null) callback.onProfileLoaded(null);
            }
            @Override public void onFailure(ParseException e) {
                com.talrivex.xcodedevelopers.Extra.AppLog.d("Discovery_Trace", "[REQ:" + reqId + "] addReport END success=false error=" + e.getMessage());
                if (callback != null) callback.onError(e);
            }
        });
    }

}
