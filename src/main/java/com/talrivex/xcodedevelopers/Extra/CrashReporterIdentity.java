/*
 * Keeps one hashed user identifier for crash reports in a private SharedPreferences file. stage
 * hashes a raw UID through AnalyticsRepository.hashUid and stores it, read returns it, and clear
 * removes it. All three reach the same file and key through prefs, and each catches its own
 * exceptions, so callers never see an error.
 */
package com.talrivex.xcodedevelopers.Extra;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stages a hashed user identity in SharedPreferences for crash reporting.
 */
public class CrashReporterIdentity {

    private static final String TAG                 = "CrashReporterIdentity";
    private static final String PREFS_NAME          = "crash_reporter_identity";
    private static final String KEY_REPORTER_ID_HASH = "reporter_id_hash";

    private CrashReporterIdentity() {}

    /**
     * Write the hashed UID to SharedPreferences.
     */
    public static void stage(Context context, String rawUid) {
        // Null or empty input leaves any previously stored hash untouched rather than clearing it.
        if (context == null || rawUid == null || rawUid.isEmpty()) return;
        try {
            String hash = AnalyticsRepository.hashUid(rawUid);
            // A null or empty hash likewise writes nothing.
            if (hash == null || hash.isEmpty()) return;

            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            prefs(context).edit().putString(KEY_REPORTER_ID_HASH, hash).apply();
            AppLog.d(TAG, "Crash reporter identity staged");
        } catch (Exception ex) {
            AppLog.e(TAG, "Stage failed: " + ex.getMessage());
        }
    }

    public static void clear(Context context) {
        if (context == null) return;
        try {
            prefs(context).edit().remove(KEY_REPORTER_ID_HASH).apply();
        } catch (Exception ex) {
            AppLog.e(TAG, "Clear failed: " + ex.getMessage());
        }
    }

    public static String read(Context context) {
        if (context == null) return "";
        try {
            // A missing key, a null context and any exception all yield the empty string, so
            // callers cannot tell never staged from a failure.
            String v = prefs(context).getString(KEY_REPORTER_ID_HASH, "");
            return v == null ? "" : v;
        } catch (Exception ex) {
            return "";
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        // Using the application context makes every caller, whatever Context it passes, reach the
        // same preferences file.
        return ctx.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
