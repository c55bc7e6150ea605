package com.talrivex.xcodedevelopers;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;

/**
 * Starts the app as a phone would, with Robolectric as the host: the Application, then
 * SplashActivity, then each activity it starts, printing what every screen shows.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false (the local server up).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.LocalServerApplication.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {
    @Test
    public void run() {
        Activity screen = AppHost.launch(SplashActivity.class);
        for (int step = 0; screen != null && step < 5; step++) {
            System.out.println("== " + screen.getClass().getSimpleName() + ": " + AppHost.screen(screen));
            // The first run asks for a language: English.
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                dialog.getListView().performItemClick(null, 0, 0);
                AppHost.idle();
            }
            AppHost.idle(4000);
            screen = AppHost.follow(screen);
        }
    }
}
