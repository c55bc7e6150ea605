/*
 * Counts started activities to tell foreground from background, and keeps the current user marked
 * online while in the foreground. The first start launches a heartbeat that writes online at once
 * and then every two minutes on the main-thread handler. The last stop cancels it and writes
 * offline once. Each write resolves the UID from the test value or the current Parse user, skips
 * when there is none, and goes through the injected writer if set, else the user repository.
 */
package com.talrivex.xcodedevelopers.Extra;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.talrivex.xcodedevelopers.Profile.UserRepository;
import com.parse.ParseObject;
import com.parse.ParseUser;

public class PresenceHeartbeat implements Application.ActivityLifecycleCallbacks {

    private static final long HEARTBEAT_INTERVAL_MS = 120_000L; // 2 minutes

    /**
     * Count of started but not yet stopped activities; a hand-off between activities normally
     * starts the new one before stopping the old, so the count does not touch zero in between.
     */
    private int activityCount = 0;
    private boolean heartbeatRunning = false;

    private final Handler handler = new Handler(Looper.getMainLooper());

    // Test-only seam: when these are non-null, the heartbeat writes through the
    // injected writer using the injected UID instead of resolving via
    // ParseUser.getCurrentUser() + UserRepository.getInstance().
    String uidForTest = null;
    PresenceWriter writerForTest = null;

    private final PresenceWriter defaultWriter = new PresenceWriter() {
        @Override
        public void write(String uid, boolean isOnline) {
            UserRepository.getInstance().setOnlineStatus(uid, isOnline);
        }
    };

    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            sendHeartbeat();
            // Rescheduling only while the flag is set lets stopHeartbeat end the chain even if
            // this run was already executing.
            if (heartbeatRunning) {
                handler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
            }
        }
    };

    private String currentUserUid() {
        ParseObject user = ParseUser.getCurrentUser();
        return user != null ? user.getObjectId() : null;
    }

    private String resolveUid() {
        return uidForTest != null ? uidForTest : currentUserUid();
    }

    private void sendHeartbeat() {
        String uid = resolveUid();
        if (uid == null) return;

        writer().write(uid, true);
    }

    private void sendStatus(boolean isOnline) {
        String uid = resolveUid();
        if (uid == null) return;

        writer().write(uid, isOnline);
    }

    private void startHeartbeat() {
        // The guard keeps a second start from launching an extra chain of posted runnables, which
        // would double the writes.
        if (heartbeatRunning) return;
        heartbeatRunning = true;
        heartbeatRunnable.run();
    }

    private void stopHeartbeat() {
        heartbeatRunning = false;
        handler.removeCallbacks(heartbeatRunnable);
    }

    private PresenceWriter writer() {
        return writerForTest != null ? writerForTest : defaultWriter;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityCount++;
        if (activityCount == 1) {
            AppLog.d("KEEP-ALIVE", "PresenceHeartbeat: app FOREGROUND (activityCount=1) — heartbeat started");
            startHeartbeat();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at zero so an unmatched stop cannot push the count negative and keep the next
        // start from reaching one.
        activityCount = Math.max(0, activityCount - 1);
        if (activityCount == 0) {
            AppLog.d("KEEP-ALIVE", "PresenceHeartbeat: app BACKGROUND (activityCount=0) — heartbeat stopped, offline signal sent");
            stopHeartbeat();
            sendStatus(false);
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}

    /** Write hook the heartbeat calls when uid resolves; tests inject a fake. */
    public interface PresenceWriter {
        void write(String uid, boolean isOnline);
    }
}
