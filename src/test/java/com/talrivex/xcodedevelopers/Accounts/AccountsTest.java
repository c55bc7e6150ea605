package com.talrivex.xcodedevelopers.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.talrivex.xcodedevelopers.AppHost;
import com.talrivex.xcodedevelopers.Main.MainActivity;
import com.talrivex.xcodedevelopers.Profile.ProfileActivity;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.TestBackend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.UUID;

/** The activity hub's tabs (matches, likes, visits, favorites, super-likes) from the profile tab. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.LocalServerApplication.class)
public class AccountsTest {

    private static String user(String name) throws Exception {
        String uid = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        TestBackend.upsert("users", uid, null, null, new JSONObject().put("user_name", name));
        return uid;
    }

    private static JSONObject now() throws Exception {
        return new JSONObject().put("__type", "Date").put("iso", java.time.Instant.ofEpochMilli(new Date().getTime()).toString());
    }

    /** From the app's start, with the VIP system on or off: the profile tab's activity entry opens the hub. */
    private static Activity openHub(boolean vipSystem) throws Exception {
        TestBackend.setConfig(new JSONObject().put("vip_system_enabled", vipSystem));
        Activity main = AppHost.startApp();
        assertEquals(MainActivity.class, main.getClass());
        ((BottomNavigationView) main.findViewById(R.id.botm)).setSelectedItemId(R.id.profile);
        AppHost.idle();
        main.findViewById(R.id.imageViewProfileTabAccountImage).performClick();
        Activity hub = AppHost.follow(main);
        assertEquals(AccountsActivity.class, hub.getClass());
        return hub;
    }

    /** Selects tab {@code position} and returns the first row's name once the page lists it. */
    private static RecyclerView.ViewHolder firstRow(Activity hub, int position, int listId, int nameId, String name) {
        TabLayout tabs = hub.findViewById(R.id.tabLayoutAccount);
        tabs.getTabAt(position).view.performClick();
        RecyclerView[] list = new RecyclerView[1];
        assertTrue("tab " + position + " lists " + name, AppHost.idleUntil(() -> {
            Fragment page = ((AccountsActivity) hub).getSupportFragmentManager().findFragmentByTag("f" + position);
            list[0] = page != null && page.getView() != null ? page.getView().findViewById(listId) : null;
            RecyclerView.ViewHolder row = list[0] != null ? list[0].findViewHolderForAdapterPosition(0) : null;
            return row != null && name.equals(((TextView) row.itemView.findViewById(nameId)).getText().toString());
        }, 15000));
        return list[0].findViewHolderForAdapterPosition(0);
    }

    @Test
    public void tabsListMatchesLikesVisitsAndFavoritesAndARowOpensTheProfile() throws Exception {
        String me = TestBackend.signInNewUser("Alice");
        String bob = user("Bob"), cara = user("Cara"), dan = user("Dan"), eve = user("Eve");
        TestBackend.upsert("user_matches", UUID.randomUUID().toString(), "users", me,
                new JSONObject().put("user_matches", bob).put("user_matched", now()));
        TestBackend.upsert("user_likes", UUID.randomUUID().toString(), "users", cara,
                new JSONObject().put("user_likes", me).put("user_liked", now()).put("user_super", "no"));
        TestBackend.upsert("user_visits", UUID.randomUUID().toString(), "users", me,
                new JSONObject().put("user_visitor", dan).put("user_visited", now()));
        TestBackend.upsert("user_favorites", UUID.randomUUID().toString(), "users", me,
                new JSONObject().put("user_favorite", eve).put("user_favorited", now()));

        Activity hub = openHub(false);
        firstRow(hub, 1, R.id.recyclerViewLikesView, R.id.textViewLikesItemLikesName, "Cara");
        firstRow(hub, 2, R.id.recyclerViewVisitsView, R.id.textViewVisitsItemVisitsName, "Dan");
        firstRow(hub, 3, R.id.recyclerViewFavoritesView, R.id.textViewFavoritesItemFavoritesName, "Eve");
        firstRow(hub, 0, R.id.recyclerViewMatchesView, R.id.textViewMatchesItemMatchesName, "Bob").itemView.performClick();
        Intent profile = shadowOf(hub).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob, profile.getStringExtra("user_uid"));
    }

    @Test
    public void superLikesTabListsWhoSuperLikedMeAndOpensTheirProfile() throws Exception {
        String me = TestBackend.signInNewUser("Alice");
        String fay = user("Fay");
        TestBackend.upsert("user_loves", UUID.randomUUID().toString(), "users", fay,
                new JSONObject().put("user_loves", me).put("user_loved", now()).put("user_super", "yes"));

        Activity hub = openHub(false);
        firstRow(hub, 4, R.id.recyclerViewLovesView, R.id.textViewLovesItemLovesName, "Fay").itemView.performClick();
        Intent profile = shadowOf(hub).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(fay, profile.getStringExtra("user_uid"));
    }

    @Test
    public void withTheVipSystemOnAUserWithoutVipGetsTheTeaserAndTheSubscriptionSheet() throws Exception {
        TestBackend.signInNewUser("Alice");
        AccountsActivity hub = (AccountsActivity) openHub(true);
        assertTrue(AppHost.idleUntil(() -> hub.findViewById(R.id.layoutVipLockedTeaser).isShown(), 15000));
        assertTrue(hub.getSupportFragmentManager().findFragmentByTag("SubscriptionFragment") != null);
        assertFalse(hub.findViewById(R.id.viewPagerAccount).isShown());
        assertFalse(hub.findViewById(R.id.tabLayoutAccount).isShown());
    }
}
