package com.talrivex.xcodedevelopers.Settings;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.talrivex.xcodedevelopers.BaseActivity;
import com.talrivex.xcodedevelopers.Constants;
import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.DateClass;
import com.talrivex.xcodedevelopers.Extra.DateUtils;
import com.talrivex.xcodedevelopers.Extra.DialogGuards;
import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.Extra.LocationFix;
import com.talrivex.xcodedevelopers.Extra.ZipUtils;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.talrivex.xcodedevelopers.Profile.UserRepository;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.Start.StartActivity;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Account settings: the account fields of the "users" row (name, gender and birthday editable;
 * email and password on their own screens; mobile and place shown), a location update, hiding or
 * deleting the account, support, the terms, uploading the diagnostic logs, and logout.
 */
public class AccountActivity extends BaseActivity implements AccountSettingsViewModel.AccountSettingsView,
        SettingsViewModel.SettingsView, DatePickerDialog.OnDateSetListener {

    private static final String TAG = "AccountActivity";

    private final AccountSettingsViewModel accountSettingsViewModel = new AccountSettingsViewModel();
    private final SettingsViewModel settingsViewModel = new SettingsViewModel();

    ParseUser parseUser;
    String currentUser;
    /** The profile as last loaded; null until then. */
    private ParseObject profile;

    TextView textViewAccountUserUsername, textViewAccountUserEmail, textViewAccountUserMobile,
            textViewAccountUserGender, textViewAccountUserBirthday, textViewAccountUserCity,
            textViewAccountUserState, textViewAccountUserCountry, textViewAccountUserUpdateLocation;
    ProgressDialog dialog;

    /** Takes one current fix; the server turns it into city, state and country. */
    private final LocationFix locationFix = new LocationFix(this, location -> {
        if (location == null) {
            bindProfile();
            return;
        }
        accountSettingsViewModel.updateLocation(currentUser, location.getLatitude(), location.getLongitude());
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity);

        parseUser = ParseUser.getCurrentUser();
        if (parseUser == null) {
            // Same rule as PasswordActivity: without a user there is no account to show.
            Intent intent = new Intent(this, StartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        currentUser = parseUser.getObjectId();

        Toolbar toolbar = findViewById(R.id.toolbarAccountUserToolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.account_settings);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        textViewAccountUserUsername = findViewById(R.id.textViewAccountUserUsername);
        textViewAccountUserEmail = findViewById(R.id.textViewAccountUserEmail);
        textViewAccountUserMobile = findViewById(R.id.textViewAccountUserMobile);
        textViewAccountUserGender = findViewById(R.id.textViewAccountUserGender);
        textViewAccountUserBirthday = findViewById(R.id.textViewAccountUserBirthday);
        textViewAccountUserCity = findViewById(R.id.textViewAccountUserCity);
        textViewAccountUserState = findViewById(R.id.textViewAccountUserState);
        textViewAccountUserCountry = findViewById(R.id.textViewAccountUserCountry);
        textViewAccountUserUpdateLocation = findViewById(R.id.textViewAccountUserUpdateLocation);

        accountSettingsViewModel.setView(this);
        settingsViewModel.setView(this);

        findViewById(R.id.linearLayoutAccountUserUsername).setOnClickListener(v -> editUsername());
        findViewById(R.id.linearLayoutAccountUserEmail).setOnClickListener(v ->
                startActivity(new Intent(this, EmailActivity.class)));
        findViewById(R.id.linearLayoutAccountUserPassword).setOnClickListener(v -> {
            Intent intent = new Intent(this, PasswordActivity.class);
            intent.putExtra("user_email", profileString(Constants.FIELD_USER_EMAIL));
            startActivity(intent);
        });
        findViewById(R.id.linearLayoutAccountUserGender).setOnClickListener(v -> editGender());
        findViewById(R.id.linearLayoutAccountUserBirthday).setOnClickListener(v ->
                new DateClass().show(getSupportFragmentManager(), "DateClass"));
        findViewById(R.id.linearLayoutAccountUserUpdateLocation).setOnClickListener(v -> updateLocation());
        findViewById(R.id.linearLayoutSettingsSupport).setOnClickListener(v ->
                startActivity(new Intent(this, SupportActivity.class)));
        findViewById(R.id.linearLayoutSettingsTerms).setOnClickListener(v -> {
            Intent intent = new Intent(this, SimpleTextActivity.class);
            intent.putExtra("title", getString(R.string.terms_of_service));
            intent.putExtra("content", getString(R.string.terms_of_service_content));
            startActivity(intent);
        });
        findViewById(R.id.linearLayoutSettingsUploadLogs).setOnClickListener(v -> uploadLogs());
        findViewById(R.id.buttonSettingsAccountDelete).setOnClickListener(v -> confirmDelete());
        findViewById(R.id.buttonSettingsAccountLogout).setOnClickListener(v -> confirmLogout());

        loadProfile();
    }

    @Override
    public void onDestroy() {
        accountSettingsViewModel.setView(null);
        settingsViewModel.setView(null);
        DialogGuards.dismiss(dialog);
        super.onDestroy();
    }

    // ------------------------------------------------------------------
    // Profile
    // ------------------------------------------------------------------

    private void loadProfile() {
        // Read past the profile cache, so the screen shows what the server holds now.
        accountSettingsViewModel.loadProfileDirectById(currentUser, new UserRepository.ProfileCallback() {
            @Override
            public void onProfileLoaded(ParseObject loaded) {
                if (isFinishing() || isDestroyed()) return;
                profile = loaded;
                bindProfile();
            }

            @Override
            public void onError(ParseException e) {
                if (isFinishing() || isDestroyed()) return;
                AppLog.e(TAG, "loadProfile FAILED", e);
                Toast.makeText(AccountActivity.this, ErrorHelper.getErrorMessage(AccountActivity.this, e), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private String profileString(String key) {
        return profile != null ? profile.getString(key) : null;
    }

    private void bindProfile() {
        textViewAccountUserUsername.setText(nonNull(profileString(Constants.FIELD_USER_NAME)));
        textViewAccountUserEmail.setText(nonNull(profileString(Constants.FIELD_USER_EMAIL)));
        textViewAccountUserMobile.setText(nonNull(profileString(Constants.FIELD_USER_MOBILE)));
        textViewAccountUserGender.setText(genderLabel(profileString(Constants.FIELD_USER_GENDER)));
        textViewAccountUserBirthday.setText(nonNull(profileString(Constants.FIELD_USER_BIRTHDAY)));
        showPlace(profileString(Constants.FIELD_USER_CITY), profileString(Constants.FIELD_USER_STATE),
                profileString(Constants.FIELD_USER_COUNTRY), profileString(Constants.FIELD_USER_LOCATION));
    }

    private void showPlace(String city, String state, String country, String location) {
        textViewAccountUserCity.setText(nonNull(city));
        textViewAccountUserState.setText(nonNull(state));
        textViewAccountUserCountry.setText(nonNull(country));
        if (location == null || location.isEmpty()) {
            textViewAccountUserUpdateLocation.setText(R.string.settings_location_update);
        } else {
            textViewAccountUserUpdateLocation.setText(getString(R.string.settings_location_current, location));
        }
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }

    /** Stored as MAN / WOMAN, the keys of the gender filters. */
    private String genderLabel(String gender) {
        if ("MAN".equals(gender)) return getString(R.string.male);
        if ("WOMAN".equals(gender)) return getString(R.string.female);
        return nonNull(gender);
    }

    private void editUsername() {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setText(nonNull(profileString(Constants.FIELD_USER_NAME)));
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        android.widget.FrameLayout box = new android.widget.FrameLayout(this);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(input);
        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle(R.string.username)
                .setView(box)
                .setPositiveButton(R.string.save, (d, which) -> {
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) {
                        Toast.makeText(this, R.string.sorry_could_not_save_empty_fields, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    accountSettingsViewModel.updateField(currentUser, Constants.FIELD_USER_NAME, name);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void editGender() {
        final String[] keys = {"MAN", "WOMAN"};
        String[] labels = {getString(R.string.male), getString(R.string.female)};
        String current = profileString(Constants.FIELD_USER_GENDER);
        int checked = "MAN".equals(current) ? 0 : "WOMAN".equals(current) ? 1 : -1;
        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle(R.string.select_your_gender)
                .setSingleChoiceItems(labels, checked, (d, which) -> {
                    d.dismiss();
                    accountSettingsViewModel.updateField(currentUser, Constants.FIELD_USER_GENDER, keys[which]);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Called by DateClass; month is 0-based here. The age is stored beside the date. */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        final String birthday = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth);
        int age = DateUtils.calcAgeUtc(year, month + 1, dayOfMonth);
        Map<String, Object> values = new HashMap<>();
        values.put(Constants.FIELD_USER_BIRTHDAY, birthday);
        values.put(Constants.FIELD_USER_BIRTHAGE, String.valueOf(age));
        accountSettingsViewModel.updateFields(currentUser, values, new UserRepository.ProfileCallback() {
            @Override
            public void onProfileLoaded(ParseObject ignored) {
                if (isFinishing() || isDestroyed()) return;
                if (profile != null) {
                    profile.put(Constants.FIELD_USER_BIRTHDAY, birthday);
                }
                ParseUtilities.evictProfile(currentUser);
                textViewAccountUserBirthday.setText(birthday);
            }

            @Override
            public void onError(ParseException e) {
                AccountActivity.this.onError(e);
            }
        });
    }

    @Override
    public void onProfileUpdated(String fieldKey, String fieldValue) {
        if (isFinishing() || isDestroyed()) return;
        if (profile != null) {
            profile.put(fieldKey, fieldValue);
        }
        // Other screens read the cached profile; the next read fetches the new values.
        ParseUtilities.evictProfile(currentUser);
        if (Constants.FIELD_USER_NAME.equals(fieldKey)) {
            textViewAccountUserUsername.setText(fieldValue);
        } else if (Constants.FIELD_USER_GENDER.equals(fieldKey)) {
            textViewAccountUserGender.setText(genderLabel(fieldValue));
        }
    }

    @Override
    public void onError(Throwable t) {
        if (isFinishing() || isDestroyed()) return;
        DialogGuards.dismiss(dialog);
        AppLog.e(TAG, "account action FAILED", t);
        Toast.makeText(this, ErrorHelper.getErrorMessage(this, t), Toast.LENGTH_SHORT).show();
    }

    // ------------------------------------------------------------------
    // Location
    // ------------------------------------------------------------------

    private void updateLocation() {
        if (!accountSettingsViewModel.isLocationUpdateAllowed()) {
            Toast.makeText(this, R.string.location_update_disabled, Toast.LENGTH_SHORT).show();
            return;
        }
        locationFix.request(textViewAccountUserUpdateLocation);
    }

    @Override
    public void onLocationResolved(String city, String state, String country, String fullLocation) {
        if (isFinishing() || isDestroyed()) return;
        if (profile != null) {
            if (city != null) profile.put(Constants.FIELD_USER_CITY, city);
            if (state != null) profile.put(Constants.FIELD_USER_STATE, state);
            if (country != null) profile.put(Constants.FIELD_USER_COUNTRY, country);
            if (fullLocation != null) profile.put(Constants.FIELD_USER_LOCATION, fullLocation);
        }
        ParseUtilities.evictProfile(currentUser);
        showPlace(city, state, country, fullLocation);
    }

    @Override
    public void onLocationError(String errorCode, String message, int remainingHours) {
        if (isFinishing() || isDestroyed()) return;
        AppLog.w(TAG, "updateLocation FAILED code=" + errorCode + " message=" + message);
        bindProfile();
        String text;
        if ("LOCATION_COOLDOWN_ACTIVE".equals(errorCode)) {
            text = getString(R.string.location_cooldown_active, remainingHours);
        } else if ("LOCATION_MONTHLY_CAP".equals(errorCode)) {
            text = getString(R.string.location_monthly_cap);
        } else if ("LOCATION_UPDATE_DISABLED".equals(errorCode)) {
            text = getString(R.string.location_update_disabled);
        } else {
            text = getString(R.string.location_geocode_failed);
        }
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    // ------------------------------------------------------------------
    // Diagnostic logs
    // ------------------------------------------------------------------

    /** Zips the app's log files (FileLoggingTree writes them to files/logs) and uploads them. */
    private void uploadLogs() {
        byte[] zip;
        try {
            zip = ZipUtils.zipDirectory(new File(getFilesDir(), "logs"));
        } catch (IOException e) {
            onError(e);
            return;
        }
        showProgress(R.string.please_wait);
        settingsViewModel.uploadDiagnosticLogs(zip, currentUser, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onSuccess() {
                if (isFinishing() || isDestroyed()) return;
                DialogGuards.dismiss(dialog);
                Toast.makeText(AccountActivity.this, R.string.upload_success, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(ParseException e) {
                AccountActivity.this.onError(e);
            }
        });
    }

    // ------------------------------------------------------------------
    // Hide, delete, logout
    // ------------------------------------------------------------------

    /** Delete asks for a code first; hide keeps the account until its purge date. */
    private void confirmDelete() {
        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle(R.string.delete_account_title)
                .setMessage(R.string.delete_account_message)
                .setPositiveButton(R.string.yes_delete, (d, which) -> {
                    // The code goes to the account's email, else to its login name (the phone
                    // number of an OTP login).
                    String target = profileString(Constants.FIELD_USER_EMAIL);
                    if (target == null || target.trim().isEmpty()) target = parseUser.getUsername();
                    showProgress(R.string.please_wait);
                    accountSettingsViewModel.requestDeletionCode(target);
                })
                .setNeutralButton(R.string.hide_account, (d, which) -> {
                    showProgress(R.string.please_wait);
                    accountSettingsViewModel.hideAccount();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onDeletionCodeSent(String email) {
        if (isFinishing() || isDestroyed()) return;
        DialogGuards.dismiss(dialog);
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint(R.string.verification_code_hint);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        android.widget.FrameLayout box = new android.widget.FrameLayout(this);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(input);
        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle(R.string.delete_account_code_title)
                .setView(box)
                .setPositiveButton(R.string.yes_delete, (d, which) -> {
                    String code = input.getText().toString().trim();
                    if (code.isEmpty()) {
                        Toast.makeText(this, R.string.error_enter_code, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showProgress(R.string.deleting);
                    accountSettingsViewModel.confirmDeletion(code);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onAccountDeleted() {
        if (isFinishing() || isDestroyed()) return;
        Toast.makeText(this, R.string.account_deleted, Toast.LENGTH_LONG).show();
        // The session is ended the same way as a logout.
        settingsViewModel.logout();
    }

    @Override
    public void onAccountHidden(String pendingPurgeAt) {
        if (isFinishing() || isDestroyed()) return;
        DialogGuards.dismiss(dialog);
        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle(R.string.hide_account)
                .setMessage(getString(R.string.account_hidden_message, pendingPurgeAt))
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, (d, which) -> {
                    showProgress(R.string.please_wait);
                    accountSettingsViewModel.cancelHide();
                })
                .show();
    }

    @Override
    public void onHideCanceled() {
        if (isFinishing() || isDestroyed()) return;
        DialogGuards.dismiss(dialog);
        Toast.makeText(this, R.string.hide_canceled, Toast.LENGTH_SHORT).show();
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle(R.string.logout_title)
                .setMessage(R.string.logout_message)
                .setPositiveButton(R.string.logout, (d, which) -> {
                    showProgress(R.string.please_wait);
                    settingsViewModel.logout();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onLogout() {
        DialogGuards.dismiss(dialog);
        Intent intent = new Intent(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void showProgress(int messageRes) {
        DialogGuards.dismiss(dialog);
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(messageRes));
        dialog.setCancelable(false);
        dialog.show();
    }
}
