/*
 * Runs the app update screen: on creation it asks the view model for the update config, shows
 * title, version and markdown release notes, and sets what the main button does. That button
 * installs a finished APK, opens the APK URL in a browser, opens the store, or starts a
 * DownloadService download, whose progress, completion and failure come back as local broadcasts
 * that drive the UI handlers. The shared state is currentConfig, which is set when the config
 * loads, plus DownloadService's static state, which updateUiForDownloadState reads so a download
 * already in progress is shown when the screen opens. Forced updates hide the close button, block
 * back and offer "check again". Notification and unknown-source permission prompts come before
 * downloading or installing, and their results resume that step.
 */
package com.talrivex.xcodedevelopers.Update;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talrivex.xcodedevelopers.BaseActivity;
import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.Main.MainActivity;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.SplashActivity;
import com.talrivex.xcodedevelopers.StoreConfig;
import com.parse.ParseException;

import java.io.File;
import java.util.List;

import io.noties.markwon.Markwon;

public class UpdateActivity extends BaseActivity {

    /**
     * Request codes that route results back to onActivityResult (install-sources settings) and
     * onRequestPermissionsResult (notification permission).
     */
    private static final int REQUEST_CODE_INSTALL = 1001;
    private static final int REQUEST_CODE_POST_NOTIFICATIONS = 1002;

    private UpdateViewModel updateViewModel;
    /**
     * Null until onUpdateConfigLoaded runs, so every handler that reads it checks for null first;
     * the check-again button also uses null to choose between re-running the check and restarting
     * the app.
     */
    private UpdateRepository.UpdateConfig currentConfig;

    private TextView textViewTitle;
    private TextView textViewVersion;
    private TextView textViewReleaseNotes;
    private ProgressBar progressBar;
    private TextView textViewProgress;
    private Button buttonInstall;
    private Button buttonPauseResume;
    private Button buttonRestart;
    private Button buttonCheckAgain;
    private TextView textViewUpdateError;
    private ImageButton buttonClose;
    private LinearLayout layoutDownloadProgress;

    /**
     * Set true when a download starts or is found running, and false in every other download
     * state.
     */
    private boolean isDownloading = false;

    /**
     * Resets the error and check-again views, then fills the screen from the config. The title
     * prefers the forced-update text, then the config's own title, then the generic "available"
     * text.
     */
    private void displayUpdateInfo(UpdateRepository.UpdateConfig config) {
        textViewUpdateError.setVisibility(View.GONE);
        buttonCheckAgain.setVisibility(View.GONE);
        buttonCheckAgain.setEnabled(true);

        if (config.isForceUpdate()) {
            textViewTitle.setText(R.string.update_required_title);
        } else if (config.getTitle() != null) {
            textViewTitle.setText(config.getTitle());
        } else {
            textViewTitle.setText(R.string.update_available);
        }

        String versionText = getString(R.string.update_version, config.getVersionName());
        textViewVersion.setText(versionText);

        // Each non-blank note is trimmed and put on its own line. Lines that already start with
        // "-", "*" or "#" keep their markdown, and the rest get a "- " bullet. For example, ["Fix
        // crash", "  ## New", ""] becomes "- Fix crash\n## New".
        List<String> notes = config.getReleaseNotes();
        if (notes != null && !notes.isEmpty()) {
            StringBuilder notesBuilder = new StringBuilder();
            for (String note : notes) {
                if (note != null && !note.trim().isEmpty()) {
                    if (notesBuilder.length() > 0) {
                        notesBuilder.append("\n");
                    }
                    String trimmedNote = note.trim();
                    if (trimmedNote.startsWith("-") || trimmedNote.startsWith("*") || trimmedNote.startsWith("#")) {
                        notesBuilder.append(trimmedNote);
                    } else {
                        notesBuilder.append("- ").append(trimmedNote);
                    }
                }
            }
            String notesText = notesBuilder.toString().trim();
            // For forced updates the required-update message goes first, separated by a blank
            // line, or stands alone when no note had text.
            if (config.isForceUpdate()) {
                String requiredMessage = getString(R.string.update_required_message);
                notesText = notesText.isEmpty()
                        ? requiredMessage
                        : requiredMessage + "\n\n" + notesText;
            }
            // The text is empty only when every note was blank and the update is not forced.
            if (!notesText.isEmpty()) {
                Markwon.create(this).setMarkdown(textViewReleaseNotes, notesText);
            } else {
                textViewReleaseNotes.setText(R.string.update_no_release_notes);
            }
        } else {
            // A null or empty list skips the block above, so the forced-update message is shown
            // only when the list has at least one entry.
            textViewReleaseNotes.setText(R.string.update_no_release_notes);
        }

        // An APK URL takes priority over a store URL for the label. With an APK URL the label
        // reads download either way, and handleInstallClick decides between the browser and the
        // download service.
        if (config.hasApkUrl()) {
            if (config.isForceDirect()) {
                buttonInstall.setText(R.string.update_download);
            } else {
                buttonInstall.setText(R.string.update_download);
            }
            buttonInstall.setVisibility(View.VISIBLE);
        } else if (config.hasStoreUrl()) {
            buttonInstall.setText(R.string.update_open_store);
            buttonInstall.setVisibility(View.VISIBLE);
        } else {
            buttonInstall.setVisibility(View.GONE);
        }

        // A forced update cannot be dismissed by the close button or by touching outside the
        // dialog-style window.
        if (config.isForceUpdate()) {
            buttonClose.setVisibility(View.GONE);
            setFinishOnTouchOutside(false);
        }
    }

