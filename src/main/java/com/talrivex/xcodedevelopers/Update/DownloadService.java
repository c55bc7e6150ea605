/*
 * Runs a foreground service that downloads an update APK on a worker thread and reports on it
 * through a notification, local broadcasts and static getters. The static helpers at the bottom
 * send intents whose actions onStartCommand maps to startDownload or to pause and cancel flags.
 * The worker streams the HTTP body into a fixed file in the app's external downloads directory and
 * checks the volatile flags between chunks. After the stream ends, the file's package name and
 * signer set must match the installed app before the path is published and the state becomes
 * COMPLETED. onTimeout can end a run at any point, and its flag makes the worker exit without
 * reporting again.
 */
package com.talrivex.xcodedevelopers.Update;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Foreground service that downloads the APK in a background thread
 * with persistent notification progress.
 *
 * Receives download URL via startService Intent with action "com.talrivex.xcodedevelopers.action.UPDATE_DOWNLOAD".
 */
public class DownloadService extends Service {

    private static final String TAG = "DownloadService";
    /**
     * One id for startForeground and both update methods, so each update replaces the same
     * notification instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Used both as the channel id created in onCreate and as the builder channel, so the two must
     * stay identical.
     */
    private static final String CHANNEL_ID = "App Updates";

    public static final String ACTION_DOWNLOAD = "com.talrivex.xcodedevelopers.action.UPDATE_DOWNLOAD";
    public static final String ACTION_PAUSE = "com.talrivex.xcodedevelopers.action.UPDATE_PAUSE";
    public static final String ACTION_RESUME = "com.talrivex.xcodedevelopers.action.UPDATE_RESUME";
    public static final String ACTION_CANCEL = "com.talrivex.xcodedevelopers.action.UPDATE_CANCEL";

    /**
     * A fixed name, so each download overwrites the file left by the previous one.
     */
    private static final String APK_FILE_NAME = "cando_update.apk";
    private static final String EXTRA_DOWNLOAD_URL = "download_url";

    // Static state so the UI can always read the current status
    private static DownloadState sState = DownloadState.IDLE;
    private static int sProgress = 0;
    private static String sApkFilePath = null;
    private static String sDownloadUrl = null;

    /**
     * Created once per service instance in onCreate with 30 s connect and read timeouts; a read
     * that stalls longer throws IOException and ends in the FAILED path.
     */
    private OkHttpClient httpClient;
    /**
     * The flags below are written on the main thread through onStartCommand and read by the
     * worker, hence volatile.
     */
    private Thread downloadThread;
    private volatile boolean shouldCancel;
    private volatile boolean shouldPause;
    /** Set by onTimeout, which has already reported FAILED: the worker then ends without a word. */
    private volatile boolean timedOut;

    public enum DownloadState {
        IDLE, DOWNLOADING, PAUSED, COMPLETED, FAILED, CANCELLED
    }

