/*
 * Launcher screen that decides where the user goes next. On the first run it asks for a UI
 * language, saves the choice, updates the locale, stores ui_language on the profile without
 * waiting, and opens StartActivity without any server routing. On later runs, after a 3 second
 * delay, routeFromServerTruth fetches the current user from the server and races that fetch
 * against an 8 second timeout. The outcome becomes a SignupRoutingPolicy.SplashDecision that
 * applyDecision carries out. Network failures and timeouts open a non-cancellable retry dialog,
 * which may also offer to continue.
 */
package com.talrivex.xcodedevelopers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.CrashReporterIdentity;
import com.talrivex.xcodedevelopers.Extra.ServiceClass;
import com.talrivex.xcodedevelopers.Main.MainActivity;
import com.talrivex.xcodedevelopers.Parse.SessionManager;
import com.talrivex.xcodedevelopers.Profile.UserRepository;
import com.talrivex.xcodedevelopers.Start.RegisterActivity;
import com.talrivex.xcodedevelopers.Start.SignupRoutingPolicy;
import com.talrivex.xcodedevelopers.Start.StartActivity;
import com.talrivex.xcodedevelopers.Start.StartViewModel;
import com.parse.GetCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Locale;

import unnamed.MapHelper;

/**
 * صفحهٔ شروع؛ مسیر کاربر را بر اساس داده‌های تازهٔ سرور تعیین می‌کند.
 */
public class SplashActivity extends BaseActivity {

    /**
     * Created only on the routing path, so it stays null after the language dialog branch returns
     * early.
     */
    Handler handler;
    Runnable splashRunnable;

    /**
     * Eight seconds for the server fetch before the retry dialog appears.
     */
    private static final long TRUTH_TIMEOUT_MS = 8000L;
    private StartViewModel startViewModel = new StartViewModel();
    /**
     * Kept so onDestroy can remove the pending timeout.
     */
    private Runnable truthTimeout;

    /**
     * تصمیم روتینگ را اجرا می‌کند.
     */
    private void applyDecision(SignupRoutingPolicy.SplashDecision decision) {
        String uid = ParseUser.getCurrentUser() != null ? ParseUser.getCurrentUser().getObjectId() : "";
        if (decision == null) {
            // No decision: treat as inconclusive.
            onTruthUnavailable(uid);
            return;
        }
        // SHOW_RETRY and a null decision both lead to the retry dialog. Any value other than the
        // three listed cases opens MainActivity.
        switch (decision) {
            case GO_REGISTER:
                goTo(RegisterActivity.class);
                break;
            case LOGOUT_TO_START:
                // Clears the session before StartActivity, so the start screen does not see the
                // rejected user.
                SessionManager.logoutAndClearAll(getApplicationContext(), null);
                goTo(StartActivity.class);
                break;
            case SHOW_RETRY:
                onTruthUnavailable(uid);
                break;
            default:
                goTo(MainActivity.class);
                break;
        }
    }

    /** به صفحهٔ داده‌شده می‌رود و این صفحه را می‌بندد. */
    private void goTo(Class<?> activity) {
        // Dialog buttons and late network callbacks may call this after the activity has closed;
        // this guard turns those calls into no-ops.
        if (isFinishing() || isDestroyed()) return;
        startActivity(new Intent(SplashActivity.this, activity));
        finish();
    }

