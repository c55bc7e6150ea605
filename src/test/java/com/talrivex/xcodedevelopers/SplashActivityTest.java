package com.talrivex.xcodedevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.talrivex.xcodedevelopers.Start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.LocalServerApplication.class)
public class SplashActivityTest {

    @Test
    public void firstRunAsksForLanguageThenOpensSignIn() {
        Activity splash = AppHost.launch(SplashActivity.class);
        assertTrue(AppHost.screen(splash).containsAll(java.util.List.of("Choose your language", "English")));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppHost.idle();

        Activity next = AppHost.follow(splash);
        assertEquals(StartActivity.class, next.getClass());
        assertTrue(splash.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean("isLanguageSet", false));
    }
}
