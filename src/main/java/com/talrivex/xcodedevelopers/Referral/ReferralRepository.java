package com.talrivex.xcodedevelopers.Referral;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;

import java.util.HashMap;
import java.util.Map;

/**
 * Thin wrapper around the server-side referral Cloud Functions.
 */
public class ReferralRepository {

    private static ReferralRepository sInstance;

    public synchronized static ReferralRepository getInstance() {
        if (sInstance == null) {
            sInstance = new ReferralRepository();
        }
        return sInstance;
    }

    /**
     * Not synchronized, unlike getInstance. Every later getInstance call returns this object;
     * passing null makes the next call build a fresh one.
     */
    public static void setInstance(ReferralRepository repo) {
        sInstance = repo;
    }

    // === Cloud Functions ===

    /**
     * Apply a referral code for the current user.
     */
    public void applyReferral(String refCode, String deviceId, FunctionCallback<Map<String, Object>> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("refCode", refCode);
        params.put("deviceId", deviceId);
        // The "refCode" and "deviceId" keys must match the names the applyReferral Cloud Function
        // reads; null values are sent as given.
        ParseCloud.callFunctionInBackground("applyReferral", params, callback);
    }

    /**
     * Get referral stats for the signed-in user.
     */
    public void getMyReferralStats(FunctionCallback<Map<String, Object>> callback) {
        // The function takes no parameters, but an empty map is still passed rather than null.
        ParseCloud.callFunctionInBackground("getMyReferralStats", new HashMap<String, Object>(), callback);
    }

}
