package com.talrivex.xcodedevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The Search tab, its filter sheet and the boost sheets, from the app's start.
 * A tall screen shows a whole page of the grid: boosted people of other tests may come first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.LocalServerApplication.class, qualifiers = "h2800dp")
public class SearchTest {
    /** This test's own province, so its people are told apart from other tests' people. */
    private final String province = "Province" + System.nanoTime();
    private String me;
    /** Alice's stored age range, when a test gives one. */
    private String ages;

    private static JSONObject person(String name, String gender, int age, String state) throws Exception {
        return new JSONObject().put("user_name", name).put("user_gender", gender).put("user_birthage", String.valueOf(age))
                .put("user_state", state).put("user_image", "http://127.0.0.1:1/" + name + ".png");
    }

    /** Bob and Cara live in this test's province, Dana elsewhere; then the app starts signed in. */
    private FragmentActivity start(boolean vip) throws Exception {
        TestBackend.signUp(TestBackend.newPhone(), person("Bob", "MAN", 28, province));
        TestBackend.signUp(TestBackend.newPhone(), person("Cara", "WOMAN", 24, province));
        TestBackend.signUp(TestBackend.newPhone(), person("Dana", "WOMAN", 40, "Elsewhere"));
        JSONObject alice = person("Alice", "MAN", 27, province);
        if (ages != null) alice.put("show_ages", ages);
        if (vip) {
            // A subscription is only ever set by the server.
            alice.put("user_vip", true).put("user_vip_expire_date",
                    new JSONObject().put("__type", "Date").put("iso", "2099-01-01T00:00:00.000Z"));
        }
        me = TestBackend.signIn(alice);
        FragmentActivity main = (FragmentActivity) AppHost.startApp();
        // From here frames move the looper's clock only as the test does: Robolectric would run an
        // animation to its end at once, and ends an endless one after two rounds, such as the
        // loading shimmer Search stops when its first page comes.
        ShadowChoreographer.setPaused(true);
        return main;
    }

