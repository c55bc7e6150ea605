package com.talrivex.xcodedevelopers.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.talrivex.xcodedevelopers.AppHost;
import com.talrivex.xcodedevelopers.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** With the app in Persian (fa qualifiers: Robolectric applies no per-app locale) the start screen reads right to left. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.LocalServerApplication.class, qualifiers = "fa")
public class PersianStartTest {

    @Test
    public void startScreenIsPersianAndRightToLeft() {
        Activity start = AppHost.startApp();
        assertEquals(StartActivity.class, start.getClass());
        assertTrue(AppHost.screen(start).contains("ورود"));
        assertEquals("شمارهٔ موبایل", ((TextView) start.findViewById(R.id.loginUsernameText)).getHint().toString());
        assertEquals(View.LAYOUT_DIRECTION_RTL, start.getWindow().getDecorView().getLayoutDirection());
    }
}
