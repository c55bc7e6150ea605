package com.talrivex.xcodedevelopers.Parse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talrivex.xcodedevelopers.Chats.ChatStateManager;
import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.CrashReporterIdentity;
import com.talrivex.xcodedevelopers.Extra.NotificationEngine;
import com.talrivex.xcodedevelopers.Extra.ServiceClass;
import com.talrivex.xcodedevelopers.Extra.SocialRepository;
import com.talrivex.xcodedevelopers.Message.FailedMessageStore;
import com.talrivex.xcodedevelopers.Message.RealtimeChatRepository;
import com.talrivex.xcodedevelopers.Profile.UserRepository;
import com.talrivex.xcodedevelopers.Start.StartActivity;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.HashSet;
import java.util.Set;

public class SessionManager {

    /**
     * An unpin error is only logged; caches are still cleared and the session is still logged out.
     */
    private static void onLogoutUnpinDone(Context context, Runnable onAfterLogout, ParseException e) {
        if (e != null) {
            AppLog.e("SessionManager", "Failed to unpin Local Datastore during logout", e);
        }
        clearAllInMemoryCaches();
        try { CrashReporterIdentity.clear(context); } catch (Exception ignore) {}
        // The session is only dropped after the local pins and caches are gone.
        ParseUser.logOutInBackground(e2 -> onLogoutComplete(onAfterLogout));
    }

    private static void onLogoutComplete(Runnable onAfterLogout) {
        if (onAfterLogout != null) {
            onAfterLogout.run();
        }
    }

    private static void onLogoutCallbackDone(Runnable onAfterLogout) {
        if (onAfterLogout != null) {
            onAfterLogout.run();
        }
    }

    /**
     * Clears the installation's user pointer for the current user before logout.
     * Failures are logged and otherwise ignored.
     */
    private static void clearInstallationPointer() {
        try {
            // Read before any logout call, since the current user is null once the session is
            // logged out. With no user, null is passed on.
            ParseObject stale = ParseUser.getCurrentUser();
            InstallationHelper.clearInstallationUser(stale != null ? stale.getObjectId() : null);
        } catch (Exception e) {
            AppLog.e("SessionManager", "Failed to clear the installation user pointer during logout", e);
        }
    }

    /**
     * Performs a hard logout from any context: stops notifications, clears
     * in-memory caches and local pins, logs the user out and then opens
     * {@link StartActivity} on a fresh task. Each step of the unpin/logout
     * chain starts only after the previous one has finished.
     *
     */
    public static void forceLogoutAndRedirect(Context context) {
        // 1. Stop notification polling.
        NotificationEngine.getInstance().stop();

        // 1b. Clear the installation's user pointer.
        clearInstallationPointer();

        // 2. Clear every in-memory/static singleton.
        clearAllInMemoryCaches();

        // 3. Reset the crash-reporter identity.
        try { CrashReporterIdentity.clear(context); } catch (Exception ignore) {}

        // 4. Chain: unpin offline data -> then log out the user session.
        try {
            // If starting the unpin throws, logout runs without it. Both paths open StartActivity
            // whatever the logout result. Unlike logoutAndClearAll, caches here are cleared before
            // the unpin, not after it.
            ParseObject.unpinAllInBackground(unpinError -> logOutAfterForce(context, unpinError));
        } catch (Exception e) {
            ParseUser.logOutInBackground(logoutError -> redirectToStart(context, logoutError));
        }
    }

    /**
     * Common tail: logs the user out once the pin cleanup has finished,
     * then redirects to {@link StartActivity}.
     */
    private static void logOutAfterForce(Context context, ParseException e) {
        // The unpin error is ignored; logout always follows.
        ParseUser.logOutInBackground(logoutError -> redirectToStartAfterLogout(context, logoutError));
    }

    /**
     * Launches {@link StartActivity} with a clean task stack
     * ({@link Intent#FLAG_ACTIVITY_CLEAR_TASK} |
     * {@link Intent#FLAG_ACTIVITY_NEW_TASK}) so the user cannot navigate
     * back to any previously opened activity.
     */
    private static void redirectToStart(Context context, ParseException e) {
        Intent intent = new Intent(context, StartActivity.class);
        // NEW_TASK is required to start an activity from a non-Activity context, and CLEAR_TASK
        // only takes effect together with it.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
        context.startActivity(intent);
    }

