// Stand-in for the runtime-permissions helper library (nabinbhandari permissions), which no
// registry this project reaches serves. Written for this app from its callers.
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/** Checks runtime permissions and asks for the missing ones, with a rationale when it is due. */
public final class Permissions {

    /** Dialog titles of a request. */
    public static class Options {
        String rationaleDialogTitle = "Info";
        String settingsDialogTitle = "Warning";

        public Options setRationaleDialogTitle(String title) {
            rationaleDialogTitle = title;
            return this;
        }

        public Options setSettingsDialogTitle(String title) {
            settingsDialogTitle = title;
            return this;
        }
    }

    static PermissionHandler pendingHandler;
    static Options pendingOptions;

    private Permissions() {}

    public static void check(Context context, String[] permissions, String rationale, Options options,
                             PermissionHandler handler) {
        boolean allGranted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted) {
            handler.onGranted();
            return;
        }
        pendingHandler = handler;
        pendingOptions = options != null ? options : new Options();
        Intent intent = new Intent(context, PermissionsActivity.class)
                .putExtra(PermissionsActivity.EXTRA_PERMISSIONS, permissions)
                .putExtra(PermissionsActivity.EXTRA_RATIONALE, rationale);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
