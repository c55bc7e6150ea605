/*
 * Wraps showing and dismissing a Dialog so that calls made after its window is gone, or while the
 * host is not resumed, are skipped and logged instead of crashing.
 */
package com.talrivex.xcodedevelopers.Extra;

import android.app.Dialog;
import android.view.WindowManager;

public final class DialogGuards {

    private static final String TAG = "DialogGuards";

    private DialogGuards() {}

    public static void dismiss(Dialog dialog) {
        // Only a showing dialog is dismissed; an IllegalArgumentException from a detached window
        // is logged.
        if (dialog == null || !dialog.isShowing()) return;
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException ex) {
            AppLog.w(TAG, "dismiss skipped: " + ex.getMessage());
        }
    }
    public static void show(Dialog dialog, boolean isOnResumed) {
        // The caller passes whether its host is resumed; BadTokenException from a stale window
        // token is logged.
        if (dialog == null || !isOnResumed || dialog.isShowing()) return;
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException ex) {
            AppLog.w(TAG, "show skipped: " + ex.getMessage());
        }
    }
}
