package com.talrivex.xcodedevelopers.Extra;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.util.Consumer;

import com.talrivex.xcodedevelopers.R;

/**
 * One current location fix for the user's place (RegisterActivity, AccountActivity): asks for the
 * location permission when neither is granted, then takes the fix. Create it while the activity is
 * being constructed (it registers the permission request).
 */
public final class LocationFix {

    private final ComponentActivity activity;
    private final Consumer<Location> onFix;
    private final ActivityResultLauncher<String[]> permissionLauncher;
    private TextView status;

    /** onFix gets the fix, or null (after a toast) when none came in time. */
    public LocationFix(ComponentActivity activity, Consumer<Location> onFix) {
        this.activity = activity;
        this.onFix = onFix;
        permissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            if (result.containsValue(Boolean.TRUE)) {
                detect();
            } else {
                Toast.makeText(activity, activity.getString(R.string.please_allow_location_permission), Toast.LENGTH_LONG).show();
            }
        });
    }

    /** status reads "getting location" while the fix is taken. */
    public void request(TextView status) {
        this.status = status;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            detect();
        } else {
            permissionLauncher.launch(new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
        }
    }

    @SuppressLint("MissingPermission")
    private void detect() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || !LocationManagerCompat.isLocationEnabled(locationManager)) {
            Toast.makeText(activity, activity.getString(R.string.please_turn_on_location_service_to_continue), Toast.LENGTH_LONG).show();
            return;
        }
        String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        if (status != null) status.setText(R.string.getting_location);
        LocationManagerCompat.getCurrentLocation(locationManager, provider, (android.os.CancellationSignal) null,
                ContextCompat.getMainExecutor(activity), location -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    if (location == null) {
                        Toast.makeText(activity, activity.getString(R.string.location_gps_timeout), Toast.LENGTH_LONG).show();
                    }
                    onFix.accept(location);
                });
    }
}
