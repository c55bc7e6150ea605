// Stand-in for the runtime-permissions helper library (nabinbhandari permissions), which no
// registry this project reaches serves. Written for this app from its callers.
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

/** Told how a {@link Permissions#check} request ended. */
public abstract class PermissionHandler {

    public abstract void onGranted();

    /** Called with the permissions the user refused. */
    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
    }
}
