/*
 * Wraps Parse Cloud Code functions for phone sign-in: OTP request and verification, a
 * fallback-code path, password check, login and setup, geocoding and account deletion, plus a
 * profile write through ParseApiClient. Most methods build a parameter map, call
 * ParseCloud.callFunctionInBackground, and unpack the reply map into typed arguments on a small
 * callback interface, sending failures to onError and dropping results when the callback is null.
 * The geocoding methods and assignPassword instead hand the caller's FunctionCallback straight to
 * Parse. One shared instance comes from getInstance and can be replaced with setInstance. The only
 * state it keeps is the time of the last OTP request, which throttles requestOtp per instance.
 */
package com.talrivex.xcodedevelopers.Start;

import com.talrivex.xcodedevelopers.Extra.AnalyticsRepository;
import com.talrivex.xcodedevelopers.Parse.ParseApiClient;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.HashMap;
import java.util.Map;

import unnamed.MapHelper;

public class AuthRepository {

    /**
     * Created lazily by getInstance; setInstance replaces it, and setting null makes the next
     * getInstance build a fresh one.
     */
    private static AuthRepository sInstance;
    private static final long OTP_COOLDOWN_MS = 60000;

    /**
     * Starts at 0, so the first requestOtp always passes the cooldown, because the current epoch
     * time is far more than 60000 ms past zero.
     */
    private long lastOtpRequestTime = 0;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AuthRepository getInstance() {
        if (sInstance == null) sInstance = new AuthRepository();
        return sInstance;
    }

    public static void setInstance(AuthRepository instance) {
        sInstance = instance;
    }

    // =========================================================================
    // OTP — primary path
    // =========================================================================

    public void requestOtp(String phoneNumber, OtpCallback callback) {
        // The request event is tracked before the cooldown check, so throttled attempts are
        // counted as well.
        AnalyticsRepository.getInstance().trackAuthEvent("otp_requested", "initiated");

        long now = System.currentTimeMillis();
        // Example: a request at 100000 sets the mark; a retry at 130000 gives 30000 < 60000 and is
        // rejected with code 429 without contacting the server; at 160000 the difference is
        // exactly 60000, which is not less, so it goes through.
        if (now - lastOtpRequestTime < OTP_COOLDOWN_MS) {
            if (callback != null) {
                callback.onError(new ParseException(429, "Too many requests. Please wait a minute."));
            }
            return;
        }
        // The mark is set before the server answers, so a request that later fails still starts
        // the cooldown.
        lastOtpRequestTime = now;

        Map<String, Object> params = MapHelper.singletonMap("phoneNumber", phoneNumber);
        // The reply map is not read; success depends only on the error being null, and onOtpSent
        // gets back the caller's own number.
        ParseCloud.callFunctionInBackground("requestOTP", params, (FunctionCallback<Map<String, Object>>) (result, e) -> {
            if (e == null) {
                if (callback != null) callback.onOtpSent(phoneNumber);
            } else {
                if (callback != null) callback.onError(e);
            }
        });
    }

    public void verifyOtp(String phoneNumber, String code, OtpCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("phoneNumber", phoneNumber);
        params.put("code", code);
        ParseCloud.callFunctionInBackground("verifyOTP", params, (FunctionCallback<Map<String, Object>>) (result, e) -> {
            // A reply with no error but a null result falls into the else branch, so onError can
            // receive a null exception.
            if (e == null && result != null) {
                String sessionToken = (String) result.get("sessionToken");
                // False when the key is absent; when present, its value is cast to Boolean and
                // unboxed.
                boolean isNewUser = result.containsKey("isNewUser") && (Boolean) result.get("isNewUser");
                // Success is tracked before the callback runs; failures are not tracked.
                AnalyticsRepository.getInstance().trackAuthEvent("otp_verified", "success");
                if (callback != null) callback.onOtpVerified(sessionToken, isNewUser);
            } else {
                if (callback != null) callback.onError(e);
            }
        });
    }

    // =========================================================================
    // OTP — fallback path
    // =========================================================================

