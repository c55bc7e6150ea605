package com.talrivex.xcodedevelopers.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivex.xcodedevelopers.AppHost;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.TestBackend;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The profile tab, another user's profile, editing one's own profile. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.LocalServerApplication.class)
public class ProfileTest {

    /** This test's own province: the deck shows only the people who live there. */
    private final String province = "Province" + System.nanoTime();

    @Test
    public void profileTabShowsOwnDetailsCoinsAndNewFeedActivity() throws Exception {
        String me = TestBackend.signIn(new JSONObject().put("user_name", "Alice").put("user_gender", "MAN")
                .put("user_birthage", "30").put("user_city", "Tehran").put("user_coins", 40));
        RuntimeEnvironment.getApplication().getSharedPreferences(OwnFeedBadges.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(OwnFeedBadges.prefsKey(me), System.currentTimeMillis() - 60000).commit();
        TestBackend.call("POST", "/functions/upsertObject", new JSONObject().put("className", "feeds").put("objectId", "f-" + me)
                .put("data", new JSONObject().put("feed_user", me).put("feed_show", "yes")), true);
        TestBackend.call("POST", "/functions/upsertObject", new JSONObject().put("className", "feed_comments")
                .put("objectId", "c-" + me).put("parentClass", "feeds").put("parentId", "f-" + me)
                .put("data", new JSONObject().put("comment_text", "Nice")), true);

        Activity main = profileTab();
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(main).containsAll(List.of(
                "Alice", "Tehran", "40", "1 new likes and comments on your photos")), 15000));
        main.findViewById(R.id.textViewProfileTabUsernameText).performClick();
        Activity own = AppHost.follow(main);
        assertEquals(ProfileActivity.class, own.getClass());
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(own).contains("Alice"), 10000));
    }

    @Test
    public void profileFromTheDeckRecordsTheVisitAndStoresFavoriteAndBlock() throws Exception {
        JSONObject bobRow = new JSONObject().put("user_name", "Bob").put("user_gender", "WOMAN").put("user_birthage", "31")
                .put("user_city", "Shiraz").put("user_state", province).put("user_about", "Hi there")
                .put("user_image", "http://127.0.0.1:1/bob.png");
        TestBackend.signUp(TestBackend.newPhone(), bobRow);
        String bob = bobRow.getString("user_uid");
        String me = TestBackend.signIn(new JSONObject().put("user_name", "Alice").put("user_gender", "MAN")
                .put("user_birthage", "30").put("user_image", "http://127.0.0.1:1/alice.png").put("show_location", province));
        Activity main = AppHost.startApp();
        RecyclerView deck = main.findViewById(R.id.cardStackViewNavigationSwipe);
        assertTrue(AppHost.waitUntil(() -> deck.findViewHolderForAdapterPosition(0) != null, 20000));
        deck.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity profile = AppHost.follow(main);
        assertEquals(ProfileActivity.class, profile.getClass());
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(profile).containsAll(List.of("Bob", "31", "Shiraz, " + province, "Hi there")), 10000));
        assertTrue(AppHost.idleUntil(() -> rows("user_visits", bob, "user_visitor", me) == 1, 10000));

        shadowOf(profile).clickMenuItem(R.id.menuUserFavoriteUser);
        shadowOf(profile).clickMenuItem(R.id.menuUserBlockUser);
        assertTrue(AppHost.idleUntil(() -> rows("user_favorites", me, "user_favorite", bob) == 1
                && rows("user_blocks", me, "user_block", bob) == 1, 10000));
    }

    @Test
    public void editTwoFieldsAndThePhotoAreSavedAndShown() throws Exception {
        String me = TestBackend.signInNewUser("Alice");
        Activity edit = editScreen();

        edit.findViewById(R.id.linearLayoutProfileEditLooking).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        edit.findViewById(R.id.linearLayoutProfileEditJobtitle).performClick();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.editTextProfileEditInput)).setText("Pilot");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File photo = new File(edit.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        edit.findViewById(R.id.imageViewProfileEditMainAvatar).performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));

        assertTrue(AppHost.idleUntil(() -> users(me).optString("user_image").contains("/files/"), 15000));
        JSONObject row = users(me);
        assertEquals("dating", row.getString("user_looking"));
        assertEquals("Pilot", row.getString("user_jobtitle"));
        // The server may hold a field before its save callback has reached the screen.
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(edit).containsAll(List.of("Dating", "Pilot")), 10000));
    }

    // Two fields hidden one after the other, the second before the first save's answer reached the screen.
    @Test
    public void twoFieldsHiddenQuicklyAreBothStored() throws Exception {
        String me = TestBackend.signInNewUser("Alice");
        Activity edit = editScreen();

        edit.findViewById(R.id.linearLayoutProfileEditLooking).performLongClick();
        // The server is waited on without running the looper, so the save's answer stays queued.
        long end = System.currentTimeMillis() + 15000;
        while (!"user_looking".equals(users(me).optString("hidden_fields")) && System.currentTimeMillis() < end) Thread.sleep(50);
        edit.findViewById(R.id.linearLayoutProfileEditMarital).performLongClick();
        assertTrue(AppHost.idleUntil(() -> "user_looking,user_marital".equals(users(me).optString("hidden_fields")), 15000));
    }

    /** The own profile's edit screen, opened from the Profile tab's name and loaded. */
    private static Activity editScreen() {
        Activity main = profileTab();
        main.findViewById(R.id.imageViewProfileTabUsernameImage).performClick();
        Activity edit = AppHost.follow(main);
        assertEquals(ProfileEditActivity.class, edit.getClass());
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(edit).contains("Not set"), 10000));
        return edit;
    }

    /** The app from its start, on the Profile tab. */
    private static Activity profileTab() {
        Activity main = AppHost.startApp();
        ((BottomNavigationView) main.findViewById(R.id.botm)).setSelectedItemId(R.id.profile);
        AppHost.idle();
        return main;
    }

    private static JSONObject users(String uid) {
        try {
            return TestBackend.call("GET", "/classes/users/" + uid, null, true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** How many rows of a user's nested collection have {@code key} = {@code value}. */
    private static int rows(String collection, String owner, String key, String value) {
        try {
            return TestBackend.find(collection, new JSONObject().put(key, value).put("parentObject", TestBackend.owner(owner))).length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