    /**
     * حالت عدم نهایی‌سازی: همیشه تلاش مجدد نشان بده.
     * فقط اگر از قبل می‌دانیم کاربر جدید نیست، گزینهٔ جایگزین (ادامه به صفحهٔ اصلی) بده.
     */
    private void onTruthUnavailable(String uid) {
        if (isFinishing() || isDestroyed()) return;
        // Set only when a cached user exists whose isNewUser flag is false. Parse's getBoolean
        // returns false for a missing key, so a user without the flag also counts here.
        boolean wasConfirmedFree = false;
        try {
            ParseObject currentUser = ParseUser.getCurrentUser();
            wasConfirmedFree = currentUser != null && !currentUser.getBoolean("isNewUser");
        } catch (Exception ignored) {
        }
        boolean offerContinue = SignupRoutingPolicy.shouldOfferOfflineContinue(false, wasConfirmedFree);
        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.DialogTheme);
        String title = getString(R.string.error_network);
        b.setTitle(title);
        // The user must pick a button, because there is no other way off this screen.
        b.setCancelable(false);
        if (offerContinue) {
            b.setPositiveButton(getString(R.string.continue_btn), (d, w) -> goTo(MainActivity.class));
            // Retry runs the whole fetch again, with a fresh timeout.
            b.setNegativeButton(getString(R.string.message_failed_retry), (d, w) -> routeFromServerTruth());
        } else {
            b.setPositiveButton(getString(R.string.message_failed_retry), (d, w) -> routeFromServerTruth());
        }
        b.show();
    }

    /**
     * کاربر را از سرور دوباره می‌خواند و تصمیم روتینگ را بر اساس آن اعمال می‌کند.
     */
    private void routeFromServerTruth() {
        ParseObject current = ParseUser.getCurrentUser();
        // With no session there is nothing to fetch, so this goes straight to the start screen.
        if (current == null) {
            startActivity(new Intent(SplashActivity.this, StartActivity.class));
            finish();
            return;
        }
        CrashReporterIdentity.stage(this, current.getObjectId());
        final String uid = current.getObjectId();
        // A one-element array lets both the timeout lambda and the fetch callback flip the same
        // flag. Whichever runs first handles the result, and the other returns without doing
        // anything.
        final boolean[] settled = {false};

        Runnable timeout = () -> {
            if (!settled[0]) {
                settled[0] = true;
                onTruthUnavailable(uid);
            }
        };
        truthTimeout = timeout;
        // Posted before the fetch starts, so even a fetch that never calls back ends in the retry
        // dialog after 8 seconds.
        handler.postDelayed(timeout, TRUTH_TIMEOUT_MS);

        // سرور را مالک حقیقت بگیر (بدون کش): همیشه تازه fetch می‌کنیم.
        current.fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject fetched, ParseException e) {
                if (settled[0]) return;
                settled[0] = true;
                handler.removeCallbacks(timeout);

                // An invalid session token is a definite answer, not a transient failure. It goes
                // to the routing policy instead of the retry dialog.
                boolean invalidSession = e != null && e.getCode() == ParseException.INVALID_SESSION_TOKEN;
                if (e != null && !invalidSession) {
                    // شبکه/سرور موقت.
                    onTruthUnavailable(uid);
                    return;
                }
                boolean isNewCloud = fetched != null && fetched.getBoolean("isNewUser");
                // An invalid session or an empty result is passed as not fetched, with the
                // invalid-session flag set, and the policy picks the route.
                if (invalidSession || fetched == null) {
                    applyDecision(SignupRoutingPolicy.decideSplash(false, invalidSession, false, false, null));
                    return;
                }
                if (!isNewCloud) {
                    // کاربر قدیمی.
                    applyDecision(SignupRoutingPolicy.decideSplash(true, false, false, true, null));
                    return;
                }

                // A user still marked new needs the profile to be read. Its user_name is passed so
                // the policy can tell a finished signup from an unfinished one.
                startViewModel.getProfile(uid, new UserRepository.ProfileCallback() {
                    @Override
                    public void onProfileLoaded(ParseObject user) {
                        String username = user != null ? user.getString("user_name") : null;
                        applyDecision(SignupRoutingPolicy.decideSplash(true, false, true, user != null, username));
                    }

                    @Override
                    public void onError(ParseException err) {
                        // OBJECT_NOT_FOUND means no profile exists, which is a definite answer.
                        // Other errors are treated as temporary.
                        if (err != null && err.getCode() == ParseException.OBJECT_NOT_FOUND) {
                            applyDecision(SignupRoutingPolicy.decideSplash(true, false, true, false, null));
                        } else {
                            onTruthUnavailable(uid);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ParseAnalytics.trackAppOpenedInBackground(getIntent());
        
        // Keep-alive flag from the cached server config
        com.parse.ParseConfig config = com.parse.ParseConfig.getCurrentConfig();
        if (config != null) {
            boolean isForceKeepAlive = config.getBoolean("force_keep_alive_connection", false);
            if (isForceKeepAlive) {
                AppLog.d("SplashActivity", "ParseConfig fetched: force_keep_alive_connection is TRUE. Waking up ServiceClass.");
                // Starts the background service only when the cached config asks for a kept-alive
                // connection.
                ServiceClass.startService(this);
            }
        }
        setContentView(R.layout.activity_splash);

        // انتخاب زبان در اولین اجرای واقعی اپلیکیشن (بعد از نصب)
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        // The flag is written before anything else happens, so the dialog appears only until one
        // language is picked.
        if (!prefs.getBoolean("isLanguageSet", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
            String title = getString(R.string.select_language_title);
            builder.setTitle(title);
            builder.setCancelable(false);
            builder.setItems(new CharSequence[]{getString(R.string.language_english), getString(R.string.language_persian)}, (dialog, which) -> {
                        if (handler != null && splashRunnable != null) {
                            handler.removeCallbacks(splashRunnable);
                        }

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("isLanguageSet", true);
                        editor.apply();
                        
                        // Item 0 is English and item 1 is Persian, matching the order of the array
                        // above.
                        String langCode = (which == 0) ? "en" : "fa";
                        Locale locale = new Locale(langCode);
                        updateLocale(locale);
                        
                        if (ParseUser.getCurrentUser() != null) {
                            String currentUserId = ParseUser.getCurrentUser().getObjectId();
                            HashMap<String, Object> updateData = MapHelper.mapOf("ui_language", langCode);
                            // The result and any error are ignored, so a failed save does not
                            // block moving on.
                            startViewModel.updateProfile(currentUserId, updateData, new UserRepository.ProfileCallback() {
                                @Override public void onProfileLoaded(ParseObject result) {}
                                @Override public void onError(ParseException e) {}
                            });
                        }
                        
                        Intent intent = new Intent(SplashActivity.this, StartActivity.class);
                        startActivity(intent);
                        finish();
                    });
            builder.show();
            return;
        }

        handler = new Handler();
        splashRunnable = this::routeFromServerTruth;
        // Routing starts after a 3000 ms delay, which onDestroy cancels if the screen closes
        // first.
        handler.postDelayed(splashRunnable, 3000);
    }

    @Override
    public void onDestroy() {
        // Removes both pending runnables. A fetch already in flight can still call back, which is
        // why goTo and onTruthUnavailable check isFinishing.
        if (handler != null && splashRunnable != null) {
            handler.removeCallbacks(splashRunnable);
        }
        if (handler != null && truthTimeout != null) {
            handler.removeCallbacks(truthTimeout);
        }
        super.onDestroy();
    }
}