    @Override
    public void onCreate() {
        super.onCreate();
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or action is ignored, and START_NOT_STICKY means the system does not
        // recreate the service after killing it, so an interrupted download is not resumed.
        if (intent == null) return START_NOT_STICKY;
        String action = intent.getAction();
        if (action == null) return START_NOT_STICKY;

        switch (action) {
            case ACTION_DOWNLOAD:
                // A download request without the URL extra is dropped without starting the worker.
                String url = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
                if (url != null) {
                    sDownloadUrl = url;
                    startDownload(url);
                }
                break;
            case ACTION_PAUSE:
                pauseDownload();
                break;
            case ACTION_RESUME:
                resumeDownload();
                break;
            case ACTION_CANCEL:
                cancelDownload();
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers observe progress through the static getters and the
        // local broadcasts.
        return null;
    }

    private void startDownload(String url) {
        // A running or paused download blocks a new request. From any other state, including COMPLETED,
        // progress restarts at zero and the same file name is written again.
        if (sState == DownloadState.DOWNLOADING || sState == DownloadState.PAUSED) return;
        sState = DownloadState.DOWNLOADING;
        sProgress = 0;
        shouldPause = false;
        shouldCancel = false;

        // Tapping the notification opens UpdateActivity; an explicit mutability flag such as
        // FLAG_IMMUTABLE is required on recent Android releases.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0,
                new Intent(this, UpdateActivity.class),
                PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle(getString(R.string.update_downloading));
        builder.setContentText(getString(R.string.update_download_progress, 0));
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        builder.setContentIntent(pendingIntent);
        // Flag 2 marks the notification as ongoing
        builder.setOngoing(true);

        // Called on the main thread before the worker starts, which satisfies the requirement that
        // a service started with startForegroundService enters the foreground promptly.
        startForeground(NOTIFICATION_ID, builder.build());

        // Network and file I/O run off the main thread, so onStartCommand stays free to deliver
        // pause and cancel commands.
        downloadThread = new Thread(() -> downloadInBackground(url), "apk-download-thread");
        downloadThread.start();
    }

    /**
     * Catches whatever escapes downloadFile, such as an exception from execute, a malformed URL or
     * a rethrown file-open error. These cases set FAILED and stop the service without a failure
     * broadcast or a notification update.
     */
    private void downloadInBackground(String url) {
        try {
            downloadFile(url);
        } catch (Exception e) {
            AppLog.e(TAG, "Download failed", e);
            sState = DownloadState.FAILED;
            // stopForeground(false) leaves the foreground state but keeps the last notification
            // visible.
            stopForeground(false);
            stopSelf();
        }
    }

    private void downloadFile(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        Response response = httpClient.newCall(request).execute();

        // A non-2xx status updates the notification to failed but sends no broadcast, so listeners
        // learn of it only through getState.
        if (!response.isSuccessful()) {
            sState = DownloadState.FAILED;
            updateNotification(R.string.update_download_failed, 0);
            response.close();
            stopForeground(false);
            stopSelf();
            return;
        }

        ResponseBody body = response.body();
        if (body == null) {
            sState = DownloadState.FAILED;
            updateNotification(R.string.update_download_failed, 0);
            response.close();
            stopForeground(false);
            stopSelf();
            return;
        }

        // contentLength is -1 when the server sends no length; the percentage block below is then
        // skipped and the progress stays at 0.
        long totalBytes = body.contentLength();
        InputStream inputStream = body.byteStream();
        File apkFile;
        FileOutputStream outputStream;
        try {
            // App-specific external storage, which needs no storage permission.
            File downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }
            apkFile = new File(downloadDir, APK_FILE_NAME);
            outputStream = new FileOutputStream(apkFile);
        } catch (IOException | RuntimeException e) {
            response.close();
            throw e;
        }

        byte[] buffer = new byte[8192];
        int bytesRead;
        long downloaded = 0;
        // Starting at -1 makes the first computed percentage, even 0, count as a change and get
        // reported.
        int lastProgress = -1;

        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // Cancel is only seen after a read returns, so it can wait up to one chunk or the
                // 30 s read timeout.
                if (shouldCancel) {
                    // When onTimeout caused the cancel it has already reported FAILED, so the
                    // worker returns, and the finally block still closes the streams.
                    if (timedOut) return;
                    sState = DownloadState.CANCELLED;
                    apkFile.delete();
                    updateNotification(R.string.update_download_cancelled, 0);
                    stopForeground(false);
                    stopSelf();
                    return;
                }

                // The chunk already read stays in the buffer during the pause and is written after
                // resume, so no bytes are lost. The paused notification is re-posted every 500 ms.
                while (shouldPause && !shouldCancel) {
                    sState = DownloadState.PAUSED;
                    updateNotification(R.string.update_download_paused, sProgress);
                    SystemClock.sleep(500);
                }

                if (shouldCancel) {
                    if (timedOut) return;
                    sState = DownloadState.CANCELLED;
                    apkFile.delete();
                    updateNotification(R.string.update_download_cancelled, 0);
                    stopForeground(false);
                    stopSelf();
                    return;
                }

                // Moves the state back to DOWNLOADING after a pause ends.
                if (sState != DownloadState.DOWNLOADING) {
                    sState = DownloadState.DOWNLOADING;
                }

                outputStream.write(buffer, 0, bytesRead);
                downloaded += bytesRead;

                if (totalBytes > 0) {
                    // Multiplying as a long avoids overflow. Example: 5,242,880 of 20,971,520
                    // bytes gives 524,288,000 / 20,971,520 = 25.
                    int progress = (int) ((downloaded * 100) / totalBytes);
                    // Only a changed percentage posts a notification and a broadcast, so at most
                    // 101 updates are sent however many chunks arrive.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        sProgress = progress;
                        updateProgressNotification(progress);
                        sendProgressBroadcast(progress);
                    }
                }
            }

            outputStream.flush();

            // A mismatch is thrown as an IOException so that it takes the same catch path as a
            // read error: file deleted, FAILED set, failure broadcast sent.
            if (!hasMatchingSignature(apkFile)) {
                throw new IOException("Downloaded package does not match the installed app signature");
            }

            // Checked before publishing so that a download finishing after onTimeout cannot
            // replace FAILED with COMPLETED.
            if (timedOut) return;
            // The path is assigned before the state changes, so a reader that sees COMPLETED reads
            // a path.
            sApkFilePath = apkFile.getAbsolutePath();
            sState = DownloadState.COMPLETED;
            sendCompletedBroadcast(sApkFilePath);
            updateNotification(R.string.update_download_complete, 100);
            stopForeground(false);
            stopSelf();

        } catch (IOException e) {
            if (timedOut) return;
            sState = DownloadState.FAILED;
            apkFile.delete();
            sendFailedBroadcast(e.getMessage());
            updateNotification(R.string.update_download_failed, 0);
            stopForeground(false);
            stopSelf();
        } finally {
            try {
                outputStream.close();
                inputStream.close();
                response.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Accepts the file only if it parses as a package, has this app's package name, and its signer
     * set equals the installed one. The comparison ignores order: installed {A} against archive
     * {A, B} gives false.
     */
    private boolean hasMatchingSignature(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            // getPackageArchiveInfo returns null when the file cannot be parsed as a package,
            // which is rejected below.
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Only sets the flag; the worker enters its pause loop after its current read returns.
     */
    private void pauseDownload() {
        shouldPause = true;
    }

    private void resumeDownload() {
        shouldPause = false;
    }

    /**
     * Clearing pause lets a paused worker leave its sleep loop and reach the cancel branch right
     * after it.
     */
    private void cancelDownload() {
        shouldCancel = true;
        shouldPause = false;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // The system calls this when the foreground service's allowed time runs out. The state
        // becomes FAILED, the notification is removed and the worker stops at its next check.
        timedOut = true;
        // timedOut is set before the cancel flag, so a worker that sees the cancel also sees the
        // timeout and skips its own CANCELLED report.
        cancelDownload();
        sState = DownloadState.FAILED;
        sendFailedBroadcast("Download timed out by Android OS.");
        stopForeground(true);
        stopSelf();
    }

    /**
     * Holds a value only after a verified download, and startDownload does not clear it, so it
     * keeps the last completed path.
     */
    public static String getApkFilePath() {
        return sApkFilePath;
    }

    /**
     * The statics outlive the service instance for as long as the process lives; only a new
     * startDownload resets them.
     */
    public static DownloadState getState() {
        return sState;
    }

    public static int getProgress() {
        return sProgress;
    }

    /**
     * Builds a new ongoing notification with a determinate 0–100 bar for each percentage change.
     */
    private void updateProgressNotification(int progress) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle(getString(R.string.update_downloading));
        builder.setContentText(getString(R.string.update_download_progress, progress));
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        // Progress maximum and current value
        builder.setProgress(100, progress, false);
        builder.setOngoing(true);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(NOTIFICATION_ID, builder.build());
        }
    }

    private void updateNotification(int messageRes, int progress) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle(getString(R.string.update_notification_title));
        builder.setContentText(getString(messageRes));
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        // Zero maximum and value remove the progress bar, and the notification becomes dismissible
        // for the final states.
        builder.setProgress(0, 0, false);
        builder.setOngoing(false);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * The action strings and extra keys here must match whatever receivers are registered with
     * LocalBroadcastManager; the broadcasts never leave the process.
     */
    private void sendCompletedBroadcast(String filePath) {
        Intent intent = new Intent("com.talrivex.xcodedevelopers.DOWNLOAD_COMPLETED");
        intent.putExtra("file_path", filePath);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendFailedBroadcast(String error) {
        Intent intent = new Intent("com.talrivex.xcodedevelopers.DOWNLOAD_FAILED");
        intent.putExtra("error", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendProgressBroadcast(int progress) {
        Intent intent = new Intent("com.talrivex.xcodedevelopers.DOWNLOAD_PROGRESS");
        intent.putExtra("progress", progress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Channels exist only from Android O; calling again with the same id in each onCreate does not
     * create a second channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.update_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.update_channel_desc));
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }

    /**
     * From Android O, background apps may not start plain services, so startForegroundService is
     * used and startDownload then calls startForeground.
     */
    public static void startDownload(Context context, String downloadUrl) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_DOWNLOAD_URL, downloadUrl);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Pause, resume and cancel reach the running instance through onStartCommand as plain service
     * starts.
     */
    public static void pauseDownload(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_PAUSE);
        context.startService(intent);
    }

    public static void resumeDownload(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_RESUME);
        context.startService(intent);
    }

    public static void cancelDownload(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_CANCEL);
        context.startService(intent);
    }
}
