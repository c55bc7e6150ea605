package com.talrivex.xcodedevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talrivex.xcodedevelopers.Main.MainActivity;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/** The main shell and its guided tours, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.LocalServerApplication.class)
public class MainShellTest {

    /** This test's own province: the deck shows only the people who live there. */
    private final String province = "Province" + System.nanoTime();

    private JSONObject profile(String name) throws Exception {
        return new JSONObject().put("user_name", name).put("user_gender", "MAN").put("user_birthage", "30")
                .put("user_image", "http://127.0.0.1:1/" + name + ".png").put("user_state", province).put("show_location", province);
    }

    @Test
    public void tabsBadgeDefaultsPermissionPromptAndDeepLink() throws Exception {
        TestBackend.setConfig(new JSONObject().put("vip_system_enabled", false));
        String me = TestBackend.signIn(profile("Alice"));
        TestBackend.call("POST", "/functions/upsertObject", new JSONObject().put("className", "user_chats")
                .put("objectId", ParseUtilities.buildNestedObjectId("users", me, "user_chats", "someone").toString())
                .put("parentClass", "users").put("parentId", me)
                .put("data", new JSONObject().put("user_sender", "someone").put("user_receiver", me)
                        .put("user_message", "hi").put("user_unread", "3")), true);

        Activity main = AppHost.startApp();
        assertEquals(MainActivity.class, main.getClass());
        BottomNavigationView tabs = main.findViewById(R.id.botm);
        assertTrue(AppHost.screen(main).containsAll(List.of("Profile", "Discover", "Search", "Chats")));
        assertEquals(R.id.talrivex, tabs.getSelectedItemId());

        // The unread chats badge, and the settings defaults written back to the profile.
        assertTrue(AppHost.waitUntil(() -> tabs.getBadge(R.id.chat) != null && tabs.getBadge(R.id.chat).getNumber() == 3, 20000));
        assertTrue(AppHost.waitUntil(() -> "yes".equals(profileField(me, "alert_match")), 15000));

        // The notification prompt (API 33+) asks for the permission.
        assertTrue(AppHost.screen(main).contains(main.getString(R.string.pre_permission_notification_title)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Activity ask = AppHost.follow(main);
        assertTrue(List.of(shadowOf(ask).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));

        // cando://discover brings Discover back from another tab (whose own tours were seen before).
        main.getSharedPreferences("cando_showcase_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("shown_search_filter_sequence_v1", true).commit();
        main.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("search_boost_coach_shown", true).commit();
        tabs.setSelectedItemId(R.id.search);
        AppHost.idle();
        assertEquals(R.id.search, tabs.getSelectedItemId());
        ((MainActivity) main).onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cando://discover")));
        AppHost.idle();
        assertEquals(R.id.talrivex, tabs.getSelectedItemId());
    }

    private static String profileField(String uid, String field) {
        try {
            return TestBackend.find("users", new JSONObject().put("objectId", uid)).getJSONObject(0).optString(field);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The tour prompt showing on {@code activity}, or null. */
    private static MaterialTapTargetPrompt.PromptView prompt(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (decor.getChildAt(i) instanceof MaterialTapTargetPrompt.PromptView) return (MaterialTapTargetPrompt.PromptView) decor.getChildAt(i);
        }
        return null;
    }

    /** Taps the view the prompt highlights, as a person following the tour does. */
    private static void tapTarget(MaterialTapTargetPrompt.PromptView prompt) {
        View target = prompt.getPromptOptions().getTargetView();
        int[] at = new int[2], origin = new int[2];
        target.getLocationInWindow(at);
        prompt.getLocationInWindow(origin);
        float x = at[0] - origin[0] + target.getWidth() / 2f, y = at[1] - origin[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        prompt.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        prompt.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void mainTourRunsOnceThenTheSwipeTourFollows() throws Exception {
        TestBackend.signIn(profile("Alice"));
        TestBackend.signUp(TestBackend.newPhone(), profile("Bob"));
        Activity main = AppHost.startApp();
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(AppHost.screen(main).toString(), AppHost.waitUntil(() -> AppHost.screen(main).contains("Bob"), 20000));

        main.onWindowFocusChanged(true);
        List<String> titles = new ArrayList<>();
        for (int step = 0; step < 6 && AppHost.waitUntil(() -> prompt(main) != null, 3000); step++) {
            titles.add(String.valueOf(prompt(main).getPromptOptions().getPrimaryText()));
            tapTarget(prompt(main));
            AppHost.idle(1000);
        }
        assertEquals(List.of("Your profile", "Discover", "Search", "Chats", "Feeds", "Undo"), titles);
        assertTrue(main.getSharedPreferences("cando_showcase_prefs", Context.MODE_PRIVATE).getBoolean("shown_main_sequence_v2", false));
    }
}
