package com.talrivex.xcodedevelopers.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.talrivex.xcodedevelopers.AppHost;
import com.talrivex.xcodedevelopers.Main.MainActivity;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.Settings.AccountActivity;
import com.talrivex.xcodedevelopers.SplashActivity;
import com.talrivex.xcodedevelopers.TestBackend;
import com.parse.ParseConfig;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Language choice and routing on the splash, sign in and sign up
 * (StartActivity, RegisterActivity), logout; on the local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.LocalServerApplication.class)
public class SignInTest {

    /** The server config with password and fallback sign-in on, on the server only: StartActivity fetches it. */
    @Before
    public void allSignInPaths() throws Exception {
        TestBackend.call("PUT", "/config", new JSONObject().put("params", new JSONObject()
                .put("password_login_enabled", true).put("fallback_auth_enabled", true)
                .put("fallback_phone_number", "+989000000000")), true);
    }

    @Test
    public void newNumberGetsCodeWrongCodeIsRefusedRightCodeSignsUpToMain() throws Exception {
        String phone = TestBackend.newPhone();
        Activity start = AppHost.startApp();
        assertEquals(StartActivity.class, start.getClass());
        type(start, R.id.loginUsernameText, phone);
        start.findViewById(R.id.btnLoginPageLogin).performClick();
        assertTrue(AppHost.idleUntil(() -> start.findViewById(R.id.loginPassText).isShown(), 10000));

        String code = TestBackend.otpCode(phone);
        type(start, R.id.loginPassText, code.equals("0000") ? "1111" : "0000");
        start.findViewById(R.id.btnLoginPageLogin).performClick();
        assertTrue(AppHost.idleUntil(() -> start.getString(R.string.error_incorrect_otp).equals(ShadowToast.getTextOfLatestToast()), 10000));

        type(start, R.id.loginPassText, code);
        start.findViewById(R.id.btnLoginPageLogin).performClick();
        assertTrue(AppHost.idleUntil(() -> shadowOf(start).peekNextStartedActivity() != null, 10000));
        Activity register = AppHost.follow(start);
        assertEquals(RegisterActivity.class, register.getClass());

        type(register, R.id.editTextRegisterName, "Sara");
        Dialog place = fillRegistration(register);
        register.findViewById(R.id.checkBoxRegisterTOS).performClick();
        register.findViewById(R.id.btnRegisterPageRegister).performClick();
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != place, 10000));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) offer.findViewById(R.id.editTextPromptPassword)).setText("secret12");
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AppHost.idleUntil(() -> shadowOf(register).peekNextStartedActivity() != null, 10000));
        assertEquals(MainActivity.class.getName(), shadowOf(register).peekNextStartedActivity().getComponent().getClassName());
        JSONObject row = users(ParseUser.getCurrentUser().getObjectId());
        assertEquals("Sara", row.getString("user_name"));
        assertEquals("WOMAN", row.getString("user_gender"));
        assertEquals("1998-05-02", row.getString("user_birthday"));
        assertEquals("Iran", row.getString("user_country"));
        assertTrue(TestBackend.call("GET", "/users/" + ParseUser.getCurrentUser().getObjectId(), null, true).getBoolean("loginPasswordSet"));
    }

    @Test
    public void firstRunPersianIsKeptForTheCachedUser() throws Exception {
        String uid = TestBackend.signInNewUser("Mina");
        Activity splash = AppHost.launch(SplashActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);

        assertTrue(AppHost.idleUntil(() -> "fa".equals(users(uid).optString("ui_language")), 10000));
        assertEquals("fa", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertEquals(StartActivity.class.getName(), shadowOf(splash).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void revokedSessionAtTheSplashLogsOutToStart() throws Exception {
        String uid = TestBackend.signInNewUser("Reza");
        JSONArray revoked = sessions(uid);
        for (int i = 0; i < revoked.length(); i++) {
            TestBackend.call("DELETE", "/sessions/" + revoked.getJSONObject(i).getString("objectId"), null, true);
        }
        assertEquals(StartActivity.class, AppHost.startApp().getClass());
        assertTrue(AppHost.idleUntil(() -> ParseUser.getCurrentUser() == null, 10000));
    }

    @Test
    public void logoutFromAccountSettingsEndsTheSessionAndOpensStart() throws Exception {
        String uid = TestBackend.signInNewUser("Nima");
        Activity account = AppHost.launch(AccountActivity.class);
        account.findViewById(R.id.buttonSettingsAccountLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AppHost.idleUntil(() -> shadowOf(account).peekNextStartedActivity() != null, 10000));
        assertEquals(StartActivity.class.getName(), shadowOf(account).peekNextStartedActivity().getComponent().getClassName());
        assertNull(ParseUser.getCurrentUser());
        assertEquals(0, sessions(uid).length());
    }

    @Test
    public void knownUserSignsInWithPassword() throws Exception {
        String phone = TestBackend.newPhone();
        JSONObject profile = new JSONObject().put("user_name", "Omid");
        TestBackend.signUp(phone, profile);
        TestBackend.call("PUT", "/users/" + profile.getString("user_uid"),
                new JSONObject().put("password", "secret12").put("loginPasswordSet", true), true);

        assertFalse(ParseConfig.getCurrentConfig().getBoolean("password_login_enabled", false));
        Activity start = AppHost.startApp();
        type(start, R.id.loginUsernameText, phone);
        start.findViewById(R.id.btnLoginPageLogin).performClick();
        assertTrue(AppHost.idleUntil(() -> start.findViewById(R.id.loginPasswordText).isShown(), 10000));
        type(start, R.id.loginPasswordText, "secret12");
        start.findViewById(R.id.btnLoginPageLogin).performClick();

        assertTrue(AppHost.idleUntil(() -> shadowOf(start).peekNextStartedActivity() != null, 10000));
        assertEquals(MainActivity.class.getName(), shadowOf(start).peekNextStartedActivity().getComponent().getClassName());
        assertEquals(profile.getString("user_uid"), ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void fallbackCodeTextedFromThePhoneSignsIn() throws Exception {
        String phone = TestBackend.newPhone();
        Activity start = AppHost.startApp();
        type(start, R.id.loginUsernameText, phone);
        assertTrue(AppHost.idleUntil(() -> start.findViewById(R.id.btnAlternativeMethod).isShown(), 10000));
        start.findViewById(R.id.btnAlternativeMethod).performClick();
        assertTrue(AppHost.idleUntil(() -> start.findViewById(R.id.layoutFallbackAuth).isShown(), 10000));
        String code = ((TextView) start.findViewById(R.id.textViewFallbackCode)).getText().toString();
        assertEquals("+989000000000", ((TextView) start.findViewById(R.id.textViewFallbackPhone)).getText().toString());

        TestBackend.call("POST", "/functions/receiveInboundSms", new JSONObject().put("from", phone).put("body", code), true);
        start.findViewById(R.id.btnLoginPageLogin).performClick();
        assertTrue(AppHost.idleUntil(() -> shadowOf(start).peekNextStartedActivity() != null, 10000));
        assertEquals(RegisterActivity.class.getName(), shadowOf(start).peekNextStartedActivity().getComponent().getClassName());
    }

    private static JSONObject users(String uid) {
        try {
            return TestBackend.call("GET", "/classes/users/" + uid, null, true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONArray sessions(String uid) throws Exception {
        String where = new JSONObject().put("user", new JSONObject().put("__type", "Pointer")
                .put("className", "_User").put("objectId", uid)).toString();
        return TestBackend.call("GET", "/sessions?where=" + java.net.URLEncoder.encode(where, "UTF-8"), null, true)
                .getJSONArray("results");
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills RegisterActivity's form as a woman born 1998-05-02 in Shiraz, Fars (typed place); returns the place dialog. */
    public static Dialog fillRegistration(Activity register) {
        register.findViewById(R.id.radioRegisterFemale).performClick();
        register.findViewById(R.id.textViewRegisterBirthday).performClick();
        AppHost.idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(1998, 4, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        register.findViewById(R.id.btnToggleManual).performClick();
        AlertDialog place = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup box = (ViewGroup) ((ViewGroup) place.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((EditText) box.getChildAt(0)).setText("Fars");
        ((EditText) box.getChildAt(1)).setText("Shiraz");
        place.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.idleUntil(() -> "Shiraz, Fars".equals(
                ((TextView) register.findViewById(R.id.textViewRegisterLocation)).getText().toString()), 10000));
        return place;
    }
}