    /** Requests a fallback code and the phone number it should be sent to. */
    public void requestFallbackCode(String phoneNumber, FallbackCodeCallback callback) {
        Map<String, Object> params = MapHelper.singletonMap("phoneNumber", phoneNumber);
        // The code and the target number come back to the caller rather than being sent by the
        // server, and each is null if its key is missing from the reply.
        ParseCloud.callFunctionInBackground("requestFallbackCode", params, (FunctionCallback<Map<String, Object>>) (result, e) -> {
            if (e == null && result != null) {
                String code = (String) result.get("code");
                String fallbackPhone = (String) result.get("fallbackPhoneNumber");
                if (callback != null) callback.onFallbackCodeReady(code, fallbackPhone);
            } else {
                if (callback != null) callback.onError(e);
            }
        });
    }

    /** Verifies that the fallback code was sent and returns a session on success. */
    public void verifyFallbackSent(String phoneNumber, String code, OtpCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("phoneNumber", phoneNumber);
        params.put("code", code);
        // Reads the reply the same way as verifyOtp and logs the same "otp_verified" event, so the
        // two paths are not told apart in analytics.
        ParseCloud.callFunctionInBackground("verifyFallbackSent", params, (FunctionCallback<Map<String, Object>>) (result, e) -> {
            if (e == null && result != null) {
                String sessionToken = (String) result.get("sessionToken");
                boolean isNewUser = result.containsKey("isNewUser") && (Boolean) result.get("isNewUser");
                AnalyticsRepository.getInstance().trackAuthEvent("otp_verified", "success");
                if (callback != null) callback.onOtpVerified(sessionToken, isNewUser);
            } else {
                if (callback != null) callback.onError(e);
            }
        });
    }

    // =========================================================================
    // Password login
    // =========================================================================

    /**
     * Checks whether this number has a login password and whether OTP is available.
     */
    public void checkPasswordLogin(String phoneNumber, PasswordCheckCallback callback) {
        Map<String, Object> params = MapHelper.singletonMap("phoneNumber", phoneNumber);
        ParseCloud.callFunctionInBackground("checkPasswordLogin", params, (FunctionCallback<Map<String, Object>>) (result, e) -> {
            if (e == null && result != null) {
                Object hasPassword = result.get("hasPassword");
                Object available = result.get("available");
                // The two flags default differently: available counts as true unless it is a
                // Boolean false, while hasPassword counts as false unless it is a Boolean true.
                // For a reply {"hasPassword": "yes"} this gives has = false and isAvailable =
                // true.
                boolean isAvailable = !(available instanceof Boolean) || (Boolean) available;
                boolean has = hasPassword instanceof Boolean && (Boolean) hasPassword;
                if (callback != null) callback.onChecked(has, isAvailable);
            } else {
                if (callback != null) callback.onError(e);
            }
        });
    }

    /** Signs in with phone number + password. Passes the sessionToken and userId to the callback. */
    public void loginWithPassword(String phoneNumber, String password, PasswordLoginCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("phoneNumber", phoneNumber);
        params.put("password", password);
        ParseCloud.callFunctionInBackground("loginWithPassword", params, (FunctionCallback<Map<String, Object>>) (result, e) -> {
            if (e == null && result != null) {
                String sessionToken = (String) result.get("sessionToken");
                String userId = (String) result.get("userId");
                // Only successful logins are tracked.
                AnalyticsRepository.getInstance().trackAuthEvent("password_login_success", "success");
                if (callback != null) callback.onLoggedIn(sessionToken, userId);
            } else {
                if (callback != null) callback.onError(e);
            }
        });
    }

    /** Sets the login password. */
    public void setLoginPassword(String password, PasswordSetCallback callback) {
        Map<String, Object> params = MapHelper.singletonMap("password", password);
        ParseCloud.callFunctionInBackground("setLoginPassword", params, (FunctionCallback<Map<String, Object>>) (result, e) -> {
            // As in requestOtp, success depends only on the error being null; the result may be
            // null.
            if (e == null) {
                if (callback != null) callback.onPasswordSet();
            } else {
                if (callback != null) callback.onError(e);
            }
        });
    }

    // =========================================================================
    // Geocoding
    // =========================================================================

