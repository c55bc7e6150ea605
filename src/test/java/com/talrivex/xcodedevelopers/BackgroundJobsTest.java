package com.talrivex.xcodedevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.talrivex.xcodedevelopers.Accounts.AccountsActivity;
import com.talrivex.xcodedevelopers.Crash.CrashTestActivity;
import com.talrivex.xcodedevelopers.Extra.AnalyticsRepository;
import com.talrivex.xcodedevelopers.Extra.CrashReporterIdentity;
import com.talrivex.xcodedevelopers.Extra.MyFirebaseMessagingService;
import com.talrivex.xcodedevelopers.Extra.NotificationEngine;
import com.talrivex.xcodedevelopers.Extra.ServiceClass;
import com.talrivex.xcodedevelopers.Extra.SocialRepository;
import com.talrivex.xcodedevelopers.Main.MainActivity;
import com.talrivex.xcodedevelopers.Parse.SessionManager;
import com.talrivex.xcodedevelopers.work.RetentionScheduler;

import org.acra.ACRA;
import org.acra.sender.JobSenderService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

/** The background parts, each from its own trigger, against the local Parse Server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.LocalServerApplication.class)
public class BackgroundJobsTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = app.getSystemService(NotificationManager.class);
        // Singletons outlive a test here: start from a logged-out app, as the app's own logout leaves it.
        AtomicBoolean out = new AtomicBoolean();
        SessionManager.logoutAndClearAll(app, () -> out.set(true));
        AppHost.idleUntil(out::get, 10000);
    }

    /** The rows of {@code className} matching {@code where}, read with the master key. */
    private static JSONArray rows(String className, JSONObject where) throws Exception {
        return TestBackend.call("GET", "/classes/" + className + "?where="
                + URLEncoder.encode(where.toString(), "UTF-8"), null, true).getJSONArray("results");
    }

    private static JSONObject user(String uid) throws Exception {
        return TestBackend.call("GET", "/classes/users/" + uid, null, true);
    }

    private static void upsert(String className, String objectId, JSONObject data) throws Exception {
        TestBackend.call("POST", "/functions/upsertObject", new JSONObject().put("className", className)
                .put("objectId", objectId).put("data", data), true);
    }

    // The crash screen's crash arrives as a CrashReport row through ACRA's Parse sender.
    @Test
    public void crashFromCrashTestScreenArrivesAsCrashReport() throws Exception {
        TestBackend.signInNewUser("Kian");
        AppHost.openSplash(); // the splash stages the reporter id of the signed-in user
        CrashTestActivity screen = AppHost.launch(CrashTestActivity.class);
        RuntimeException crash = assertThrows(RuntimeException.class,
                () -> screen.findViewById(R.id.buttonCrashTest).performClick());
        // The uncaught path ends the process (this JVM); the silent path makes and sends the same report.
        ACRA.getErrorReporter().handleSilentException(crash);

        // As the OS would: run ACRA's scheduled sender job.
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(JobSenderService.class.getName(), job.getService().getClassName());
        Robolectric.setupService(JobSenderService.class).onStartJob(new JobParameters(null, null, job.getId(),
                job.getExtras(), null, null, 0, false, false, false, null, null, null));

        assertNotNull(CrashReporterIdentity.read(app));
        JSONObject where = new JSONObject().put("reporterIdHash", CrashReporterIdentity.read(app))
                .put("stackTrace", new JSONObject().put("$regex", "APP_DEBUG_CRASH_TASK708"));
        assertTrue(AppHost.idleUntil(() -> { try { return rows("CrashReport", where).length() == 1; } catch (Exception e) { return false; } }, 15000));
        JSONObject report = rows("CrashReport", where).getJSONObject(0);
        assertEquals("direct", report.getString("flavor"));
        assertEquals(73, report.getInt("appVersionCode"));
    }

    // With the config forcing it, the app's start brings up the keep-alive service and its ongoing notification.
    @Test
    public void keepAliveServiceShowsOngoingNotification() throws Exception {
        TestBackend.signInNewUser("Dara");
        TestBackend.setConfig(new JSONObject().put("force_keep_alive_connection", true));
        try {
            AppHost.openSplash();
        } finally {
            TestBackend.setConfig(new JSONObject().put("force_keep_alive_connection", false));
        }
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceClass.class.getName(), started.getComponent().getClassName());
        ServiceClass service = Robolectric.buildService(ServiceClass.class, started).create().startCommand(0, 1).get();
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("keep_alive_channel", n.getChannelId());
        assertEquals("Keeping you connected", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // A message saved on the server while the app is open raises an in-app notification.
    @Test
    public void newMessageWhileInForegroundRaisesNotification() throws Exception {
        String uid = TestBackend.signInNewUser("Mina");
        upsert("users", uid, new JSONObject().put("alert_chats", "yes"));
        String bob = "bob" + System.nanoTime();
        upsert("users", bob, new JSONObject().put("user_name", "Bob Stone"));
        AppHost.openSplash();
        assertTrue(AppHost.idleUntil(() -> com.talrivex.xcodedevelopers.Main.Application.liveQueryConnected
                && Boolean.FALSE.equals(SocialRepository.getInstance().observeChatsIsLoading().getValue()), 15000));

        upsert("messages", "m" + System.nanoTime(), new JSONObject().put("chat_sender", bob).put("chat_receiver", uid)
                .put("chat_message", "Hello there"));
        int id = Math.abs(bob.hashCode());
        assertTrue(AppHost.idleUntil(() -> shadowOf(notifications).getNotification(id) != null, 15000));
        Notification n = shadowOf(notifications).getNotification(id);
        assertEquals("Bob", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello there", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Messages", n.getChannelId());
        // The summary counts the chats with unread messages: one.
        assertEquals(1, shadowOf(notifications).getNotification(NotificationEngine.NOTIFICATION_ID_CHAT_SUMMARY).number);
    }

    // An FCM token links the installation to the user; a push posts the app's notification,
    // whose tap opens the screen the push names.
    @Test
    public void pushPostsNotificationThatOpensNamedScreen() throws Exception {
        String uid = TestBackend.signInNewUser("Nora");
        MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
        fcm.onNewToken("token-" + uid);
        JSONObject installation = new JSONObject().put("deviceToken", "token-" + uid)
                .put("user", new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", uid));
        assertTrue(AppHost.idleUntil(() -> { try { return rows("_Installation", installation).length() == 1; } catch (Exception e) { return false; } }, 10000));

        Bundle message = new Bundle();
        message.putString("push_id", "p" + System.nanoTime());
        message.putString("time", java.time.Instant.now().toString());
        message.putString("data", new JSONObject().put("push_type", "like").put("sender_name", "Bob")
                .put("alert", "liked you").toString());
        fcm.onMessageReceived(new RemoteMessage(message));
        assertTrue(AppHost.idleUntil(() -> shadowOf(notifications).getNotification(3) != null, 5000));
        Notification n = shadowOf(notifications).getNotification(3);
        assertEquals("Bob", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("liked you", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AccountsActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("tab_likes", tap.getStringExtra("tab_show"));
    }

    // While LiveQuery is connected it brings the same events, so a push is not shown twice.
    @Test
    public void pushIsDroppedWhileLiveQueryIsConnected() throws Exception {
        TestBackend.signInNewUser("Sima");
        AppHost.openSplash();
        assertTrue(AppHost.idleUntil(() -> com.talrivex.xcodedevelopers.Main.Application.liveQueryConnected, 15000));

        Bundle message = new Bundle();
        message.putString("push_id", "p" + System.nanoTime());
        message.putString("time", java.time.Instant.now().toString());
        message.putString("data", new JSONObject().put("push_type", "like").put("alert", "liked you").toString());
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
        AppHost.idle();
        assertEquals(0, shadowOf(notifications).size());
    }

    // After a reboot the receiver restarts the keep-alive service and schedules the reminder.
    @Test
    public void bootRestartsKeepAliveAndSchedulesReminder() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_keep_alive_service", true).commit();
        TestBackend.signInNewUser("Reza");
        WorkManager work = WorkManager.getInstance(app);
        work.cancelUniqueWork(RetentionScheduler.UNIQUE_WORK).getResult().get();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        assertEquals(ServiceClass.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(work.getWorkInfosForUniqueWork(RetentionScheduler.UNIQUE_WORK).get().stream()
                .anyMatch(w -> !w.getState().isFinished()));
    }

    // Keep-alive asked for while nobody is signed in: nothing starts, as a foreground service that
    // stops without its notification would crash the app.
    @Test
    public void bootWithoutAUserStartsNoKeepAliveService() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_keep_alive_service", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(ServiceClass.class.getName(), started.getComponent().getClassName());
        }
    }

    // Once the quiet time has passed, WorkManager's run of the reminder posts it; a tap opens Main.
    @Test
    public void retentionReminderPostsAfterQuietTime() throws Exception {
        WorkManager work = WorkManager.getInstance(app);
        work.cancelUniqueWork(RetentionScheduler.UNIQUE_WORK).getResult().get();
        TestBackend.signInNewUser("Yas");
        TestBackend.setConfig(new JSONObject().put("retention_enabled", true).put("retention_suppress_if_active_hours", 1));
        try {
            AppHost.openSplash();
            AppHost.toBackground();
            AppHost.idle(2 * 3600_000L); // the user stays away for two hours

            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // schedules the periodic work anew
            assertTrue(AppHost.idleUntil(() -> shadowOf(notifications).getNotification(9001) != null, 15000));
            Notification n = shadowOf(notifications).getNotification(9001);
            assertEquals("People are waiting for you", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        } finally {
            TestBackend.setConfig(new JSONObject().put("retention_enabled", false));
        }
    }

    // The user is online while the app is in the foreground and offline once it goes to the background.
    @Test
    public void presenceFollowsForegroundAndBackground() throws Exception {
        String uid = TestBackend.signInNewUser("Omid");
        AppHost.openSplash();
        assertTrue(AppHost.idleUntil(() -> { try { return "online".equals(user(uid).optString("user_status")); } catch (Exception e) { return false; } }, 10000));
        assertNotNull(user(uid).optJSONObject("user_online"));

        AppHost.toBackground();
        assertTrue(AppHost.idleUntil(() -> { try { return "offline".equals(user(uid).optString("user_status")); } catch (Exception e) { return false; } }, 10000));
    }

    // With analytics on, the first open is stored as an AnalyticsEvents row with its install source.
    @Test
    public void analyticsEventsAreStoredWithInstallSource() throws Exception {
        TestBackend.setConfig(new JSONObject().put("analytics_enabled", true).put("analytics_sample_rate", 1));
        try {
            String uid = TestBackend.signInNewUser("Tara");
            AppHost.openSplash();
            AnalyticsRepository.getInstance().flushAsync(); // as the purchase screens do

            JSONObject where = new JSONObject().put("user_uid", uid).put("event_name", "app_open");
            assertTrue(AppHost.idleUntil(() -> { try { return rows("AnalyticsEvents", where).length() > 0; } catch (Exception e) { return false; } }, 10000));
            JSONObject event = rows("AnalyticsEvents", where).getJSONObject(0);
            assertEquals("first_open", event.getJSONObject("metadata").getString("source"));
            assertEquals("direct", event.getString("install_source"));
        } finally {
            TestBackend.setConfig(new JSONObject().put("analytics_enabled", false));
        }
    }
}
