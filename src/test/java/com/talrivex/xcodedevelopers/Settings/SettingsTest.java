package com.talrivex.xcodedevelopers.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talrivex.xcodedevelopers.AppHost;
import com.talrivex.xcodedevelopers.Main.MainActivity;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.Start.StartActivity;
import com.talrivex.xcodedevelopers.TestBackend;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import timber.log.Timber;

/**
 * Account settings (location update and its cooldown, account deletion by code),
 * password, email, terms, support, diagnostic logs; from the account screen the profile tab's
 * settings entry opens, on the local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.LocalServerApplication.class)
public class SettingsTest {

    @Test
    public void locationUpdateShowsThePlaceAndTheSecondIsRefusedByTheCooldown() throws Exception {
        Activity account = openAccount("Kian");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        TextView place = account.findViewById(R.id.textViewAccountUserUpdateLocation);
        account.findViewById(R.id.linearLayoutAccountUserUpdateLocation).performClick();
        fix(account, 29.60, 52.53);
        assertTrue(AppHost.idleUntil(() -> place.getText().toString().contains("Shiraz, Fars"), 10000));
        account.findViewById(R.id.linearLayoutAccountUserUpdateLocation).performClick();
        fix(account, 29.60, 52.53);
        assertTrue(AppHost.idleUntil(() -> account.getString(R.string.location_cooldown_active, 24)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        JSONObject row = users(ParseUser.getCurrentUser().getObjectId());
        assertEquals("Shiraz", row.getString("user_city"));
        assertEquals(1, row.getInt("location_change_count"));
    }

    @Test
    public void passwordTooShortIsRefusedThenAValidOneSignsIn() throws Exception {
        Activity password = open(openAccount("Pari"), R.id.linearLayoutAccountUserPassword);
        assertEquals(PasswordActivity.class, password.getClass());
        for (String pw : new String[]{"abc", "hello1"}) {
            ((EditText) password.findViewById(R.id.editTextPasswordNew)).setText(pw);
            ((EditText) password.findViewById(R.id.editTextPasswordCheck)).setText(pw);
            password.findViewById(R.id.buttonPasswordUpdate).performClick();
            AppHost.idle();
        }
        assertTrue(ShadowToast.showedToast(password.getString(R.string.your_new_password_should_be_at_least_6_characters_please_recheck_it)));
        assertTrue(AppHost.idleUntil(() -> shadowOf(password).peekNextStartedActivity() != null, 10000));
        assertEquals(AccountActivity.class.getName(), shadowOf(password).getNextStartedActivity().getComponent().getClassName());
        assertEquals(password.getString(R.string.password_updated_succesfully), ShadowToast.getTextOfLatestToast());
        JSONObject login = TestBackend.call("GET", "/login?username=" + URLEncoder.encode(ParseUser.getCurrentUser().getUsername(), "UTF-8")
                + "&password=hello1", null, false);
        assertEquals(ParseUser.getCurrentUser().getObjectId(), login.getString("objectId"));
    }

    @Test
    public void emailRowOpensTheEmailScreen() throws Exception {
        Activity email = open(openAccount("Elham"), R.id.linearLayoutAccountUserEmail);
        assertEquals(EmailActivity.class, email.getClass());
        assertEquals(email.getString(R.string.email), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void termsRowShowsTheTerms() throws Exception {
        Activity text = open(openAccount("Tara"), R.id.linearLayoutSettingsTerms);
        assertEquals(SimpleTextActivity.class, text.getClass());
        assertTrue(AppHost.screen(text).contains(text.getString(R.string.terms_of_service)));
        assertTrue(AppHost.screen(text).contains(text.getString(R.string.terms_of_service_content)));
    }

    @Test
    public void supportMessageIsStored() throws Exception {
        Activity support = open(openAccount("Sina"), R.id.linearLayoutSettingsSupport);
        assertEquals(SupportActivity.class, support.getClass());
        ((CheckBox) support.findViewById(R.id.checkBoxSupportBilling)).setChecked(true);
        ((EditText) support.findViewById(R.id.editTextSupportOther)).setText("coins not added");
        support.findViewById(R.id.buttonSupportButton).performClick();

        assertTrue(AppHost.idleUntil(support::isFinishing, 10000));
        assertEquals(support.getString(R.string.your_feedback_is_sent), ShadowToast.getTextOfLatestToast());
        JSONObject row = find("supports", new JSONObject().put("support_userby", ParseUser.getCurrentUser().getObjectId()));
        assertEquals("billing", row.getString("support_topics"));
        assertEquals("coins not added", row.getString("support_text"));
    }

    @Test
    public void diagnosticLogsUploadAsAZipOfTheLogFile() throws Exception {
        Activity account = openAccount("Leyla");
        Timber.i("diagnostics marker");
        java.io.File log = new java.io.File(account.getFilesDir(), "logs/app_log.txt");
        assertTrue(AppHost.idleUntil(() -> log.exists() && readable(log).contains("diagnostics marker"), 10000));
        account.findViewById(R.id.linearLayoutSettingsUploadLogs).performClick();

        assertTrue(AppHost.idleUntil(() -> account.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()), 15000));
        JSONObject row = find("DiagnosticLogs", new JSONObject().put("user", ParseUser.getCurrentUser().getObjectId()));
        Request get = new Request.Builder().url(row.getJSONObject("logFile").getString("url")).build();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
                new OkHttpClient().newCall(get).execute().body().bytes()))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("app_log.txt", entry.getName());
            assertTrue(new String(zip.readAllBytes()).contains("diagnostics marker"));
        }
    }

    @Test
    public void deletionWithTheCodeEndsTheAccountAndLogsOut() throws Exception {
        Activity account = openAccount("Dara");
        String uid = ParseUser.getCurrentUser().getObjectId();
        String phone = "0" + ParseUser.getCurrentUser().getUsername().substring(3);
        account.findViewById(R.id.buttonSettingsAccountDelete).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != ask, 10000));
        AlertDialog code = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup box = (ViewGroup) ((ViewGroup) code.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((EditText) box.getChildAt(0)).setText(TestBackend.otpCode(phone));
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AppHost.idleUntil(() -> shadowOf(account).peekNextStartedActivity() != null, 15000));
        assertEquals(StartActivity.class.getName(), shadowOf(account).peekNextStartedActivity().getComponent().getClassName());
        assertNull(ParseUser.getCurrentUser());
        assertTrue(users(uid).has("deleted_at"));
        assertFalse(TestBackend.call("GET", "/users/" + uid, null, true).has("objectId"));
    }

    @Test
    public void hiddenAccountShowsItsPurgeDateAndCancelShowsItAgain() throws Exception {
        Activity account = openAccount("Hana");
        String uid = ParseUser.getCurrentUser().getObjectId();
        account.findViewById(R.id.buttonSettingsAccountDelete).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != ask, 10000));
        String purge = users(uid).getJSONObject("pending_purge_at").getString("iso").substring(0, 10);
        assertEquals("no", users(uid).getString("show_profile"));
        assertTrue(AppHost.screen(account).contains(account.getString(R.string.account_hidden_message, purge)));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppHost.idleUntil(() -> account.getString(R.string.hide_canceled).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("yes", users(uid).getString("show_profile"));
        assertFalse(users(uid).has("pending_purge_at"));
    }

    /** A signed-in user starts the app, opens the Profile tab and its settings entry. */
    private static Activity openAccount(String name) throws Exception {
        TestBackend.signInNewUser(name);
        Activity main = AppHost.startApp();
        assertEquals(MainActivity.class, main.getClass());
        ((BottomNavigationView) main.findViewById(R.id.botm)).setSelectedItemId(R.id.profile);
        AppHost.idle();
        while (shadowOf(main).getNextStartedActivity() != null) { }
        Activity account = open(main, R.id.imageViewProfileTabSettingsImage);
        assertEquals(AccountActivity.class, account.getClass());
        assertTrue(AppHost.idleUntil(() -> name.equals(((TextView) account.findViewById(R.id.textViewAccountUserUsername))
                .getText().toString()), 10000));
        return account;
    }

    /** Taps the row and returns the screen it opens. */
    private static Activity open(Activity from, int row) {
        from.findViewById(row).performClick();
        return AppHost.follow(from);
    }

    /** The device's location providers report a fix at lat/lng. */
    private static void fix(Context context, double lat, double lng) {
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(lat);
            fix.setLongitude(lng);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        }
        AppHost.idle();
    }

    private static String readable(java.io.File f) {
        try {
            return new String(java.nio.file.Files.readAllBytes(f.toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private static JSONObject users(String uid) throws Exception {
        return TestBackend.call("GET", "/classes/users/" + uid, null, true);
    }

    private static JSONObject find(String className, JSONObject where) throws Exception {
        JSONArray rows = TestBackend.call("GET", "/classes/" + className + "?where="
                + URLEncoder.encode(where.toString(), "UTF-8"), null, true).getJSONArray("results");
        assertEquals(1, rows.length());
        return rows.getJSONObject(0);
    }
}