    /** Taps Buy as a person does, again while the sheet still fetches its quote; returns the answer shown. */
    private static String tapBuy(FragmentActivity main, View sheet) {
        String refreshing = main.getString(R.string.boost_price_refreshing);
        for (int i = 0; i < 5; i++) {
            ShadowToast.reset();
            sheet.findViewById(R.id.boostBuyButton).performClick();
            AppHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
            if (!refreshing.equals(ShadowToast.getTextOfLatestToast())) break;
        }
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Boosted people come first in every search: other tests' boosts end before this one starts. */
    @org.junit.Before
    public void endOtherBoosts() throws Exception {
        String where = java.net.URLEncoder.encode("{\"boost_ends_at\":{\"$exists\":true}}", "UTF-8");
        org.json.JSONArray rows = TestBackend.call("GET", "/classes/users?limit=1000&where=" + where, null, true).getJSONArray("results");
        for (int i = 0; i < rows.length(); i++) {
            TestBackend.call("PUT", "/classes/users/" + rows.getJSONObject(i).getString("objectId"),
                    new JSONObject().put("boost_ends_at", new JSONObject().put("__op", "Delete")), true);
        }
    }

    private static boolean shows(FragmentActivity main, List<String> names) {
        return AppHost.screen(main).containsAll(names);
    }

    private static <T extends DialogFragment> T sheet(FragmentActivity main, String tag) {
        AppHost.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null, 5000);
        return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void withoutSubscriptionSearchOffersTheSubscriptionSheet() throws Exception {
        // Only the server knows the VIP switch (the app has not fetched the config): its 403 opens the sheet.
        TestBackend.call("PUT", "/config", new JSONObject().put("params", new JSONObject().put("vip_system_enabled", true)), true);
        FragmentActivity main = start(false);
        main.findViewById(R.id.search).performClick();
        assertNotNull(sheet(main, "SubscriptionFragment"));
        assertFalse(shows(main, List.of("Bob")));
    }

    // The user leaves the app while Search checks the subscription: the answer opens nothing, and crashes nothing.
    @Test
    public void subscriptionCheckAnsweredInTheBackgroundOpensNothing() throws Exception {
        TestBackend.setConfig(new JSONObject().put("vip_system_enabled", true));
        FragmentActivity main = start(true);
        main.findViewById(R.id.search).performClick();
        AppHost.toBackground();
        AppHost.idleUntil(() -> false, 3000); // the profile's answer arrives
        assertNull(main.getSupportFragmentManager().findFragmentByTag("TAG_SEARCH"));
    }

    @Test
    public void subscriberListsPeopleAndThePresetNarrowsThem() throws Exception {
        TestBackend.setConfig(new JSONObject().put("vip_system_enabled", true));
        FragmentActivity main = start(true);
        main.findViewById(R.id.search).performClick();
        // Newest first: the people just made are on top.
        assertTrue(AppHost.screen(main).toString(), AppHost.waitUntil(() -> shows(main, List.of("Dana", "Cara", "Bob")), 20000));

        main.findViewById(R.id.chipPresetSameProvince).performClick();
        assertTrue(AppHost.waitUntil(() -> shows(main, List.of("Cara", "Bob")) && !shows(main, List.of("Dana")), 20000));
    }

    @Test
    public void anAgeRangeWithoutADashStillOpensTheDeckAndTheSearch() throws Exception {
        TestBackend.setConfig(new JSONObject().put("vip_system_enabled", false));
        ages = "25";
        FragmentActivity main = start(false);
        main.findViewById(R.id.search).performClick();
        assertTrue(AppHost.screen(main).toString(), AppHost.waitUntil(() -> shows(main, List.of("Cara", "Bob")), 20000));
    }

    @Test
    public void filterSheetNarrowsByGenderAgeAndCity() throws Exception {
        TestBackend.setConfig(new JSONObject().put("vip_system_enabled", false));
        FragmentActivity main = start(false);
        main.findViewById(R.id.search).performClick();
        assertTrue(AppHost.screen(main).toString(), AppHost.waitUntil(() -> shows(main, List.of("Cara", "Bob")), 20000));

        main.findViewById(R.id.imageButtonSearchFilter).performClick();
        View filters = sheet(main, "SearchFilterBottomSheet").requireView();
        ((EditText) filters.findViewById(R.id.editTextFilterCity)).setText(province);
        ((EditText) filters.findViewById(R.id.editTextFilterMinAge)).setText("20");
        ((EditText) filters.findViewById(R.id.editTextFilterMaxAge)).setText("30");
        ((Spinner) filters.findViewById(R.id.spinnerFilterGender)).setSelection(2);
        filters.findViewById(R.id.buttonFilterApply).performClick();

        assertTrue(AppHost.waitUntil(() -> shows(main, List.of("Cara")) && !shows(main, List.of("Bob")) && !shows(main, List.of("Dana")), 20000));
        android.content.SharedPreferences pref = main.getSharedPreferences("pref", Context.MODE_PRIVATE);
        assertTrue(pref.getBoolean("search_filter_customized", false));
        assertEquals("FEMALE", pref.getString("search_filter_gender", ""));
        assertEquals(province, pref.getString("search_filter_city", ""));
    }

    @Test
    public void boostIsExplainedQuotedAndPaidWithCoins() throws Exception {
        TestBackend.setConfig(new JSONObject().put("vip_system_enabled", false).put("boost_enabled", true));
        FragmentActivity main = start(false);
        TestBackend.call("PUT", "/classes/users/" + me, new JSONObject().put("user_coins", 50), true);
        main.findViewById(R.id.search).performClick();
        assertTrue(AppHost.screen(main).toString(), AppHost.waitUntil(() -> shows(main, List.of("Dana", "Cara", "Bob")), 20000));

        // Another person's boosted profile is explained, and the explainer leads to the purchase.
        TestBackend.call("PUT", "/classes/users/" + TestBackend.find("users", new JSONObject().put("user_name", "Bob")
                .put("user_state", province)).getJSONObject(0).getString("objectId"), new JSONObject().put("boost_ends_at",
                new JSONObject().put("__type", "Date").put("iso", "2099-01-01T00:00:00.000Z")), true);
        main.findViewById(R.id.chipPresetOnline).performClick();
        String boosted = main.getString(R.string.boost_badge_label);
        assertTrue(AppHost.waitUntil(() -> shows(main, List.of(boosted)), 20000));
        androidx.recyclerview.widget.RecyclerView grid = main.findViewById(R.id.recyclerViewUsersView);
        grid.getChildAt(0).findViewById(R.id.textViewSearchItemBoostBadge).performClick();
        sheet(main, "BoostExplainerSheet").requireView().findViewById(R.id.boostExplainerCta).performClick();
        View buy = sheet(main, "BoostPurchaseSheet").requireView();
        assertTrue(AppHost.waitUntil(() -> shows(main, List.of("60 coins for 3 hours", "Boost for 60 coins")), 10000));

        // 50 coins are not enough for 3 hours at 20 an hour.
        assertEquals(main.getString(R.string.boost_insufficient_coins), tapBuy(main, buy));
        TestBackend.call("PUT", "/classes/users/" + me, new JSONObject().put("user_coins", 100), true);
        assertTrue(tapBuy(main, buy).startsWith("Your profile is boosted until"));
        JSONObject row = TestBackend.find("users", new JSONObject().put("objectId", me)).getJSONObject(0);
        assertEquals(40, row.getInt("user_coins"));
        assertTrue(row.has("boost_ends_at"));
    }
}
