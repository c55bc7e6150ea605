/*
 * Stores, reads and removes one pending referral code in the app-private "referral_prefs"
 * SharedPreferences file. Every method opens the same file and key, so a code written by one
 * caller is seen by the others.
 */
package com.talrivex.xcodedevelopers.Referral;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Lightweight SharedPreferences helper for the Referral module.
 *
 * Usage:
 *   ReferralPrefs.setPendingRefCode(context, "ABC12345");
 *   String code = ReferralPrefs.getPendingRefCode(context);
 *   ReferralPrefs.clearPendingRefCode(context);
 */
public final class ReferralPrefs {

    private static final String PREFS_NAME = "referral_prefs";
    private static final String KEY_PENDING_REF_CODE = "pending_referral_code";

    private ReferralPrefs() {}

    public static String getPendingRefCode(Context context) {
        // A null context gives null, the same result as when no code has been stored.
        if (context == null) return null;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_PENDING_REF_CODE, null);
    }

    public static void setPendingRefCode(Context context, String refCode) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply() updates the in-memory copy at once and writes to disk in the background. Passing
        // a null refCode removes the key.
        prefs.edit().putString(KEY_PENDING_REF_CODE, refCode).apply();
    }

    public static void clearPendingRefCode(Context context) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(KEY_PENDING_REF_CODE).apply();
    }
}
