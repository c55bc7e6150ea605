package com.talrivex.xcodedevelopers.Update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talrivex.xcodedevelopers.AppHost;
import com.talrivex.xcodedevelopers.Main.MainActivity;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.TestBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The "what's new" sheet after an upgrade; the update check from MainActivity, the APK
 * download from the local server and the hand-over to the installer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.LocalServerApplication.class)
public class UpdateTest {
    /** The key the installed app is signed with. */
    private static final Signature APP_KEY = new Signature("0a1b2c3d");
    private Application app;

    /** Notifications and installs from this app were allowed on an earlier run. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{APP_KEY};
    }

    /** Releases are the operator's: none stays for other tests that open MainActivity. */
    @After
    public void unpublish() throws Exception {
        JSONArray rows = TestBackend.find("AppVersion", new JSONObject());
        for (int i = 0; i < rows.length(); i++) {
            TestBackend.call("DELETE", "/classes/AppVersion/" + rows.getJSONObject(i).getString("objectId"), null, true);
        }
    }

    @Test
    public void afterAnUpgradeWhatsNewShowsOnceAndWithoutANewerVersionNothingOpens() throws Exception {
        TestBackend.signInNewUser("Nima");
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt("last_seen_version_code", 72).commit();
        Activity main = AppHost.startApp();
        assertEquals(MainActivity.class, main.getClass());
        NewVersionChangelogBottomSheet sheet = (NewVersionChangelogBottomSheet) ((FragmentActivity) main)
                .getSupportFragmentManager().findFragmentByTag("NewVersionChangelogBottomSheet");
        assertTrue(sheet.getDialog().isShowing());
        assertEquals("1.67.1", ((TextView) sheet.requireView().findViewById(R.id.textChangelogVersionBadge)).getText().toString());
        String notes = ((TextView) sheet.requireView().findViewById(R.id.textChangelogContent)).getText().toString();
        assertTrue(notes.startsWith("Chats load faster and keep your place in long conversations"));
        assertFalse(notes.contains("Send coin gifts from the chat screen"));
        assertEquals(73, app.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("last_seen_version_code", 0));

        Activity again = AppHost.startApp();
        assertNull(((FragmentActivity) again).getSupportFragmentManager().findFragmentByTag("NewVersionChangelogBottomSheet"));
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void newerVersionOpensUpdateDownloadsTheApkAndStartsTheInstaller() throws Exception {
        // The app's own package as the build makes it stands for the newer APK.
        byte[] apk = Files.readAllBytes(Paths.get("target/resources.ap_"));
        publish(74, "1.68.0", apk, false);
        TestBackend.signInNewUser("Leila");
        Activity update = openUpdate();
        assertTrue(shown(update).contains("Version 1.68.0\nWhat's new\nFaster chat\nBug fixes\nDownload"));

        archiveSignedBy(APP_KEY);
        update.findViewById(R.id.buttonUpdateInstall).performClick();
        DownloadService service = runStartedService();
        assertEquals(UpdateActivity.class.getName(), shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName());
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(update).contains("Install"), 20000));
        File file = new File(DownloadService.getApkFilePath());
        assertEquals(apk.length, file.length());
        assertEquals("Download complete", shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1001)).getContentText());

        update.findViewById(R.id.buttonUpdateInstall).performClick();
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.talrivex.xcodedevelopers.fileprovider/downloads/cando_update.apk", install.getData().toString());
    }

    @Test
    public void forcedUpdateSignedByAnotherKeyIsDeletedAndCannotBeLeft() throws Exception {
        publish(75, "1.69.0", "not this app".getBytes(), true);
        TestBackend.signInNewUser("Omid");
        Activity update = openUpdate();
        assertTrue(AppHost.screen(update).contains("Update required"));

        archiveSignedBy(new Signature("0f0f0f0f"));
        update.findViewById(R.id.buttonUpdateInstall).performClick();
        DownloadService service = runStartedService();
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(update).contains("Retry"), 20000));
        assertTrue(AppHost.idleUntil(() -> shadowOf(service).isStoppedBySelf(), 5000));
        assertFalse(downloadedFile().exists());
        assertTrue(AppHost.screen(update).contains("Check again"));
        assertFalse(update.findViewById(R.id.buttonUpdateClose).isShown());
        ((UpdateActivity) update).getOnBackPressedDispatcher().onBackPressed();
        assertFalse(update.isFinishing());
    }

    private static String shown(Activity activity) {
        return String.join("\n", AppHost.screen(activity));
    }

    /** A release on the server, its APK uploaded to the server's files. */
    private static void publish(int versionCode, String versionName, byte[] apk, boolean force) throws Exception {
        JSONObject file = TestBackend.uploadFile("cando-" + versionName + ".apk", apk, "application/vnd.android.package-archive");
        TestBackend.call("POST", "/classes/AppVersion", new JSONObject().put("flavor", "direct").put("versionCode", versionCode)
                .put("versionName", versionName).put("forceUpdate", force)
                .put("apk", new JSONObject().put("__type", "File").put("name", file.getString("name")))
                .put("releaseNotes", new JSONArray().put("Faster chat").put("Bug fixes")), true);
    }

    /** Starts the app to MainActivity and follows it to the UpdateActivity its update check opens. */
    private static Activity openUpdate() {
        Activity main = AppHost.startApp();
        assertTrue(AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        Activity update = AppHost.follow(main);
        assertEquals(UpdateActivity.class, update.getClass());
        AppHost.idleUntil(() -> update.findViewById(R.id.buttonUpdateInstall).isEnabled(), 10000);
        return update;
    }

    /** Robolectric's PackageManager parses no APK: what the OS would read from the downloaded file. */
    private void archiveSignedBy(Signature key) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{key};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(downloadedFile().getAbsolutePath(), archive);
    }

    private File downloadedFile() {
        return new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "cando_update.apk");
    }

    /** Android runs a started service; Robolectric only records the start. */
    private DownloadService runStartedService() {
        return Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    }
}
