package com.talrivex.xcodedevelopers.Profile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import com.talrivex.xcodedevelopers.AppHost;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.TestBackend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules another user's profile rests on: privacy against strangers, hidden fields, a stored block. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.LocalServerApplication.class)
public class ProfileRulesTest {

    @Test
    public void strangersOnlyProfileIsPrivateUntilMatched() throws Exception {
        String bob = user(new JSONObject().put("user_name", "Bob").put("block_stranger", "yes"));
        String me = TestBackend.signInNewUser("Alice");
        Activity before = open(bob);
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(before).contains("This profile is private"), 10000));
        assertFalse(AppHost.screen(before).contains("Bob"));

        nested(me, "user_matches", bob, new JSONObject().put("user_matches", bob));
        Activity after = open(bob);
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(after).contains("Bob"), 10000));
    }

    @Test
    public void hiddenFieldStaysHiddenAndStoredBlockShowsUnblock() throws Exception {
        String bob = user(new JSONObject().put("user_name", "Bob").put("user_jobtitle", "Pilot")
                .put("user_marital", "single").put("hidden_fields", "user_marital"));
        String me = TestBackend.signInNewUser("Alice");
        nested(me, "user_blocks", bob, new JSONObject().put("user_block", bob));
        Activity profile = open(bob);
        Toolbar toolbar = profile.findViewById(R.id.toolbarProfile);
        assertTrue(AppHost.idleUntil(() -> "Unblock user".contentEquals(
                toolbar.getMenu().findItem(R.id.menuUserBlockUser).getTitle()), 10000));
        assertTrue(AppHost.screen(profile).contains("Pilot"));
        assertFalse(AppHost.screen(profile).contains("Single"));
    }

    private static String user(JSONObject profile) throws Exception {
        TestBackend.signUp(TestBackend.newPhone(), profile);
        return profile.getString("user_uid");
    }

    private static void nested(String owner, String collection, String target, JSONObject data) throws Exception {
        String id = ParseUtilities.buildNestedObjectId("users", owner, collection, target).toString();
        TestBackend.call("POST", "/functions/upsertObject", new JSONObject().put("className", collection).put("objectId", id)
                .put("parentClass", "users").put("parentId", owner).put("data", data), true);
    }

    private static Activity open(String uid) {
        return AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("user_uid", uid), ProfileActivity.class);
    }
}
