package com.talrivex.xcodedevelopers.Extra;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

/**
 * Delivers the install referrer at most once per instance. The dispatched flag lets only the first
 * of onResult or onUnavailable through, even when the setup, disconnect and error paths all fire.
 */
public final class StoreReferrerReader implements ReferrerReader {
    private static final String TAG = "PlayReferrer";

    /**
     * Set by the first dispatch and never reset, so a second fetchOnce on the same instance
     * reports nothing.
     */
    private final AtomicBoolean dispatched = new AtomicBoolean(false);

    @Override
    public void fetchOnce(final Context ctx, @Nullable final Callback callback) {
        try {
            // Only the application context is handed to the background thread and the client.
            final Context appCtx = (ctx == null) ? null : ctx.getApplicationContext();
            if (appCtx == null) { safeUnavailable(callback); return; }

            // fetchOnce returns at once; the callback runs on whichever thread delivers the setup
            // or disconnect event.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final InstallReferrerClient client = InstallReferrerClient.newBuilder(appCtx).build();
                        client.startConnection(new InstallReferrerStateListener() {
                            @Override public void onInstallReferrerSetupFinished(int responseCode) {
                                Data data = null;
                                if (responseCode == 0) {
                                    try {
                                        ReferrerDetails b = client.getInstallReferrer();
                                        // Timestamps arrive in seconds and are stored in
                                        // milliseconds, e.g. 1,700,000,000 s becomes
                                        // 1,700,000,000,000 ms. A missing key reads as 0.
                                        data = new Data(
                                          b.getInstallReferrer(),
                                          b.getReferrerClickTimestampSeconds() * 1000L,
                                          b.getInstallBeginTimestampSeconds() * 1000L,
                                          null
                                            );
                                    } catch (Exception e) {
                                        // A failed read leaves data null, which is reported as
                                        // unavailable below.
                                        AppLog.e(TAG, "getInstallReferrer failed: " + e.getMessage());
                                    }
                                }
                                // Mark the client closed and unbind from the referrer service
                                try {
                                    client.endConnection();
                                } catch (Exception ignore) { }

                                // Dispatch comes after cleanup, so the callback never runs while
                                // the connection is still held.
                                if (data != null) safeResult(callback, data);
                                else          safeUnavailable(callback);
                            }

                            // Ignored by the dispatched flag if a result was already delivered.
                            @Override public void onInstallReferrerServiceDisconnected() {
                                safeUnavailable(callback);
                            }
                        });
                    } catch (Exception e) {
                        AppLog.e(TAG, "startConnection failed: " + e.getMessage());
                        safeUnavailable(callback);
                    }
                }
            }).start();

        } catch (Throwable t) {
            // Failures before the thread starts, including thread creation, report unavailable
            // instead of reaching the caller.
            safeUnavailable(callback);
        }
    }

    private void safeResult(@Nullable Callback cb, Data data) {
        // compareAndSet lets only the first caller through when the result and disconnect paths
        // race.
        if (dispatched.compareAndSet(false, true)) {
            // Callback exceptions are swallowed so they never reach the referrer thread.
            try { cb.onResult(data); } catch (Exception ignore) { }
        }
    }

    private void safeUnavailable(@Nullable Callback cb) {
        if (dispatched.compareAndSet(false, true)) {
            try { cb.onUnavailable(); } catch (Exception ignore) { }
        }
    }
}