    public void reverseGeocode(double lat, double lon, FunctionCallback<Map<String, Object>> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("lat", lat);
        params.put("lon", lon);
        // The caller's callback is passed through unchanged, so it receives the raw reply map and
        // must handle errors and nulls itself.
        ParseCloud.callFunctionInBackground("reverseGeocode", params, callback);
    }

    public void forwardGeocode(String city, String province, FunctionCallback<Map<String, Object>> callback) {
        Map<String, Object> params = new HashMap<>();
        // The combined address is "city, province", e.g. "A" and "B" give "A, B"; a null city
        // becomes "null, B" by Java string concatenation.
        params.put("address", city + ", " + province);
        params.put("city", city);
        params.put("province", province);
        ParseCloud.callFunctionInBackground("forwardGeocode", params, callback);
    }

    public void assignPassword(String newPassword, FunctionCallback<Object> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("newPassword", newPassword);
        // The raw reply reaches the caller's callback as an Object.
        ParseCloud.callFunctionInBackground("assignPassword", params, callback);
    }

    /**
     * Results arrive through HideCallback.onAccountHidden, the same path cancelAccountDeletion
     * uses.
     */
    public void requestAccountDeletion(HideCallback callback) {
        callNoParamFunction("requestAccountDeletion", callback);
    }

    public void confirmAccountDeletion(String password, DeletionCallback callback) {
        Map<String, Object> params = new HashMap<>();
        // The password is sent under the key "code", and a null password is sent as an empty
        // string.
        params.put("code", password != null ? password : "");
        ParseCloud.callFunctionInBackground("confirmAccountDeletion", params, (FunctionCallback<Map<String, Object>>) (result, e) -> {
            if (e == null && result != null) {
                // The raw reply map is handed over as is.
                if (callback != null) callback.onAccountDeleted(result);
            } else {
                if (callback != null) callback.onError(e);
            }
        });
    }

    public void cancelAccountDeletion(HideCallback callback) {
        callNoParamFunction("cancelAccountDeletion", callback);
    }

    /**
     * Sends an empty parameter map; success requires both no error and a non-null result.
     */
    private void callNoParamFunction(String name, HideCallback callback) {
        Map<String, Object> params = new HashMap<>();
        ParseCloud.callFunctionInBackground(name, params, new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> result, ParseException e) {
                if (e == null && result != null) {
                    if (callback != null) callback.onAccountHidden(result);
                } else {
                    if (callback != null) callback.onError(e);
                }
            }
        });
    }


    /**
     * Writes three user fields into "users", keyed by userUid, through ParseApiClient.upsert,
     * which receives the caller's callback unchanged.
     */
    public void createProfile(String userUid, String name, String gender, ParseCollectionCallback<ParseObject> callback) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("user_uid",    userUid);
        data.put("user_name",   name);
        data.put("user_gender", gender);
        ParseApiClient.getInstance().upsert("users", userUid, data, callback);
    }

    // =========================================================================
    // Callbacks
    // =========================================================================

    public interface OtpCallback {
        /**
         * Only requestOtp calls onOtpSent; verifyOtp and verifyFallbackSent call onOtpVerified.
         */
        void onOtpSent(String phoneNumber);
        void onOtpVerified(String sessionToken, boolean isNewUser);
        void onError(ParseException e);
    }

    public interface FallbackCodeCallback {
        void onFallbackCodeReady(String code, String fallbackPhoneNumber);
        void onError(ParseException e);
    }

    public interface PasswordCheckCallback {
        /**
         * otpAvailable receives the server's "available" flag, read with the defaults described in
         * checkPasswordLogin.
         */
        void onChecked(boolean hasPassword, boolean otpAvailable);
        void onError(ParseException e);
    }

    public interface PasswordLoginCallback {
        void onLoggedIn(String sessionToken, String userId);
        void onError(ParseException e);
    }

    public interface PasswordSetCallback {
        void onPasswordSet();
        void onError(ParseException e);
    }

    public interface HideCallback {
        /**
         * Used by both requestAccountDeletion and cancelAccountDeletion, each delivering the raw
         * reply map here.
         */
        void onAccountHidden(Map<String, Object> result);
        void onError(ParseException e);
    }

    public interface DeletionCallback {
        void onAccountDeleted(Map<String, Object> result);
        void onError(ParseException e);
    }
}
