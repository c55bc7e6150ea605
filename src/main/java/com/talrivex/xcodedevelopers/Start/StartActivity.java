package com.talrivex.xcodedevelopers.Start;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivex.xcodedevelopers.BaseActivity;
import com.talrivex.xcodedevelopers.Constants;
import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.Main.MainActivity;
import com.talrivex.xcodedevelopers.Parse.InstallationHelper;
import com.talrivex.xcodedevelopers.Profile.UserRepository;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.SplashActivity;
import com.parse.LogInCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

/**
 * The logged-out entry point: phone sign-in with a one-time code, the SMS fallback code and, where
 * the server config enables it, password login. A session token from any path becomes the current
 * user, the installation is linked to it, and the user is routed as the splash routes.
 */
public class StartActivity extends BaseActivity {

    private static final String TAG = "StartActivity";

    private static final int STEP_PHONE = 0;
    private static final int STEP_CODE = 1;
    private static final int STEP_PASSWORD = 2;
    private static final int STEP_FALLBACK = 3;

    /**
     * Per-number resend cooldown. Static, so it lives as long as the shared AuthRepository and a
     * recreated screen still knows when a code was last sent.
     */
    private static final OtpCooldownTracker cooldownTracker = new OtpCooldownTracker();

    ImageView imageStart;
    TextView textViewLoginTitle, textViewResendOTP;
    EditText loginUsernameText, loginPassText, loginPasswordText;
    Button btnLoginPageLogin, btnChangeNumber, btnAlternativeMethod, btnPasswordUseOtp, btnPasswordForgot;
    View layoutFallbackAuth;
    TextView textViewFallbackCode, textViewFallbackPhone;
    Button btnCopyFallbackCode, btnCopyFallbackPhone, btnAutoSendSMS, btnFallbackBack;
    ProgressBar progressBar;

    private StartViewModel startViewModel = new StartViewModel();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable resendTicker = this::updateResendTimer;

    private int step = STEP_PHONE;
    private String phoneNumber;
    private String fallbackCode, fallbackPhone;
    private boolean passwordLoginEnabled, fallbackAuthEnabled;
    /** From checkPasswordLogin; true until the server says OTP is unavailable for the number. */
    private boolean otpAvailable = true;

    /** Shared by the OTP and the fallback verification: both answer with a session token. */
    private final AuthRepository.OtpCallback verifyCallback = new AuthRepository.OtpCallback() {
        @Override public void onOtpSent(String phone) {}

        @Override
        public void onOtpVerified(String sessionToken, boolean isNewUser) {
            signIn(sessionToken, isNewUser);
        }

        @Override
        public void onError(ParseException e) {
            setLoading(false);
            showError(e);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_activity);

        imageStart = findViewById(R.id.imageStart);
        textViewLoginTitle = findViewById(R.id.textViewLoginTitle);
        loginUsernameText = findViewById(R.id.loginUsernameText);
        loginPassText = findViewById(R.id.loginPassText);
        loginPasswordText = findViewById(R.id.loginPasswordText);
        textViewResendOTP = findViewById(R.id.textViewResendOTP);
        btnLoginPageLogin = findViewById(R.id.btnLoginPageLogin);
        btnChangeNumber = findViewById(R.id.btnChangeNumber);
        btnAlternativeMethod = findViewById(R.id.btnAlternativeMethod);
        btnPasswordUseOtp = findViewById(R.id.btnPasswordUseOtp);
        btnPasswordForgot = findViewById(R.id.btnPasswordForgot);
        layoutFallbackAuth = findViewById(R.id.layoutFallbackAuth);
        textViewFallbackCode = findViewById(R.id.textViewFallbackCode);
        textViewFallbackPhone = findViewById(R.id.textViewFallbackPhone);
        btnCopyFallbackCode = findViewById(R.id.btnCopyFallbackCode);
        btnCopyFallbackPhone = findViewById(R.id.btnCopyFallbackPhone);
        btnAutoSendSMS = findViewById(R.id.btnAutoSendSMS);
        btnFallbackBack = findViewById(R.id.btnFallbackBack);
        progressBar = findViewById(R.id.progress_bar);

        // Cached server config first, then the server's own once it answers; the login paths it
        // does not enable stay hidden.
        applyConfig(ParseConfig.getCurrentConfig());
        ParseConfig.getInBackground((config, e) -> {
            if (e != null || config == null || isFinishing()) return;
            applyConfig(config);
            if (step == STEP_PHONE) showStep(STEP_PHONE);
        });

        btnLoginPageLogin.setOnClickListener(v -> onPrimaryAction());
        textViewResendOTP.setOnClickListener(v -> sendOtp());
        btnChangeNumber.setOnClickListener(v -> showStep(STEP_PHONE));
        btnAlternativeMethod.setOnClickListener(v -> {
            if (readPhone()) requestFallback();
        });
        // Both password-step links leave the password for a code sent to the same number.
        btnPasswordUseOtp.setOnClickListener(v -> sendOtp());
        btnPasswordForgot.setOnClickListener(v -> sendOtp());
        btnCopyFallbackCode.setOnClickListener(v -> copyToClipboard(fallbackCode));
        btnCopyFallbackPhone.setOnClickListener(v -> copyToClipboard(fallbackPhone));
        btnAutoSendSMS.setOnClickListener(v -> openSmsApp());
        btnFallbackBack.setOnClickListener(v -> showStep(STEP_PHONE));

        showStep(STEP_PHONE);
    }

