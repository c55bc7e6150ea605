package com.talrivex.xcodedevelopers.Start;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.talrivex.xcodedevelopers.BaseActivity;
import com.talrivex.xcodedevelopers.Constants;
import com.talrivex.xcodedevelopers.Extra.AttributionManager;
import com.talrivex.xcodedevelopers.Extra.DateClass;
import com.talrivex.xcodedevelopers.Extra.DateUtils;
import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.Extra.LocationFix;
import com.talrivex.xcodedevelopers.Main.MainActivity;
import com.talrivex.xcodedevelopers.Profile.UserRepository;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.Referral.ReferralPrefs;
import com.talrivex.xcodedevelopers.Referral.ReferralViewModel;
import com.parse.FunctionCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Completes sign-up for a signed-in user without a profile name: name, gender, birthday (and the
 * age from it), location (GPS + reverse geocoding, or a typed city/province when the config allows
 * the manual picker) and an optional referral code. Writes the initial profile, redeems the code,
 * offers a login password where password login is enabled, then opens the main screen.
 */
public class RegisterActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

    EditText editTextRegisterName, editTextRegisterReferral;
    RadioGroup radioGroupRegisterGender;
    TextView textViewRegisterBirthday, textViewRegisterLocation;
    Button btnToggleManual, btnRegisterPageRegister;
    CheckBox checkBoxRegisterTOS;
    ProgressBar progressBar;

    private StartViewModel startViewModel = new StartViewModel();
    private ReferralViewModel referralViewModel = new ReferralViewModel();
    private ParseUser parseUser;

    /** Month is 1-based; a year of 0 means no birthday was picked yet. */
    private int birthYear, birthMonth, birthDay;
    /** Null until a location was resolved. */
    private String city, province, country;
    private double latitude, longitude;

    /** Takes one current fix and turns it into city, province and country on the server. */
    private final LocationFix locationFix = new LocationFix(this, location -> {
        if (location == null) {
            showLocation();
            return;
        }
        final double lat = location.getLatitude();
        final double lng = location.getLongitude();
        startViewModel.reverseGeocode(lat, lng, geocodeCallback(lat, lng, null, null));
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);

        parseUser = ParseUser.getCurrentUser();
        if (parseUser == null) {
            // Sign-up needs the session the start screen created.
            startActivity(new Intent(this, StartActivity.class));
            finish();
            return;
        }

        editTextRegisterName = findViewById(R.id.editTextRegisterName);
        radioGroupRegisterGender = findViewById(R.id.radioGroupRegisterGender);
        textViewRegisterBirthday = findViewById(R.id.textViewRegisterBirthday);
        textViewRegisterLocation = findViewById(R.id.textViewRegisterLocation);
        btnToggleManual = findViewById(R.id.btnToggleManual);
        editTextRegisterReferral = findViewById(R.id.editTextRegisterReferral);
        checkBoxRegisterTOS = findViewById(R.id.checkBoxRegisterTOS);
        btnRegisterPageRegister = findViewById(R.id.btnRegisterPageRegister);
        progressBar = findViewById(R.id.progress_bar);

        // A code kept from an invite link, else the one from the install referrer.
        String pendingCode = ReferralPrefs.getPendingRefCode(this);
        if (pendingCode == null) pendingCode = AttributionManager.getInstance().getInviteCode();
        if (pendingCode != null) editTextRegisterReferral.setText(pendingCode);

        ParseConfig config = ParseConfig.getCurrentConfig();
        boolean manualPicker = config == null
                || config.getBoolean(Constants.CONFIG_LOCATION_MANUAL_PICKER_ENABLED_SIGNUP, true);
        btnToggleManual.setVisibility(manualPicker ? View.VISIBLE : View.GONE);

        textViewRegisterBirthday.setOnClickListener(v -> new DateClass().show(getSupportFragmentManager(), "DateClass"));
        textViewRegisterLocation.setOnClickListener(v -> locationFix.request(textViewRegisterLocation));
        btnToggleManual.setOnClickListener(v -> showManualPicker());
        btnRegisterPageRegister.setOnClickListener(v -> register());
    }

    /** Called by DateClass; month is 0-based here. */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        birthYear = year;
        birthMonth = month + 1;
        birthDay = dayOfMonth;
        int age = DateUtils.calcAgeUtc(birthYear, birthMonth, birthDay);
        textViewRegisterBirthday.setText(String.format(Locale.US, "%04d-%02d-%02d  (%d)", birthYear, birthMonth, birthDay, age));
    }

    /** Typed province and city, placed on the map by forward geocoding. */
    private void showManualPicker() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        final EditText provinceInput = new EditText(this);
        provinceInput.setHint(R.string.select_province);
        provinceInput.setSingleLine(true);
        final EditText cityInput = new EditText(this);
        cityInput.setHint(R.string.select_city);
        cityInput.setSingleLine(true);
        box.addView(provinceInput);
        box.addView(cityInput);

        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle(R.string.select_manually)
                .setView(box)
                .setPositiveButton(R.string.done, (dialog, which) -> {
                    String typedProvince = provinceInput.getText().toString().trim();
                    String typedCity = cityInput.getText().toString().trim();
                    if (typedProvince.isEmpty() || typedCity.isEmpty()) {
                        Toast.makeText(this, getString(R.string.please_select_location), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    textViewRegisterLocation.setText(R.string.getting_location);
                    startViewModel.forwardGeocode(typedCity, typedProvince,
                            geocodeCallback(0.0, 0.0, typedCity, typedProvince));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Reads {city, province, country, lat, lon} from either geocoding result; what the result
     * lacks comes from the fix or the typed names.
     */
    private FunctionCallback<Map<String, Object>> geocodeCallback(final double lat, final double lng,
                                                                  final String typedCity, final String typedProvince) {
        return (result, e) -> {
            if (e != null || result == null) {
                showLocation();
                Toast.makeText(this, ErrorHelper.getErrorMessage(this, e), Toast.LENGTH_LONG).show();
                return;
            }
            Object resultCity = result.get("city");
            Object resultProvince = result.get("province");
            Object resultCountry = result.get("country");
            Object resultLat = result.get("lat");
            Object resultLon = result.get("lon");
            city = resultCity instanceof String ? (String) resultCity : typedCity;
            province = resultProvince instanceof String ? (String) resultProvince : typedProvince;
            country = resultCountry instanceof String ? (String) resultCountry : null;
            latitude = resultLat instanceof Number ? ((Number) resultLat).doubleValue() : lat;
            longitude = resultLon instanceof Number ? ((Number) resultLon).doubleValue() : lng;
            showLocation();
        };
    }

    private void showLocation() {
        if (city == null) {
            textViewRegisterLocation.setText("");
        } else {
            textViewRegisterLocation.setText(province != null ? city + ", " + province : city);
        }
    }

    private void register() {
        String name = editTextRegisterName.getText().toString().trim();
        if (!SignupRoutingPolicy.isNamePresent(name)) {
            editTextRegisterName.setError(getString(R.string.please_check_errors_to_proceed));
            return;
        }
        int genderId = radioGroupRegisterGender.getCheckedRadioButtonId();
        if (genderId == View.NO_ID) {
            Toast.makeText(this, getString(R.string.select_your_gender), Toast.LENGTH_SHORT).show();
            return;
        }
        if (birthYear == 0) {
            Toast.makeText(this, getString(R.string.select_your_birthday), Toast.LENGTH_SHORT).show();
            return;
        }
        if (city == null) {
            Toast.makeText(this, getString(R.string.please_select_location), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!checkBoxRegisterTOS.isChecked()) {
            Toast.makeText(this, getString(R.string.please_accept_tos), Toast.LENGTH_SHORT).show();
            return;
        }

        final String uid = parseUser.getObjectId();
        int age = DateUtils.calcAgeUtc(birthYear, birthMonth, birthDay);
        HashMap<String, Object> profile = new HashMap<>();
        profile.put(Constants.FIELD_USER_UID, uid);
        profile.put(Constants.FIELD_USER_NAME, name);
        // Same keys as the show_gender filter (MAN / WOMAN).
        profile.put(Constants.FIELD_USER_GENDER, genderId == R.id.radioRegisterMale ? "MAN" : "WOMAN");
        profile.put(Constants.FIELD_USER_BIRTHDAY, String.format(Locale.US, "%04d-%02d-%02d", birthYear, birthMonth, birthDay));
        profile.put(Constants.FIELD_USER_BIRTHAGE, String.valueOf(age));
        profile.put(Constants.FIELD_USER_CITY, city);
        profile.put(Constants.FIELD_USER_STATE, province);
        profile.put(Constants.FIELD_USER_COUNTRY, country);
        profile.put(Constants.FIELD_USER_LOCATION, province != null ? city + ", " + province : city);
        profile.put(Constants.FIELD_USER_LATITUDE, String.valueOf(latitude));
        profile.put(Constants.FIELD_USER_LONGITUDE, String.valueOf(longitude));
        // Placeholders the app reads as "no picture yet".
        profile.put(Constants.FIELD_USER_IMAGE, "image");
        profile.put(Constants.FIELD_USER_THUMB, "thumb");
        profile.put(Constants.FIELD_USER_COVER, "cover");
        profile.put("ui_language", getResources().getConfiguration().locale.getLanguage());

        setLoading(true);
        startViewModel.createInitialProfileIfAbsent(uid, profile, new UserRepository.ProfileCallback() {
            @Override
            public void onProfileLoaded(ParseObject saved) {
                applyReferral();
            }

            @Override
            public void onError(ParseException e) {
                setLoading(false);
                Toast.makeText(RegisterActivity.this, ErrorHelper.getErrorMessage(RegisterActivity.this, e), Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Redeems the referral code if one was entered; a failed code does not stop the sign-up. */
    private void applyReferral() {
        String refCode = editTextRegisterReferral.getText().toString().trim();
        if (refCode.isEmpty()) {
            offerPassword();
            return;
        }
        String deviceId = ParseInstallation.getCurrentInstallation().getInstallationId();
        referralViewModel.applyReferral(refCode, deviceId, new ReferralViewModel.View() {
            @Override
            public void onReferralApplied(boolean success, int inviterCoins, int inviteeCoins) {
                ReferralPrefs.clearPendingRefCode(RegisterActivity.this);
                Toast.makeText(RegisterActivity.this, getString(R.string.referral_applied_success), Toast.LENGTH_SHORT).show();
                offerPassword();
            }

            @Override
            public void onError(Throwable t) {
                ReferralPrefs.clearPendingRefCode(RegisterActivity.this);
                Toast.makeText(RegisterActivity.this, ErrorHelper.getErrorMessage(RegisterActivity.this, t), Toast.LENGTH_LONG).show();
                offerPassword();
            }
        });
    }

    /** Where password login is enabled, offers to set a login password; skipping is allowed. */
    private void offerPassword() {
        setLoading(false);
        ParseConfig config = ParseConfig.getCurrentConfig();
        if (config == null || !config.getBoolean(Constants.CONFIG_PASSWORD_LOGIN_ENABLED, false)) {
            openMain();
            return;
        }
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_set_password, null);
        final EditText editTextPromptPassword = dialogView.findViewById(R.id.editTextPromptPassword);
        final TextView textViewPromptPasswordError = dialogView.findViewById(R.id.textViewPromptPasswordError);
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle(R.string.password_setup_title)
                .setMessage(R.string.password_setup_message)
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(R.string.password_setup_action, null)
                .setNegativeButton(R.string.password_setup_skip, (d, which) -> openMain())
                .create();
        // The positive button is wired after show() so a rejected password keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String password = editTextPromptPassword.getText().toString();
            if (password.isEmpty()) {
                textViewPromptPasswordError.setText(R.string.error_enter_password);
                textViewPromptPasswordError.setVisibility(View.VISIBLE);
                return;
            }
            startViewModel.setLoginPassword(password, new AuthRepository.PasswordSetCallback() {
                @Override
                public void onPasswordSet() {
                    dialog.dismiss();
                    Toast.makeText(RegisterActivity.this, getString(R.string.password_setup_success), Toast.LENGTH_SHORT).show();
                    openMain();
                }

                @Override
                public void onError(ParseException e) {
                    textViewPromptPasswordError.setText(ErrorHelper.getErrorMessage(RegisterActivity.this, e));
                    textViewPromptPasswordError.setVisibility(View.VISIBLE);
                }
            });
        }));
        dialog.show();
    }

    private void openMain() {
        if (isFinishing() || isDestroyed()) return;
        startActivity(new Intent(RegisterActivity.this, MainActivity.class));
        finish();
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnRegisterPageRegister.setEnabled(!loading);
    }
}
