package com.talrivex.xcodedevelopers.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.talrivex.xcodedevelopers.AppHost;
import com.talrivex.xcodedevelopers.Main.MainActivity;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.TestBackend;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Instant;
import java.util.List;

/** The online users list (the chats tab's button), on the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.LocalServerApplication.class)
public class OnlineUsersTest {

    @Test
    public void listsOtherUsersWhoAreOnlineAndTheSearchNarrowsThem() throws Exception {
        String tag = "Q" + System.nanoTime() % 100000;
        user("Bahar", tag, "online");
        user("Cyrus", tag, "online");
        user("Dina", tag, "offline");
        TestBackend.signInNewUser("Arash");
        Activity main = AppHost.startApp();
        assertEquals(MainActivity.class, main.getClass());
        ((BottomNavigationView) main.findViewById(R.id.botm)).setSelectedItemId(R.id.chat);
        AppHost.idle();
        while (shadowOf(main).getNextStartedActivity() != null) { }
        main.findViewById(R.id.fabOnlineUsers).performClick();
        Activity online = AppHost.follow(main);
        assertEquals(OnlineUsersActivity.class, online.getClass());
        assertTrue(AppHost.screen(online).toString(), AppHost.idleUntil(() -> AppHost.screen(online).containsAll(List.of("Bahar", "Cyrus")), 10000));
        ((EditText) online.findViewById(R.id.editTextSearch)).setText(tag.toLowerCase());
        AppHost.idle(400);
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(online).contains(online.getString(R.string.online_users_count, "2")), 10000));
        List<String> shown = AppHost.screen(online);
        assertTrue(shown.toString(), shown.containsAll(List.of("Bahar", "Cyrus", tag)));
        assertFalse(shown.contains("Dina"));
        assertFalse(shown.contains("Arash"));
    }

    /** A made-up user in city {@code city} whose presence heartbeat wrote {@code status} just now. */
    private static void user(String name, String city, String status) throws Exception {
        TestBackend.signUp(TestBackend.newPhone(), new JSONObject().put("user_name", name).put("user_city", city)
                .put("user_status", status)
                .put("user_online", new JSONObject().put("__type", "Date").put("iso", Instant.now().toString())));
    }
}
