package com.talrivex.xcodedevelopers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part under Robolectric: the app's own Application pointed at the local Parse Server,
 * launching an activity, following the activities it starts, and reading what a screen shows.
 */
public final class AppHost {
    /** The local Parse Server (stubs/parse-server/start.sh; PARSE_PORT as the script takes it). */
    public static final String SERVER_URL = "http://127.0.0.1:"
            + (System.getenv("PARSE_PORT") != null ? System.getenv("PARSE_PORT") : "1337") + "/parse";

    /** The app's Application with its server setting pointed at this machine before it starts. */
    public static class LocalServerApplication extends com.talrivex.xcodedevelopers.Main.Application {
        @Override
        public void onCreate() {
            getSharedPreferences("server_config", Context.MODE_PRIVATE).edit()
                    .putString("active_server_url", SERVER_URL).commit();
            // Android runs the manifest's content providers before Application.onCreate, Robolectric
            // only after it (robolectric#8461): the host runs the two the Application relies on.
            com.google.firebase.FirebaseApp.initializeApp(this);
            androidx.startup.AppInitializer.getInstance(this).initializeComponent(androidx.work.WorkManagerInitializer.class);
            // A phone starts each process afresh; here static state outlives a test's Application: the
            // Parse SDK keeps the first test's context and files, the app sets Picasso's singleton
            // once per process, DownloadService keeps the state of the update download and
            // AuthRepository the time of the last code request.
            org.robolectric.util.ReflectionHelpers.callStaticMethod(com.talrivex.xcodedevelopers.Parse.SessionManager.class, "clearAllInMemoryCaches");
            org.robolectric.util.ReflectionHelpers.callStaticMethod(com.parse.Parse.class, "destroy");
            org.robolectric.util.ReflectionHelpers.setStaticField(com.parse.PushRouter.class, "instance", null);
            org.robolectric.util.ReflectionHelpers.setStaticField(com.squareup.picasso.Picasso.class, "singleton", null);
            org.robolectric.util.ReflectionHelpers.setStaticField(com.talrivex.xcodedevelopers.Update.DownloadService.class,
                    "sState", com.talrivex.xcodedevelopers.Update.DownloadService.DownloadState.IDLE);
            org.robolectric.util.ReflectionHelpers.setStaticField(com.talrivex.xcodedevelopers.Start.AuthRepository.class, "sInstance", null);
            registerManifestReceivers();
            super.onCreate();
        }

        /** Android hands broadcasts to the receivers the manifest declares; Robolectric only to registered ones. */
        private void registerManifestReceivers() {
            try {
                for (android.content.pm.ActivityInfo r : getPackageManager().getPackageInfo(getPackageName(),
                        android.content.pm.PackageManager.GET_RECEIVERS).receivers) {
                    android.content.BroadcastReceiver receiver = (android.content.BroadcastReceiver) Class.forName(r.name)
                            .getDeclaredConstructor().newInstance();
                    for (android.content.IntentFilter filter : shadowOf(getPackageManager())
                            .getIntentFiltersForReceiver(new android.content.ComponentName(this, r.name))) {
                        registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private AppHost() {}

    /**
     * Robolectric keeps static state from one test of a class to the next, where the app would
     * start in a new process: the app's own singletons are cleared as a logout clears them, and
     * the Parse SDK and Picasso are set up afresh.
     */

    public static <T extends Activity> T launch(Class<T> activity) {
        return launch(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), activity), activity);
    }

    /** Controllers of the activities launched in the current test, for {@link #toBackground()}. */
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent, Class<T> activity) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        launched.add(controller);
        idle();
        return controller.get();
    }

    /** The user leaves the app (Home): every activity launched in this test is paused and stopped. */
    public static void toBackground() {
        for (ActivityController<?> c : launched) {
            if (c.get().getApplication() == org.robolectric.RuntimeEnvironment.getApplication()) c.pause().stop();
        }
        launched.clear();
        idle();
    }

    /**
     * Starts the app from SplashActivity as a returning user would (language already chosen) and
     * returns the screen the splash routes to: StartActivity when nobody is signed in, else the
     * one the server's state decides.
     */
    public static Activity startApp() {
        return follow(openSplash());
    }

    /** The splash of a returning user, once it has decided where to route (not followed). */
    public static Activity openSplash() {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("isLanguageSet", true).commit();
        Activity splash = launch(SplashActivity.class);
        idle(3000);
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000);
        return splash;
    }

    /** Starts the activity that {@code from} asked to start, or returns null when it started none. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return null;
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return launch(next, cls);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what is due on the main looper, and moves its clock by {@code ms}. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until {@code done} holds or {@code timeoutMs} of real time passes. */
    public static boolean idleUntil(java.util.function.BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) return true;
            try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        idle();
        return done.getAsBoolean();
    }

    /**
     * Like {@link #idleUntil}, but the looper's clock moves on, 10 ms a turn, so frames (the layout of
     * a list an answer filled), animations and delayed tasks run.
     */
    public static boolean waitUntil(java.util.function.BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle(10);
            if (done.getAsBoolean()) return true;
            try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return done.getAsBoolean();
    }

    /** The texts a person sees on the activity and on its latest dialog, in screen order. */
    public static List<String> screen(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                out.add(String.valueOf(list.getAdapter().getItem(i)));
            }
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