    private void initViewModel() {
        updateViewModel = new UpdateViewModel();
    }

    private void initViews() {
        textViewTitle = findViewById(R.id.textViewUpdateTitle);
        textViewVersion = findViewById(R.id.textViewUpdateVersion);
        textViewReleaseNotes = findViewById(R.id.textViewUpdateReleaseNotes);
        progressBar = findViewById(R.id.progressBarUpdate);
        textViewProgress = findViewById(R.id.textViewUpdateProgress);
        buttonInstall = findViewById(R.id.buttonUpdateInstall);
        buttonPauseResume = findViewById(R.id.buttonUpdatePauseResume);
        buttonRestart = findViewById(R.id.buttonUpdateRestart);
        buttonCheckAgain = findViewById(R.id.buttonCheckAgain);
        textViewUpdateError = findViewById(R.id.textViewUpdateError);
        buttonClose = findViewById(R.id.buttonUpdateClose);
        layoutDownloadProgress = findViewById(R.id.layoutUpdateProgress);

        // The progress area and pause/resume button stay hidden until a download starts or the
        // service reports one in progress.
        layoutDownloadProgress.setVisibility(View.GONE);
        buttonRestart.setVisibility(View.GONE);
        buttonPauseResume.setVisibility(View.GONE);
    }

    /**
     * Installs the APK at the path DownloadService reports. It returns silently when no path is
     * known and shows a toast when the file no longer exists.
     */
    private void installApk() {
        String apkFilePath = DownloadService.getApkFilePath();
        if (apkFilePath == null) return;

        File apkFile = new File(apkFilePath);
        if (!apkFile.exists()) {
            Toast.makeText(this, R.string.update_file_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
        } else {
            apkUri = Uri.fromFile(apkFile);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // setFlags replaces all flags, so the read grant must be added after it; that grant lets
        // the package installer open the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Checks are made in a fixed order: a completed download installs, force-direct opens the APK
     * URL in a browser, a store-only config opens the store, and anything else starts a download.
     * For example, a config with both an APK and a store URL and no force-direct reaches the
     * download branch.
     */
    private void handleInstallClick(View v) {
        if (DownloadService.getState() == DownloadService.DownloadState.COMPLETED) {
            requestInstallPermissionAndInstall();
        } else if (currentConfig != null && currentConfig.isForceDirect()) {
            openUrlInBrowser(currentConfig.getApkUrl());
            showCheckAgainIfForced();
        } else if (currentConfig != null && currentConfig.hasStoreUrl() && !currentConfig.hasApkUrl()) {
            StoreConfig.openStoreForUpdate(this);
            showCheckAgainIfForced();
        } else {
            startDownload();
        }
    }

    /**
     * Acts only while the service is downloading or paused, and updates the labels right away
     * instead of waiting for a broadcast.
     */
    private void handlePauseResumeClick(View v) {
        if (DownloadService.getState() == DownloadService.DownloadState.DOWNLOADING) {
            DownloadService.pauseDownload(this);
            onDownloadPaused();
        } else if (DownloadService.getState() == DownloadService.DownloadState.PAUSED) {
            DownloadService.resumeDownload(this);
            onDownloadResumed();
        }
    }

    private void handleDownloadClick(View v) {
        startDownload();
    }

    /**
     * Goes through the back dispatcher so the close button follows the same UpdateBackPolicy rules
     * as the system back gesture.
     */
    private void handleBackClick(View v) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Sets the bar to full and turns the main button into an enabled install action, which
     * handleInstallClick runs once the service state is COMPLETED.
     */
    private void onDownloadCompleted(String filePath) {
        isDownloading = false;
        progressBar.setProgress(100);
        textViewProgress.setText(R.string.update_download_complete);
        buttonPauseResume.setVisibility(View.GONE);
        buttonRestart.setVisibility(View.GONE);
        buttonInstall.setVisibility(View.VISIBLE);
        buttonInstall.setText(R.string.update_install);
        buttonInstall.setEnabled(true);
    }

    /**
     * The error text, which may be null, is wrapped in a CONNECTION_FAILED ParseException so
     * ErrorHelper can build the user-facing message. The main button then becomes an enabled
     * retry, which starts a new download.
     */
    private void onDownloadFailed(@Nullable String error) {
        isDownloading = false;
        Toast.makeText(this, ErrorHelper.getErrorMessage(this, new ParseException(ParseException.CONNECTION_FAILED, error)), Toast.LENGTH_SHORT).show();
        buttonPauseResume.setVisibility(View.GONE);
        buttonRestart.setVisibility(View.GONE);
        buttonInstall.setVisibility(View.VISIBLE);
        buttonInstall.setText(R.string.update_retry);
        buttonInstall.setEnabled(true);
        showCheckAgainIfForced();
    }

    /**
     * Forced updates get check-again here so the user has a way forward while the download is
     * stalled.
     */
    private void onDownloadPaused() {
        buttonPauseResume.setText(R.string.update_resume);
        buttonInstall.setText(R.string.update_download_paused);
        showCheckAgainIfForced();
    }

    /**
     * The same formatted progress text goes to both the progress label and the disabled main
     * button.
     */
    private void onDownloadProgress(int progress) {
        progressBar.setProgress(progress);
        textViewProgress.setText(getString(R.string.update_download_progress, progress));
        buttonInstall.setText(getString(R.string.update_download_progress, progress));
    }

    private void onDownloadResumed() {
        buttonPauseResume.setText(R.string.update_pause);
        buttonInstall.setText(R.string.update_downloading);
        buttonCheckAgain.setVisibility(View.GONE);
    }

    /**
     * The main button is disabled for the whole download so repeated taps cannot start a second
     * one; pause/resume becomes the only control.
     */
    private void onDownloadStarted() {
        isDownloading = true;
        layoutDownloadProgress.setVisibility(View.VISIBLE);
        buttonInstall.setEnabled(false);
        buttonInstall.setText(R.string.update_downloading);
        buttonPauseResume.setText(R.string.update_pause);
        buttonPauseResume.setVisibility(View.VISIBLE);
        buttonRestart.setVisibility(View.GONE);
        buttonCheckAgain.setVisibility(View.GONE);
    }

    private void openStoreUrl(String storeUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void openUrlInBrowser(@Nullable String url) {
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * These action strings must match the ones the receiver compares and the ones DownloadService
     * sends. The receiver is registered in onCreate and removed in onDestroy.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talrivex.xcodedevelopers.DOWNLOAD_PROGRESS");
        filter.addAction("com.talrivex.xcodedevelopers.DOWNLOAD_COMPLETED");
        filter.addAction("com.talrivex.xcodedevelopers.DOWNLOAD_FAILED");

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(downloadReceiver, filter);
    }

    /**
     * From Android O the user must allow this app to install packages. When that is not yet
     * allowed, a rationale dialog leads to the per-app settings screen, and onActivityResult
     * installs on return. Cancel leaves the finished download waiting. Older versions install
     * straight away.
     */
    private void requestInstallPermissionAndInstall() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                new AlertDialog.Builder(this, R.style.DialogTheme)
                        .setTitle(getString(R.string.pre_permission_install_title))
                        .setMessage(getString(R.string.pre_permission_install_message))
                        .setPositiveButton(getString(R.string.continue_btn), (dialog, which) -> {
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(settingsIntent, REQUEST_CODE_INSTALL);
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setCancelable(false)
                        .show();
                return;
            }
        }
        installApk();
    }

    /**
     * Dispatches local broadcasts by action. A missing progress extra reads as 0, and a missing
     * file path or error arrives as null.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talrivex.xcodedevelopers.DOWNLOAD_PROGRESS".equals(action)) {
                int progress = intent.getIntExtra("progress", 0);
                onDownloadProgress(progress);
            } else if ("com.talrivex.xcodedevelopers.DOWNLOAD_COMPLETED".equals(action)) {
                String filePath = intent.getStringExtra("file_path");
                onDownloadCompleted(filePath);
            } else if ("com.talrivex.xcodedevelopers.DOWNLOAD_FAILED".equals(action)) {
                String error = intent.getStringExtra("error");
                onDownloadFailed(error);
            }
        }
    };

    /**
     * Check-again appears only for forced updates, where close and back are blocked and it is the
     * only way off this screen.
     */
    private void showCheckAgainIfForced() {
        if (currentConfig != null && currentConfig.isForceUpdate()) {
            buttonCheckAgain.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing without a config that has an APK URL. On Android 13 and later, a missing
     * notification permission first shows a rationale dialog and returns. A grant in
     * onRequestPermissionsResult calls this method again, and a cancel or denial leaves the
     * download unstarted.
     */
    private void startDownload() {
        if (currentConfig != null && currentConfig.hasApkUrl()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(this, R.style.DialogTheme)
                            .setTitle(getString(R.string.pre_permission_notification_title))
                            .setMessage(getString(R.string.pre_permission_notification_message))
                            .setPositiveButton(getString(R.string.continue_btn), (dialog, which) -> {
                                requestPermissions(
                                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                        REQUEST_CODE_POST_NOTIFICATIONS);
                            })
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setCancelable(false)
                            .show();
                    return;
                }
            }
            DownloadService.startDownload(this, currentConfig.getApkUrl());
            onDownloadStarted();
        }
    }

    /**
     * Rebuilds the controls from the service's current state, so a screen opened mid-download,
     * while paused or after completion shows the right buttons. Null leaves the UI unchanged.
     */
    private void updateUiForDownloadState(DownloadService.DownloadState state) {
        if (state == null) {
            return;
        }

        switch (state) {
            case DOWNLOADING:
                isDownloading = true;
                layoutDownloadProgress.setVisibility(View.VISIBLE);
                // Progress is read from the service rather than waiting for the next broadcast, so
                // the bar is correct at once.
                progressBar.setProgress(DownloadService.getProgress());
                textViewProgress.setText(getString(R.string.update_download_progress, DownloadService.getProgress()));
                buttonInstall.setEnabled(false);
                buttonInstall.setText(getString(R.string.update_download_progress, DownloadService.getProgress()));
                buttonPauseResume.setText(R.string.update_pause);
                buttonPauseResume.setVisibility(View.VISIBLE);
                buttonRestart.setVisibility(View.GONE);
                buttonCheckAgain.setVisibility(View.GONE);
                break;
            case PAUSED:
                isDownloading = false;
                layoutDownloadProgress.setVisibility(View.VISIBLE);
                progressBar.setProgress(DownloadService.getProgress());
                textViewProgress.setText(R.string.update_download_paused);
                buttonInstall.setEnabled(false);
                buttonInstall.setText(R.string.update_download_paused);
                buttonPauseResume.setText(R.string.update_resume);
                buttonPauseResume.setVisibility(View.VISIBLE);
                buttonRestart.setVisibility(View.GONE);
                showCheckAgainIfForced();
                break;
            case COMPLETED:
                isDownloading = false;
                layoutDownloadProgress.setVisibility(View.GONE);
                buttonPauseResume.setVisibility(View.GONE);
                buttonRestart.setVisibility(View.GONE);
                buttonInstall.setVisibility(View.VISIBLE);
                buttonInstall.setText(R.string.update_install);
                buttonInstall.setEnabled(true);
                break;
            case FAILED:
                isDownloading = false;
                layoutDownloadProgress.setVisibility(View.GONE);
                buttonPauseResume.setVisibility(View.GONE);
                buttonRestart.setVisibility(View.GONE);
                buttonInstall.setVisibility(View.VISIBLE);
                buttonInstall.setText(R.string.update_retry);
                buttonInstall.setEnabled(true);
                showCheckAgainIfForced();
                break;
            // Any other state resets to the pre-download layout and re-labels the main button from
            // the config. Without a config the button keeps its "checking" text and disabled
            // state.
            default:
                isDownloading = false;
                layoutDownloadProgress.setVisibility(View.GONE);
                buttonPauseResume.setVisibility(View.GONE);
                buttonRestart.setVisibility(View.GONE);
                if (currentConfig != null) {
                    buttonInstall.setEnabled(true);
                    if (currentConfig.hasApkUrl()) {
                        buttonInstall.setText(R.string.update_download);
                    } else if (currentConfig.hasStoreUrl()) {
                        buttonInstall.setText(R.string.update_open_store);
                    }
                }
                showCheckAgainIfForced();
                break;
        }
    }

    /**
     * The settings screen is opened only for the install permission, so the grant is re-read from
     * PackageManager and resultCode is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_INSTALL) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (getPackageManager().canRequestPackageInstalls()) {
                    installApk();
                } else {
                    Toast.makeText(this, R.string.update_install_permission_required, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Views are bound before the receiver and view-model callbacks that touch them. The main
     * button reads "checking" and stays disabled until the config loads and
     * updateUiForDownloadState sets its enabled state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_activity);

        initViews();
        initViewModel();
        registerReceiver();

        buttonInstall.setText(R.string.update_checking);
        buttonInstall.setEnabled(false);
        // The view is attached before checkForUpdate so the callbacks are in place when the check
        // reports back.
        updateViewModel.setView(new UpdateViewModel.UpdateView() {
            @Override
            public void onUpdateConfigLoaded(UpdateRepository.UpdateConfig config) {
                currentConfig = config;
                displayUpdateInfo(config);
                // This runs after displayUpdateInfo so an in-progress, paused, completed or failed
                // download overrides the default button label.
                updateUiForDownloadState(DownloadService.getState());
            }

            @Override
            public void onUpdateNotAvailable() {
                textViewTitle.setText(R.string.update_not_available);
                buttonInstall.setVisibility(View.GONE);
                buttonRestart.setVisibility(View.GONE);
                layoutDownloadProgress.setVisibility(View.GONE);
            }

            @Override
            public void onError(Throwable t) {
                textViewUpdateError.setText(R.string.update_check_failed);
                textViewUpdateError.setVisibility(View.VISIBLE);
                buttonCheckAgain.setVisibility(View.VISIBLE);
                buttonCheckAgain.setEnabled(true);
            }
        });
        updateViewModel.checkForUpdate();

        buttonInstall.setOnClickListener(this::handleInstallClick);
        buttonPauseResume.setOnClickListener(this::handlePauseResumeClick);
        buttonRestart.setOnClickListener(this::handleDownloadClick);
        buttonClose.setOnClickListener(this::handleBackClick);
        buttonCheckAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a config, the check runs again in place and its button is hidden and
                // disabled to prevent repeat taps. With a config, the task is cleared and the app
                // starts over from SplashActivity.
                if (currentConfig == null) {
                    textViewUpdateError.setVisibility(View.GONE);
                    buttonCheckAgain.setVisibility(View.GONE);
                    buttonCheckAgain.setEnabled(false);
                    updateViewModel.checkForUpdate();
                    return;
                }
                Intent intent = new Intent(UpdateActivity.this, SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });

        // Back is decided by UpdateBackPolicy. For POP the callback disables itself before
        // dispatching again, so the default back behaviour runs instead of this callback calling
        // itself.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                UpdateBackPolicy.BackAction backAction = UpdateBackPolicy.resolve(
                        currentConfig != null && currentConfig.isForceUpdate(),
                        isTaskRoot()
                );
                if (backAction == UpdateBackPolicy.BackAction.IGNORE) {
                    return;
                }
                // When this screen is the task root, going back would leave nothing beneath it, so
                // MainActivity is opened first.
                if (backAction == UpdateBackPolicy.BackAction.GO_MAIN) {
                    startActivity(new Intent(UpdateActivity.this, MainActivity.class));
                    finish();
                    return;
                }
                setEnabled(false);
                UpdateActivity.this.getOnBackPressedDispatcher().onBackPressed();
            }
        });
    }

    /**
     * Detaches the view so later view-model results do not reach a destroyed activity, then
     * unregisters the receiver; any exception from unregistering is ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (updateViewModel != null) {
            updateViewModel.setView(null);
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * An empty grantResults array, as happens when the request is cancelled, counts as a denial. A
     * grant calls startDownload again, which re-checks the permission before downloading.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_POST_NOTIFICATIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload();
            } else {
                Toast.makeText(this, R.string.update_notification_permission_required, Toast.LENGTH_LONG).show();
            }
        }
    }
}
