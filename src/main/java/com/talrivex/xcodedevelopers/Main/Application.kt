/*
 * Performs process-wide startup for the app: crash reporting and file logging in every process,
 * and in the main process only, analytics, lifecycle tracking, the Parse SDK, the theme, the image
 * loader and session validation. Initialization order matters, because Parse is configured with
 * the server URL read from preferences before a background thread refreshes that stored URL for
 * the next launch. Two lifecycle callbacks share an activity counter and a resume-time map to
 * detect the move to foreground or background and the time spent on each screen. The companion
 * flags appRunning and liveQueryConnected are public mutable state that other code can read.
 */
package com.talrivex.xcodedevelopers.Main

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
import com.talrivex.xcodedevelopers.Extra.AnalyticsRepository
import com.talrivex.xcodedevelopers.Extra.AppLog
import com.talrivex.xcodedevelopers.Extra.AttributionManager
import com.talrivex.xcodedevelopers.Extra.FileLoggingTree
import com.talrivex.xcodedevelopers.Extra.NotificationEngine
import com.talrivex.xcodedevelopers.Extra.PresenceHeartbeat
import com.talrivex.xcodedevelopers.Parse.InstallationHelper
import com.talrivex.xcodedevelopers.Parse.NetworkState
import com.talrivex.xcodedevelopers.Parse.ParseLiveQuery
import com.talrivex.xcodedevelopers.Parse.SessionManager
import com.talrivex.xcodedevelopers.work.RetentionScheduler
import com.talrivex.xcodedevelopers.work.RetentionWorker
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.parse.GetCallback
import com.parse.Parse
import com.parse.ParseConfig
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.fcm.ParseFCM
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import java.io.File
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.acra.ACRA
import org.acra.config.CoreConfigurationBuilder
import org.acra.data.StringFormat
import timber.log.Timber

/**
 * Application subclass whose onCreate runs once per process before any activity, so anything it
 * skips in secondary processes is never initialized there.
 */
open class Application : android.app.Application() {

    /**
     * User cached at startup, read only by the session check at the end of onCreate; it does not
     * follow later logins or logouts.
     */
    private var parseUser: ParseUser? = null

    override fun onCreate() {
        super.onCreate()

        // Stored in the companion before any other setup, so later initialization steps run with
        // the instance already set.
        sInstance = this

        // ACRA crash reporting
        val builder = CoreConfigurationBuilder()
        // ACRA reads build metadata from this class and serializes crash reports as JSON.
        builder.buildConfigClass = com.talrivex.xcodedevelopers.BuildConfig::class.java
        builder.reportFormat = StringFormat.JSON
        try {
            ACRA.init(this, builder)
        } catch (e: IllegalStateException) {
        }

        // Planted before the main-process check, so Timber logs go to file in every process of the
        // app.
        val fileLoggingTree = FileLoggingTree(this)
        Timber.plant(fileLoggingTree)

        // Decided once here, and every block below depends on it, so secondary processes get only
        // crash reporting and logging.
        val isMainProcess = isMainProcess()

        // Analytics & Attribution
        if (isMainProcess) {
            AttributionManager.getInstance().init(this)
            AnalyticsRepository.getInstance().init(this)

            // Cold start while offline
            if (!NetworkState.isOnline(this)) {
                // Only sent when the process starts with no connectivity, so an app that goes
                // offline later is not counted here.
                val offlineParams = HashMap<String, Any>()
                offlineParams["offline"] = true
                AnalyticsRepository.getInstance().trackEvent("app_cold_start_offline", offlineParams)
            }

            // Foreground / background tracking and screen dwell time
            val activityResumeTimeMap = WeakHashMap<Activity, Long>()
            // Foreground and background are derived from started minus stopped activities. When A
            // opens B, B starts (count 2) before A stops (count 1), so moving between screens
            // never reaches zero.
            registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
                // Per-callback counter, touched only on the main thread by lifecycle events, so it
                // needs no synchronization.
                private var activityCount = 0

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

                override fun onActivityStarted(activity: Activity) {
                    // Zero before the increment means this is the first visible activity after
                    // being in the background or after a cold start.
                    if (activityCount == 0) {
                        appRunning = true
                        // Start notification engine on foreground
                        NotificationEngine.getInstance().start(this@Application)

                        // Each return to the foreground begins a new analytics session before the
                        // first-open or app-open event is sent, so those events belong to the new
                        // session.
                        AnalyticsRepository.getInstance().rotateSession()

                        val prefs = this@Application.getSharedPreferences("analytics_attribution", Context.MODE_PRIVATE)
                        val hasTrackedFirstOpen = prefs.getBoolean("has_tracked_first_open", false)
                        
                        if (!hasTrackedFirstOpen) {
                            // The flag is saved only when tracking reports success, so a failed
                            // first-open attempt is retried on the next foreground. That
                            // foreground sends no regular app_open.
                            val firstOpenSuccess = AnalyticsRepository.getInstance().tryTrackFirstOpen()
                            if (firstOpenSuccess) {
                                prefs.edit().putBoolean("has_tracked_first_open", true).apply()
                            }
                        } else {
                            // Track standard foreground app open
                            AnalyticsRepository.getInstance().trackAppOpen("foreground")
                        }
                    }
                    // Incremented after the zero check, so the foreground branch runs exactly once
                    // per transition.
                    activityCount++
                }

                override fun onActivityResumed(activity: Activity) {
                    // The WeakHashMap does not keep destroyed activities alive, so a missed pause
                    // cannot leak them.
                    activityResumeTimeMap[activity] = System.currentTimeMillis()
                }

                override fun onActivityPaused(activity: Activity) {
                    // Removing the entry means a second pause without a new resume reports
                    // nothing.
                    val startTime = activityResumeTimeMap.remove(activity)
                    if (startTime != null) {
                        // For example, resumed at 1000 ms and paused at 4500 ms gives 3500 ms of
                        // dwell time.
                        val dwellTimeMs = System.currentTimeMillis() - startTime
                        AnalyticsRepository.getInstance().trackScreenDwell(activity.javaClass.simpleName, dwellTimeMs, "pause")
                    }
                }

                override fun onActivityStopped(activity: Activity) {
                    // When it drops to zero, no activity is visible and the app is treated as
                    // being in the background.
                    activityCount--
                    if (activityCount == 0) {
                        appRunning = false
                        AnalyticsRepository.getInstance().trackEvent("app_background", null)
                        RetentionWorker.recordForegroundTimestamp(this@Application, System.currentTimeMillis())
                        
                        // Stop the notification engine in the background unless keep-alive
                        // is enabled in settings or forced by ParseConfig
                        val prefs = PreferenceManager.getDefaultSharedPreferences(this@Application)
                        // Keep-alive comes from the user setting, and the server config can force
                        // it on but never off.
                        var isKeepAlive = prefs.getBoolean("key_keep_alive_service", false)
                        
                        try {
                            // Uses the locally cached config, which makes no network call on the
                            // main thread. Any error leaves the user setting in force.
                            val config = ParseConfig.getCurrentConfig()
                            if (config.getBoolean("force_keep_alive_connection", false)) {
                                isKeepAlive = true
                            }
                        } catch (e: Exception) {
                            AppLog.e("Application", "Error reading ParseConfig in Application.onActivityStopped", e)
                        }

                        if (!isKeepAlive) {
                            NotificationEngine.getInstance().stop()
                        }
                    }
                }

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

                override fun onActivityDestroyed(activity: Activity) {}
            })