    private void applyConfig(ParseConfig config) {
        passwordLoginEnabled = config != null && config.getBoolean(Constants.CONFIG_PASSWORD_LOGIN_ENABLED, false);
        fallbackAuthEnabled = config != null && config.getBoolean(Constants.CONFIG_FALLBACK_AUTH_ENABLED, false);
        String startImage = config != null ? config.getString(Constants.CONFIG_START_IMAGE, null) : null;
        if (startImage != null && !startImage.isEmpty()) {
            Picasso.get().load(startImage).into(imageStart);
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(resendTicker);
        super.onDestroy();
    }

    /** Shows the views of one step; the phone field stays visible but is editable only in the first. */
    private void showStep(int newStep) {
        step = newStep;
        loginUsernameText.setEnabled(newStep == STEP_PHONE);
        loginPassText.setVisibility(newStep == STEP_CODE ? View.VISIBLE : View.GONE);
        textViewResendOTP.setVisibility(newStep == STEP_CODE ? View.VISIBLE : View.GONE);
        loginPasswordText.setVisibility(newStep == STEP_PASSWORD ? View.VISIBLE : View.GONE);
        layoutFallbackAuth.setVisibility(newStep == STEP_FALLBACK ? View.VISIBLE : View.GONE);
        btnChangeNumber.setVisibility(newStep == STEP_CODE || newStep == STEP_PASSWORD ? View.VISIBLE : View.GONE);
        btnAlternativeMethod.setVisibility(fallbackAuthEnabled && (newStep == STEP_PHONE || newStep == STEP_CODE)
                ? View.VISIBLE : View.GONE);
        btnPasswordUseOtp.setVisibility(newStep == STEP_PASSWORD && otpAvailable ? View.VISIBLE : View.GONE);
        btnPasswordForgot.setVisibility(newStep == STEP_PASSWORD && otpAvailable ? View.VISIBLE : View.GONE);

        switch (newStep) {
            case STEP_CODE:
                textViewLoginTitle.setText(R.string.verify_otp);
                btnLoginPageLogin.setText(R.string.verify_otp);
                loginPassText.setText("");
                break;
            case STEP_PASSWORD:
                textViewLoginTitle.setText(R.string.password);
                btnLoginPageLogin.setText(R.string.login);
                break;
            case STEP_FALLBACK:
                textViewLoginTitle.setText(R.string.send_manual_fallback);
                btnLoginPageLogin.setText(R.string.i_have_sent_it);
                break;
            default:
                textViewLoginTitle.setText(R.string.login);
                btnLoginPageLogin.setText(passwordLoginEnabled ? R.string.continue_btn : R.string.send_otp);
                break;
        }
        handler.removeCallbacks(resendTicker);
        if (newStep == STEP_CODE) updateResendTimer();
    }

    private void onPrimaryAction() {
        switch (step) {
            case STEP_CODE:
                verifyCode();
                break;
            case STEP_PASSWORD:
                loginWithPassword();
                break;
            case STEP_FALLBACK:
                setLoading(true);
                startViewModel.verifyFallbackSent(phoneNumber, fallbackCode, verifyCallback);
                break;
            default:
                if (!readPhone()) return;
                if (passwordLoginEnabled) {
                    checkPasswordLogin();
                } else {
                    sendOtp();
                }
                break;
        }
    }

    /** Takes the number from the phone field; false (with a message) when it is empty. */
    private boolean readPhone() {
        String phone = loginUsernameText.getText().toString().trim();
        if (phone.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_invalid_mobile), Toast.LENGTH_SHORT).show();
            return false;
        }
        phoneNumber = phone;
        return true;
    }

    /**
     * Asks whether the number has a password. With one the password step opens; without one a
     * code is sent, or the fallback code is requested when the server has no OTP for the number.
     */
    private void checkPasswordLogin() {
        setLoading(true);
        startViewModel.checkPasswordLogin(phoneNumber, new AuthRepository.PasswordCheckCallback() {
            @Override
            public void onChecked(boolean hasPassword, boolean available) {
                setLoading(false);
                otpAvailable = available;
                if (hasPassword) {
                    showStep(STEP_PASSWORD);
                } else if (!available && fallbackAuthEnabled) {
                    requestFallback();
                } else {
                    sendOtp();
                }
            }

            @Override
            public void onError(ParseException e) {
                setLoading(false);
                showError(e);
            }
        });
    }

    /**
     * Sends a code unless one went to this number less than a minute ago; then the code step just
     * opens again and waits for that code.
     */
    private void sendOtp() {
        final String phone = phoneNumber;
        if (cooldownTracker.isCoolingDown(phone, System.currentTimeMillis())) {
            showStep(STEP_CODE);
            return;
        }
        setLoading(true);
        startViewModel.requestOtp(phone, new AuthRepository.OtpCallback() {
            @Override
            public void onOtpSent(String sentTo) {
                // Only a code that was really sent starts the cooldown of its number.
                cooldownTracker.noteSendAttempt(phone, System.currentTimeMillis());
                setLoading(false);
                Toast.makeText(StartActivity.this, getString(R.string.otp_sent), Toast.LENGTH_SHORT).show();
                showStep(STEP_CODE);
            }

            @Override public void onOtpVerified(String sessionToken, boolean isNewUser) {}

            @Override
            public void onError(ParseException e) {
                setLoading(false);
                showError(e);
            }
        });
    }

    /** Counts down the resend link once a second until the number's cooldown is over. */
    private void updateResendTimer() {
        long remaining = cooldownTracker.remainingMs(phoneNumber, System.currentTimeMillis());
        if (remaining > 0) {
            textViewResendOTP.setEnabled(false);
            textViewResendOTP.setText(getString(R.string.resend_code_in, (int) ((remaining + 999) / 1000)));
            handler.postDelayed(resendTicker, 1000);
        } else {
            textViewResendOTP.setEnabled(true);
            textViewResendOTP.setText(R.string.resend_code);
        }
    }

    private void verifyCode() {
        String code = loginPassText.getText().toString().trim();
        if (code.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_enter_code), Toast.LENGTH_SHORT).show();
            return;
        }
        setLoading(true);
        startViewModel.verifyOtp(phoneNumber, code, verifyCallback);
    }

    private void loginWithPassword() {
        String password = loginPasswordText.getText().toString();
        if (password.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_enter_password), Toast.LENGTH_SHORT).show();
            return;
        }
        setLoading(true);
        startViewModel.loginWithPassword(phoneNumber, password, new AuthRepository.PasswordLoginCallback() {
            @Override
            public void onLoggedIn(String sessionToken, String userId) {
                // The password result carries no isNewUser; the user row read by become() has it.
                signIn(sessionToken, false);
            }

            @Override
            public void onError(ParseException e) {
                setLoading(false);
                showError(e);
            }
        });
    }

    /**
     * Gets a code the user texts from this phone. The number to text comes from the server, or
     * from the config when the server sends none.
     */
    private void requestFallback() {
        setLoading(true);
        startViewModel.requestFallbackCode(phoneNumber, new AuthRepository.FallbackCodeCallback() {
            @Override
            public void onFallbackCodeReady(String code, String fallbackPhoneNumber) {
                setLoading(false);
                fallbackCode = code;
                fallbackPhone = fallbackPhoneNumber;
                if (fallbackPhone == null) {
                    ParseConfig config = ParseConfig.getCurrentConfig();
                    fallbackPhone = config != null ? config.getString(Constants.CONFIG_FALLBACK_PHONE_NUMBER, null) : null;
                }
                textViewFallbackCode.setText(fallbackCode);
                textViewFallbackPhone.setText(fallbackPhone);
                showStep(STEP_FALLBACK);
            }

            @Override
            public void onError(ParseException e) {
                setLoading(false);
                showError(e);
            }
        });
    }

    private void copyToClipboard(String text) {
        if (text == null) return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text));
        Toast.makeText(this, getString(R.string.message_copied), Toast.LENGTH_SHORT).show();
    }

    /** Opens the SMS app with the code addressed to the fallback number. */
    private void openSmsApp() {
        if (fallbackPhone == null) {
            showError(null);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + fallbackPhone));
        intent.putExtra("sms_body", fallbackCode);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.error_no_sms_app), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Makes the session token the current user, links this installation to it and routes on.
     */
    private void signIn(String sessionToken, final boolean isNewUser) {
        if (sessionToken == null) {
            setLoading(false);
            showError(null);
            return;
        }
        ParseUser.becomeInBackground(sessionToken, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (e != null || user == null) {
                    setLoading(false);
                    showError(e);
                    return;
                }
                AppLog.d(TAG, "signed in " + user.getObjectId());
                InstallationHelper.linkInstallationToUser(user);
                route(user, isNewUser || user.getBoolean("isNewUser"));
            }
        });
    }

    /**
     * Routes as the splash does: an existing user to the main screen, a new user by the profile
     * read (no profile or no name → registration).
     */
    private void route(ParseUser user, boolean isNewUser) {
        if (!isNewUser) {
            applyDecision(SignupRoutingPolicy.decideSplash(true, false, false, true, null));
            return;
        }
        startViewModel.getProfile(user.getObjectId(), new UserRepository.ProfileCallback() {
            @Override
            public void onProfileLoaded(ParseObject profile) {
                String username = profile != null ? profile.getString("user_name") : null;
                applyDecision(SignupRoutingPolicy.decideSplash(true, false, true, profile != null, username));
            }

            @Override
            public void onError(ParseException err) {
                if (err != null && err.getCode() == ParseException.OBJECT_NOT_FOUND) {
                    applyDecision(SignupRoutingPolicy.decideSplash(true, false, true, false, null));
                } else {
                    applyDecision(SignupRoutingPolicy.decideSplash(false, false, false, false, null));
                }
            }
        });
    }

    private void applyDecision(SignupRoutingPolicy.SplashDecision decision) {
        switch (decision) {
            case GO_REGISTER:
                goTo(RegisterActivity.class);
                break;
            case SHOW_RETRY:
                // The session is set but the profile could not be read: the splash retries the
                // server read with its retry dialog.
                goTo(SplashActivity.class);
                break;
            default:
                goTo(MainActivity.class);
                break;
        }
    }

    private void goTo(Class<?> activity) {
        if (isFinishing() || isDestroyed()) return;
        startActivity(new Intent(StartActivity.this, activity));
        finish();
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnLoginPageLogin.setEnabled(!loading);
    }

    private void showError(ParseException e) {
        Toast.makeText(this, ErrorHelper.getErrorMessage(this, e), Toast.LENGTH_LONG).show();
    }
}
