package com.talrivex.xcodedevelopers.Parse;

import androidx.annotation.Nullable;

import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Links and clears the {@code user} pointer on the current
 * {@link ParseInstallation}.
 *
 * <p>Call {@link #linkInstallationToUser(ParseUser)} after authentication and
 * {@link #clearInstallationUser()} on logout. Failures are only logged.
 */
public final class InstallationHelper {

    private static final String TAG = "InstallationHelper";
    private static final String KEY_USER = "user";

    private InstallationHelper() {}

    /**
     * Associates the current {@link ParseInstallation} with the given user.
     * Save is async; transient failures (code 100 = connection failed,
     * code 124 = timeout) get one retry.
     *
     * <p>No-op when {@code user} is null.
     */
    public static void linkInstallationToUser(@Nullable final ParseUser user) {
        if (user == null) return;
        save(true, user);
    }

    /**
     * Clears the {@code user} pointer on the current installation.
     */
    public static void clearInstallationUser() {
        clearInstallationUser(null);
    }

    /**
     * Clears the {@code user} pointer, but skips the clear when the session
     * has already moved to another user than {@code expectedUserId}.
     */
    public static void clearInstallationUser(@Nullable final String expectedUserId) {
        // With an expected id, the clear runs only while that user is still current. A null
        // current user counts as a mismatch and also skips.
        if (expectedUserId != null) {
            ParseObject current = ParseUser.getCurrentUser();
            String currentId = current != null ? current.getObjectId() : null;
            if (!expectedUserId.equals(currentId)) {
                AppLog.d(TAG, "clear skipped: session moved from "
                        + expectedUserId + " to " + currentId);
                return;
            }
        }
        save(false, null);
    }

    /**
     * When link is true, user is put on the installation; when false, the key is removed. An
     * exception thrown before the async save, for example from getCurrentInstallation, is logged
     * and ends the call.
     */
    private static void save(final boolean link, @Nullable final ParseUser user) {
        try {
            final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            if (link) {
                installation.put(KEY_USER, user);
            } else {
                installation.remove(KEY_USER);
            }
            installation.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        AppLog.d(TAG, (link ? "link" : "clear") + " ok");
                        return;
                    }
                    // Only codes 100 and 124 are retried, and only once. Every other failure is
                    // just logged.
                    if (isTransient(e)) {
                        AppLog.w(TAG, (link ? "link" : "clear")
                                + " failed code=" + e.getCode() + ", retrying once");
                        retry(link, user, e);
                        return;
                    }
                    AppLog.e(TAG, (link ? "link" : "clear")
                            + " failed code=" + e.getCode() + ": " + e.getMessage());
                }
            });
        } catch (Exception e) {
            AppLog.e(TAG, (link ? "link" : "clear") + " crashed: " + e);
        }
    }

    /**
     * Sets the field again and saves a second time. A failure here is logged with both error codes
     * and never retried.
     */
    private static void retry(final boolean link, @Nullable final ParseUser user,
                              final ParseException first) {
        try {
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            if (link) {
                installation.put(KEY_USER, user);
            } else {
                installation.remove(KEY_USER);
            }
            installation.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        AppLog.e(TAG, (link ? "link" : "clear") + " retry failed code="
                                + e.getCode() + " (first=" + first.getCode() + ")");
                    }
                }
            });
        } catch (Exception e) {
            AppLog.e(TAG, (link ? "link" : "clear") + " retry crashed: " + e);
        }
    }

    /** Connection failed (100) and timeout (124). */
    public static boolean isTransient(@Nullable ParseException e) {
        // A null exception is not treated as transient.
        if (e == null) return false;
        int code = e.getCode();
        return code == 100 || code == 124;
    }
}