            // Presence Heartbeat
            registerActivityLifecycleCallbacks(PresenceHeartbeat())

            // Parse SDK setup
            Parse.setLogLevel(Parse.LOG_LEVEL_ERROR)
            // A 0-second ping interval turns off HTTP/2 pings. The dispatcher raises concurrency
            // for Parse traffic above OkHttp's defaults.
            val okHttpClient = OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .pingInterval(0, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .apply {
                    dispatcher(Dispatcher().apply {
                        maxRequests = 64
                        maxRequestsPerHost = 20
                    })
                    // Keeps up to 20 idle connections for 5 minutes each, so repeated Parse calls
                    // can reuse open sockets.
                    connectionPool(ConnectionPool(20, 5, TimeUnit.MINUTES))
                }

            val serverConfig = getSharedPreferences("server_config", Context.MODE_PRIVATE)
            // The stored URL, which the background fetch may update, takes priority over the
            // built-in default.
            val activeServerUrl = serverConfig.getString("active_server_url", "https://parse.app-server.example/parse")

            // Parse must be initialized before any ParseUser, ParseConfig or LiveQuery call
            // further down and in the lifecycle callbacks.
            Parse.initialize(
                Parse.Configuration.Builder(applicationContext)
                    .maxRetries(3)
                    .applicationId("YOUR_PARSE_APP_ID")
                    .enableLocalDataStore()
                    .server(activeServerUrl)
                    .clientKey("YOUR_PARSE_CLIENT_KEY")
                    .clientBuilder(okHttpClient)
                    .build()
            )

            // Both run after Parse.initialize, because they may touch the Parse data store.
            SessionManager.sweepLegacyPinnedLabels()
            RetentionScheduler.ensureScheduled(this)

            // Theme mode setup
            val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            val themeMode = prefs.getString("pref_theme_mode", "system")
            // A null or unrecognized preference falls back to following the system, and "dark"
            // gives MODE_NIGHT_YES.
            val mode = when(themeMode) {
                "light" -> MODE_NIGHT_NO
                "dark" -> MODE_NIGHT_YES
                else -> MODE_NIGHT_FOLLOW_SYSTEM
            }
            // Set before any activity is created, so the first screen already uses this mode.
            AppCompatDelegate.setDefaultNightMode(mode)

            // Picasso setup with limited thread pool and disk cache
            val okHttpPicasso = OkHttpClient.Builder()
                .cache(Cache(File(cacheDir, "picasso-cache"), 450L * 1024 * 1024)) // 450 MB
                .dispatcher(Dispatcher().apply {
                    maxRequests = 30
                    maxRequestsPerHost = 15
                })
                .connectionPool(ConnectionPool(15, 5, TimeUnit.MINUTES))
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()

            // Four decoding threads cap Picasso's parallel work, separate from the 30-request
            // network dispatcher.
            val picassoThreadPool = Executors.newFixedThreadPool(4)

            val picasso = Picasso.Builder(this)
                .downloader(OkHttp3Downloader(okHttpPicasso))
                .executor(picassoThreadPool)
                .build()

            // Must run before any Picasso.get() call, or Picasso builds its default instance and
            // this call throws.
            Picasso.setSingletonInstance(picasso)

            // Fetch the current server URL in the background and store it if it changed
            Thread {
                // Runs after Parse is already configured, so a changed URL only takes effect on
                // the next cold start.
                fetchActiveServerUrl(activeServerUrl, serverConfig)
            }.start()

            // Expired LiveQuery sessions trigger the same forced logout as an invalid token at
            // startup.
            ParseLiveQuery.setSessionErrorHandler { forceLogoutFromApplication(this) }

            parseUser = ParseUser.getCurrentUser()
            // The token callback registers with ParseFCM and links the installation, so it relies
            // on Parse being initialized above.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task -> onFcmTokenFetched(task) }

            if (this.parseUser != null) {

                // Log out if the stored session token is no longer valid.
                parseUser!!.fetchInBackground(object : GetCallback<ParseObject> {
                    override fun done(obj: ParseObject?, e: ParseException?) {
                        // Only an invalid session token forces a logout. Network or other errors
                        // keep the user signed in and just mark the app as running.
                        if (e != null && e.code == ParseException.INVALID_SESSION_TOKEN) {
                            forceLogoutFromApplication(this@Application)
                        } else {
                            appRunning = true
                        }
                    }
                })
            } else {
                // With no stored user, nothing needs checking, so the app is marked running at
                // once.
                appRunning = true
            }
        }
    }


    /**
     * Compares this process's name with the package name, because the main process carries the
     * package name and extra processes add a suffix.
     */
    private fun isMainProcess(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the process name is available directly, with no IPC.
            return packageName == getProcessName()
        }
        // Before API 28, the process is found by matching its pid in the running-process list.
        val pid = Process.myPid()
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager?
        if (manager != null) {
            val processes = manager.getRunningAppProcesses()
            if (processes != null) {
                for (processInfo in processes) {
                    if (processInfo.pid == pid) {
                        return packageName == processInfo.processName
                    }
                }
            }
        }
        // If the name cannot be found, the process counts as main, so full initialization runs
        // rather than being skipped.
        return true
    }

    companion object {
        /**
         * Exposed as plain static fields for Java callers, and nothing here synchronizes access to
         * them.
         */
        @JvmField
        var liveQueryConnected: Boolean = false

        /**
         * Set true when the app comes to the foreground or the session check finishes, and false
         * when the last activity stops.
         */
        @JvmField
        var appRunning: Boolean = false

        /**
         * Blocking network call, so it must stay off the main thread, as the caller's Thread
         * ensures.
         */
        private fun fetchActiveServerUrl(currentUrl: String?, serverConfig: SharedPreferences) {
            try {
                val request = Request.Builder()
                    .url("https://config.app-server.example/server_url.txt")
                    .get()
                    .build()
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build()
                val response = client.newCall(request).execute()
                // Trimmed so that surrounding whitespace or a trailing newline does not break
                // parsing or the comparison.
                val fetchedUrl = response.body!!.string().trim()
                response.close()
                val parsedUrl = fetchedUrl.toHttpUrlOrNull()
                // Saved only when the text parses as an HTTPS URL and differs from the current
                // one. A plain-HTTP or malformed value is ignored.
                if (parsedUrl != null && parsedUrl.isHttps && fetchedUrl != currentUrl) {
                    serverConfig.edit().putString("active_server_url", fetchedUrl).apply()
                }
            } catch (_: Exception) {
                // Silent fail, keep current url
            }
        }

        /**
         * Holds the Application set at the start of onCreate and lives as long as the process.
         */
        private var sInstance: Application? = null

        /**
         * Passes the application context, so the redirect does not depend on any particular
         * activity.
         */
        private fun forceLogoutFromApplication(application: Application) {
            SessionManager.forceLogoutAndRedirect(application.applicationContext)
        }

        private fun onFcmTokenFetched(task: Task<String?>) {
            // Failed or empty token fetches are ignored, so no registration happens until the next
            // launch.
            if (task.isSuccessful && task.result != null) {
                // New FCM registration token
                val token = task.result
                AppLog.d(
                    "Application_FCM",
                    "FCM Token fetched. Current Parse InstallationId: " + ParseInstallation.getCurrentInstallation()
                        .installationId
                )

                // Registers the FCM token with Parse push.
                ParseFCM.register(token)
                // Link the installation to the current user if logged in.
                if (ParseUser.getCurrentUser() != null) {
                    // Runs only with a logged-in user, so push can be targeted at that user.
                    InstallationHelper.linkInstallationToUser(ParseUser.getCurrentUser())
                }
            }
        }
    }

}
