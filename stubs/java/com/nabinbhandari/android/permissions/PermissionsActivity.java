// Stand-in for the runtime-permissions helper library (nabinbhandari permissions), which no
// registry this project reaches serves. Written for this app from its callers.
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

/** A window-less screen that asks for the permissions, showing the rationale first when it is due. */
public class PermissionsActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_RATIONALE = "rationale";
    private static final int REQUEST_CODE = 6739;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        String rationale = getIntent().getStringExtra(EXTRA_RATIONALE);
        boolean explain = false;
        for (String permission : permissions) {
            explain |= shouldShowRequestPermissionRationale(permission);
        }
        if (explain && rationale != null) {
            new AlertDialog.Builder(this)
                    .setTitle(Permissions.pendingOptions.rationaleDialogTitle)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, (d, w) -> requestPermissions(permissions, REQUEST_CODE))
                    .setNegativeButton(android.R.string.cancel, (d, w) -> finishWith(new ArrayList<>(java.util.Arrays.asList(permissions))))
                    .setOnCancelListener(d -> finishWith(new ArrayList<>(java.util.Arrays.asList(permissions))))
                    .show();
        } else {
            requestPermissions(permissions, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) denied.add(permissions[i]);
        }
        finishWith(denied);
    }

    private void finishWith(ArrayList<String> denied) {
        PermissionHandler handler = Permissions.pendingHandler;
        Permissions.pendingHandler = null;
        finish();
        if (handler == null) return;
        if (denied.isEmpty()) handler.onGranted();
        else handler.onDenied(this, denied);
    }
}