    /**
     * Launches {@link StartActivity} on a clean task stack once the logout has finished.
     */
    private static void redirectToStartAfterLogout(Context context, ParseException e) {
        Intent intent = new Intent(context, StartActivity.class);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
        context.startActivity(intent);
    }

    /**
     * Clears every in-memory cache, live-query client and repository observer
     * in the process. Each step is best-effort.
     *
     */
    private static void clearAllInMemoryCaches() {
        // Each group has its own try so one failing step does not skip the rest; within a group, a
        // throw skips the remaining calls of that group.
        try {
            ParseUtilities.clearProfileCache();
            ParseUtilities.clearPendingRequests();
        } catch (Exception ignore) {}

        try {
            ParseLiveQuery.disconnectSharedClient();
            ParseLiveQuery.forceResetForTesting();
        } catch (Exception ignore) {}

        try {
            RealtimeChatRepository.getInstance().dispose();
        } catch (Exception ignore) {}

        try {
            RealtimeChatRepository.getInstance().clearAllPaginationCursors();
        } catch (Exception ignore) {}

        try {
            ChatStateManager.getInstance().clearActiveChat();
        } catch (Exception ignore) {}

        try {
            UserRepository.getInstance().clearAllObservers();
            SocialRepository.getInstance().clearAllObservers();
        } catch (Exception ignore) {}

        try {
            FailedMessageStore.clearAll();
        } catch (Exception ignore) {}
    }

    /**
     * Voluntary logout: stops notifications and the keep-alive service, clears
     * local pins and in-memory caches, logs the user out and then runs
     * {@code onAfterLogout} (may be null).
     */
    public static void logoutAndClearAll(Context context, Runnable onAfterLogout) {
        try {
            NotificationEngine.getInstance().stop();
        } catch (Exception e) {
            AppLog.e("SessionManager", "Failed to stop NotificationEngine during logout", e);
        }
        try {
            context.stopService(new Intent(context, ServiceClass.class));
        } catch (Exception e) {
            AppLog.e("SessionManager", "Failed to stop keep-alive service during logout", e);
        }
        clearInstallationPointer();
        try {
            // If starting the unpin throws, the same cleanup runs directly and logout follows
            // without unpinning. onAfterLogout runs after logout whether or not it failed.
            ParseObject.unpinAllInBackground(unpinError -> onLogoutUnpinDone(context, onAfterLogout, unpinError));
        } catch (Exception e) {
            clearAllInMemoryCaches();
            try { CrashReporterIdentity.clear(context); } catch (Exception ignore) {}
            ParseUser.logOutInBackground(logoutError -> onLogoutCallbackDone(onAfterLogout));
        }
    }

    /**
     * Removes pins stored under the per-chat labels listed in the "offline_cache"
     * preferences and under the profile label, then clears the profile cache.
     */
    public static void sweepLegacyPinnedLabels() {
        try {
            Context applicationContext = Parse.getApplicationContext();
            if (applicationContext != null) {
                SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("offline_cache", Context.MODE_PRIVATE);
                Set<String> labels = sharedPreferences.getStringSet("pinned_chat_labels", null);
                if (labels != null && !labels.isEmpty()) {
                    // Each label is unpinned under "CHAT_" plus the label. Unpins are started, not
                    // awaited, and the stored list is removed whatever their outcome.
                    for (String label : new HashSet<>(labels)) {
                        try {
                            ParseObject.unpinAllInBackground("CHAT_" + label);
                        } catch (Exception ignore) {}
                    }
                    sharedPreferences.edit().remove("pinned_chat_labels").apply();
                }
            }
        } catch (Exception ignore) {}
        try {
            ParseObject.unpinAllInBackground("profiles_pin");
        } catch (Exception ignore) {}
        try {
            // This also bumps the cache generation, so profile fetches in flight do not re-cache.
            ParseUtilities.clearProfileCache();
        } catch (Exception ignore) {}
    }
}
