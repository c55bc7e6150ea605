package com.talrivex.xcodedevelopers.Extra;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.talrivex.xcodedevelopers.Main.Application;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.SplashActivity;
import com.parse.ParseConfig;
import com.parse.ParseUser;

import java.util.List;

/**
 * Keep-alive foreground service. The notification engine is started when the service is created.
 * Launch through startService, which checks settings and config first.
 */
public class ServiceClass extends Service {

    private static final String TAG = "ServiceClass";

    private static final String CHANNEL_ID = "keep_alive_channel";
    /**
     * Every startForeground call uses the same id, so repeated start commands update one
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1001;

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW keeps the ongoing notification silent. Creating a channel with an
            // existing id is harmless, so this can run on every start command.
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, 
                getString(R.string.keep_alive_channel_name), 
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription(getString(R.string.keep_alive_channel_desc));
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Returns {@code true} on API 31+ when this process's importance is neither foreground (100)
     * nor visible (200). Below API 31, or when the check fails, returns {@code false}.
     */
    private static boolean isBackgroundRestricted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
            if (procs == null) return false;
            for (ActivityManager.RunningAppProcessInfo p : procs) {
                // Only this process's entry is used; entries for other processes are skipped.
                if (p == null || p.pid != android.os.Process.myPid()) continue;
                // The method returns on the first matching entry. If none matches, it falls
                // through to false.
                int imp = p.importance;
                // foreground (100) and visible (200) allow the start; anything else counts as background
                return imp != 100 && imp != 200;
            }
        } catch (Throwable t) {
            // Any failure in the check permits the start, leaving refusal to the OS and
            // safeStartForeground.
            AppLog.e(TAG, "isBackgroundRestricted: check failed, allowing start", t);
        }
        return false;
    }

    /**
     * Promotes this service to the foreground. If the OS refuses (missing permission or a
     * background start refused on API 31+), the notification engine is stopped and the
     * service stops itself. Returns true only when the foreground notification was posted.
     */
    private boolean safeStartForeground(Notification notification) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the special-use type is passed explicitly. A type the service may
                // not use raises the SecurityException handled below.
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            return true;
        } catch (SecurityException se) {
            // Missing foreground service permission or wrong foreground service type.
            AppLog.e(TAG, "safeStartForeground: missing FGS permission/type — stopping service", se);
        } catch (RuntimeException e) {
            // The exception is compared by class name, so no reference to the API 31 exception
            // class is needed.
            String name = e.getClass().getName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && "android.app.ForegroundServiceStartNotAllowedException".equals(name)) {
                // Background start refused by the OS.
                AppLog.e(TAG, "safeStartForeground: background start refused by OS — stopping service", e);
            } else {
                // Any other failure is rethrown.
                throw e;
            }
        }
        // Could not enter the foreground. Best-effort teardown, swallowed so cleanup can never crash.
        try {
            // Teardown runs only for the two handled failures. Any other runtime exception leaves
            // through the rethrow above.
            NotificationEngine.getInstance().stop();
        } catch (Throwable t) {
            AppLog.e(TAG, "safeStartForeground: engine stop failed", t);
        }
        stopSelf();
        return false;
    }

    public static void startService(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The user setting defaults to off.
        boolean isKeepAliveEnabled = prefs.getBoolean("key_keep_alive_service", false);
        
        boolean isForceKeepAlive = false;
        try {
            ParseConfig config = ParseConfig.getCurrentConfig();
            // If reading the config fails, force stays false and the user setting alone decides.
            isForceKeepAlive = config.getBoolean("force_keep_alive_connection", false);
        } catch (Exception e) {
            AppLog.e(TAG, "Error reading ParseConfig in ServiceClass", e);
        }

        // The service starts only when a user is logged in and either the user enabled it or the
        // config forces it. No user means it never starts.
        if (com.parse.ParseUser.getCurrentUser() == null || (!isKeepAliveEnabled && !isForceKeepAlive)) {
            AppLog.d(TAG, "Keep-alive service is disabled in settings and not forced — skipping.");
            return;
        }

        AppLog.d(TAG, "Starting keep-alive foreground service. User: " + isKeepAliveEnabled + " | Force: " + isForceKeepAlive);
        // Android-12+ guard: a foreground service started from the background may be refused,
        // so the launch is skipped while the app is in the background.
        if (isBackgroundRestricted(context)) {
            // Nothing is queued or retried here; a later call to startService checks again.
            AppLog.e(TAG, "Background start restricted on API 31+ — skipping keep-alive launch until next foreground open.");
            return;
        }
        Intent serviceIntent = new Intent(context, ServiceClass.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 this obliges onStartCommand to call startForeground promptly. The
                // launch above is skipped when no user is logged in.
                ContextCompat.startForegroundService(context, serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Throwable t) {
            // Launch failures are only logged, and the caller gets no signal.
            AppLog.e(TAG, "Failed to start keep-alive foreground service", t);
        }
    }

    public static void stopService(Context context) {
        Intent serviceIntent = new Intent(context, ServiceClass.class);
        context.stopService(serviceIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The engine starts once per service instance, before the first start command. Repeat
        // starts do not run onCreate again.
        AppLog.d(TAG, "onCreate() invoked");
        // Start the notification engine while the service runs
        NotificationEngine.getInstance().start(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.d(TAG, "onDestroy() invoked - service shutting down");
        // The engine is stopped only when the app is not running. A running app keeps the engine
        // after the service ends.
        if (!Application.appRunning) {
            NotificationEngine.getInstance().stop();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.d(TAG, "onStartCommand() invoked - maintaining foreground state");
        // Guard: if no user is logged in, stop immediately instead of posting
        // a persistent notification
        if (ParseUser.getCurrentUser() == null) {
            // START_NOT_STICKY stops the OS from recreating a service that would only stop again.
            AppLog.w(TAG, "onStartCommand: No logged-in user — stopping service and returning START_NOT_STICKY.");
            stopSelf();
            return START_NOT_STICKY;
        }
        // On API 26+ the channel must exist before the notification is posted.
        createNotificationChannel();

        Intent notificationIntent = new Intent(this, SplashActivity.class);
        // NEW_TASK plus CLEAR_TASK make a tap relaunch SplashActivity in a fresh task.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent across starts.
        // FLAG_IMMUTABLE is required from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(getString(R.string.keep_alive_notification_text));
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        // PRIORITY_MIN matters only below API 26. From API 26 the channel importance governs.
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        notificationBuilder.setCategory("service");
        notificationBuilder.setOngoing(true); // Notification.FLAG_ONGOING_EVENT
        notificationBuilder.setContentIntent(pendingIntent);

        Notification notification = notificationBuilder.build();
        // Return START_NOT_STICKY if the service could not enter the foreground and stopped itself.
        if (!safeStartForeground(notification)) return START_NOT_STICKY;
        // START_STICKY lets the OS recreate the service, possibly with a null intent. That is
        // fine, since onStartCommand never reads the intent.
        return START_STICKY; // Restart the service if the OS kills it
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    /**
     * Called when a time-limited foreground service type reaches its limit; the service stops itself.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        AppLog.e(TAG, "onTimeout() FGS limit reached - killing service");
        // The OS expects the service to stop soon after a timeout, and stopSelf does that, leading
        // to onDestroy.
        stopSelf();
    }
}
