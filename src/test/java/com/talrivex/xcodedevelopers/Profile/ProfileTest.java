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
import androidx.appcompat.app.AppCompatActivity;

import com.talrivex.xcodedevelopers.AppHost;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.TestBackend;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs 12, 25, 26: the profile tab, another user's profile, editing one's own profile. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.LocalServerApplication.class)
public class ProfileTest {

    @Test
    public void profileTabShowsOwnDetailsCoinsAndNewFeedActivity() throws Exception {
        String me = TestBackend.signInNewUser("Alice");
        TestBackend.call("POST", "/functions/upsertObject", new JSONObject().put("className", "users").put("objectId", me)
                .put("data", new JSONObject().put("user_coins", 40)), true);
        RuntimeEnvironment.getApplication().getSharedPreferences(OwnFeedBadges.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(OwnFeedBadges.prefsKey(me), System.currentTimeMillis() - 60000).commit();
        TestBackend.call("POST", "/functions/upsertObject", new JSONObject().put("className", "feeds").put("objectId", "f-" + me)
                .put("data", new JSONObject().put("feed_user", me).put("feed_show", "yes")), true);
        TestBackend.call("POST", "/functions/upsertObject", new JSONObject().put("className", "feed_comments")
                .put("objectId", "c-" + me).put("parentClass", "feeds").put("parentId", "f-" + me)
                .put("data", new JSONObject().put("comment_text", "Nice")), true);

        Activity main = profileTab();
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(main).containsAll(java.util.List.of(
                "Alice", "Tehran", "40", "1 new likes and comments on your photos")), 15000));
        main.findViewById(R.id.textViewProfileTabUsernameText).performClick();
        Activity own = AppHost.follow(main);
        assertEquals(ProfileActivity.class, own.getClass());
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(own).contains("Alice"), 10000));
    }

    @Test
    public void anotherUsersProfileRecordsTheVisitAndStoresFavoriteAndBlock() throws Exception {
        String bob = ParseUser.become(TestBackend.signUp(TestBackend.newPhone(), new JSONObject().put("user_name", "Bob")
                .put("user_gender", "MAN").put("user_birthage", "31").put("user_city", "Shiraz").put("user_about", "Hi there")))
                .getObjectId();
        String me = TestBackend.signInNewUser("Alice");
        Activity profile = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("user_uid", bob), ProfileActivity.class);
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(profile).containsAll(java.util.List.of("Bob", "31", "Shiraz", "Hi there")), 10000));
        assertTrue(AppHost.idleUntil(() -> rows("user_visits", bob).contains(me), 10000));

        shadowOf(profile).clickMenuItem(R.id.menuUserFavoriteUser);
        shadowOf(profile).clickMenuItem(R.id.menuUserBlockUser);
        assertTrue(AppHost.idleUntil(() -> rows("user_favorites", me).contains(bob) && rows("user_blocks", me).contains(bob), 10000));
    }

    @Test
    public void editTwoFieldsAndThePhotoAreSavedAndShown() throws Exception {
        String me = TestBackend.signInNewUser("Alice");
        Activity main = profileTab();
        main.findViewById(R.id.imageViewProfileTabUsernameImage).performClick();
        Activity edit = AppHost.follow(main);
        assertEquals(ProfileEditActivity.class, edit.getClass());
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(edit).contains("Not set"), 10000));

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
        assertTrue(AppHost.screen(edit).containsAll(java.util.List.of("Dating", "Pilot")));
    }

    /** The profile tab, attached as MainActivity's loadFragment does. */
    private static Activity profileTab() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ProfileFragment(), "TAG_PROFILE").commitNow();
        AppHost.idle();
        return host;
    }

    private static JSONObject users(String uid) {
        try {
            return TestBackend.call("GET", "/classes/users/" + uid, null, true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The rows of a user's nested collection, as text. */
    private static String rows(String collection, String owner) {
        try {
            String where = new JSONObject().put("parentObject", new JSONObject().put("__type", "Pointer")
                    .put("className", "users").put("objectId", owner)).toString();
            return TestBackend.call("GET", "/classes/" + collection + "?where=" + java.net.URLEncoder.encode(where, "UTF-8"), null, true).toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
