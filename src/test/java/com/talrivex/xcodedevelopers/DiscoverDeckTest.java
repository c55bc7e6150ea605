package com.talrivex.xcodedevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.talrivex.xcodedevelopers.Settings.ReportActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The Discover deck from the app's start, against the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.LocalServerApplication.class)
public class DiscoverDeckTest {
    private String me;
    /** This test's own province: Alice's deck shows only the people who live there. */
    private final String province = "Province" + System.nanoTime();

    /** A made-up user with a photo, last online {@code minute} minutes after 10:00 on a day; returns its id. */
    private String user(String name, int minute) throws Exception {
        JSONObject profile = new JSONObject().put("user_name", name).put("user_gender", "WOMAN").put("user_birthage", "25")
                .put("user_state", province).put("user_image", "http://127.0.0.1:1/" + name + ".png")
                .put("user_online", new JSONObject().put("__type", "Date").put("iso", String.format("2026-01-10T10:%02d:00.000Z", minute)));
        TestBackend.signUp(TestBackend.newPhone(), profile);
        return profile.getString("user_uid");
    }

    /** Signs in a new user with a photo, starts the app and waits for the deck to show {@code names}. */
    private Activity startDeck(String... names) throws Exception {
        me = TestBackend.signIn(new JSONObject().put("user_name", "Alice").put("user_gender", "MAN")
                .put("user_birthage", "30").put("user_image", "http://127.0.0.1:1/alice.png").put("show_location", province));
        Activity main = AppHost.startApp();
        assertTrue(AppHost.screen(main).toString(), AppHost.waitUntil(() -> AppHost.screen(main).containsAll(List.of(names)), 20000));
        return main;
    }

    private int rows(String className, String target) throws Exception {
        return TestBackend.find(className, new JSONObject().put(className, target).put("parentObject", TestBackend.owner(me))).length();
    }

    private int nopes() {
        try {
            return TestBackend.find("user_nopes", new JSONObject().put("parentObject", TestBackend.owner(me))).length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void tap(Activity main, int id) {
        main.findViewById(id).performClick();
    }

    @Test
    public void likeNopeAndUndoAreStored() throws Exception {
        String bob = user("Bob", 2), cara = user("Cara", 1);
        Activity main = startDeck("Bob", "Cara");

        tap(main, R.id.imageViewProfileViewLovesLike);
        assertTrue(AppHost.waitUntil(() -> !AppHost.screen(main).contains("Bob"), 15000));
        assertEquals(1, rows("user_likes", bob));

        tap(main, R.id.imageViewProfileViewLovesNope);
        assertTrue(AppHost.waitUntil(() -> AppHost.screen(main).contains(main.getString(R.string.discover_new_users)), 15000));
        assertEquals(1, rows("user_nopes", cara));

        tap(main, R.id.imageViewProfileViewLovesUndo);
        assertTrue(AppHost.waitUntil(() -> AppHost.screen(main).contains("Cara"), 15000));
        AppHost.waitUntil(() -> false, 2000);
        assertEquals(0, rows("user_nopes", cara));
        assertEquals(1, rows("user_likes", bob));
    }

    @Test
    public void mutualLikeMakesAMatchAndAsksForARatingOnce() throws Exception {
        String bob = user("Bob", 2), cara = user("Cara", 1);
        Activity main = startDeck("Bob", "Cara");
        for (String liker : new String[]{bob, cara}) {
            TestBackend.call("POST", "/functions/upsertObject", new JSONObject().put("className", "user_likes")
                    .put("objectId", ParseUtilities.buildNestedObjectId("users", liker, "user_likes", me).toString()).put("parentClass", "users").put("parentId", liker)
                    .put("data", new JSONObject().put("user_likes", me)), true);
        }

        tap(main, R.id.imageViewProfileViewLovesLike);
        assertTrue(AppHost.waitUntil(() -> main.getString(R.string.hoorayy_matched).equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertEquals(1, rows("user_matches", bob));
        assertEquals(1, TestBackend.find("user_matches", new JSONObject().put("user_matches", me)
                .put("parentObject", TestBackend.owner(bob))).length());
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.screen(main).toString(), AppHost.screen(main).contains(main.getString(R.string.rate_title)));
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://www.google.com/search?q="));

        // The second match gets its toast, but no second rating prompt.
        ShadowToast.reset();
        tap(main, R.id.imageViewProfileViewLovesLike);
        assertTrue(AppHost.waitUntil(() -> main.getString(R.string.hoorayy_matched).equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertEquals(rate, ShadowDialog.getLatestDialog());
    }

    @Test
    public void pagingLeavesNobodyOutAndNopedPeopleStayOut() throws Exception {
        // 23 people: a page of 20, then 3 more, asked for while the first 15 are already noped.
        for (int i = 22; i >= 0; i--) user("P" + i, 30 - i);
        Activity main = startDeck("P0", "P1");
        for (int n = 0; n < 23; n++) {
            String top = "P" + n;
            assertTrue(top, AppHost.waitUntil(() -> AppHost.screen(main).contains(top), 10000));
            tap(main, R.id.imageViewProfileViewLovesNope);
            assertTrue(top, AppHost.waitUntil(() -> !AppHost.screen(main).contains(top), 10000));
        }
        String empty = main.getString(R.string.discover_new_users);
        assertTrue(AppHost.screen(main).contains(empty));
        assertEquals(23, nopes());

        // Noped people do not come back when the app starts again.
        Activity again = AppHost.startApp();
        assertTrue(AppHost.waitUntil(() -> AppHost.screen(again).contains(empty), 15000));
        assertFalse(AppHost.screen(again).contains("P0"));
    }

    @Test
    public void reportIsStoredOnceForTheCardOnTop() throws Exception {
        String bob = user("Bob", 2);
        Activity main = startDeck("Bob");
        for (int attempt = 0; attempt < 2; attempt++) {
            tap(main, R.id.imageViewProfileViewLovesReport);
            Activity report = AppHost.follow(main);
            assertEquals(ReportActivity.class, report.getClass());
            ((CheckBox) report.findViewById(R.id.checkBoxProfileReportFake)).setChecked(true);
            ((EditText) report.findViewById(R.id.editTextProfileReportOther)).setText("stolen photos");
            ShadowToast.reset();
            tap(report, R.id.buttonProfileReportButton);
            assertTrue(AppHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 15000));
            // The first report is taken and closes the screen; the same report again is refused.
            assertEquals(main.getString(attempt == 0 ? R.string.user_reported : R.string.report_error_duplicate),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(attempt == 0, report.isFinishing());
        }
        org.json.JSONArray reports = TestBackend.find("reports", new JSONObject().put("report_user", bob));
        assertEquals(1, reports.length());
        assertEquals(me, reports.getJSONObject(0).getString("report_userby"));
        assertEquals("fake,other", reports.getJSONObject(0).getString("reason"));
        assertEquals("stolen photos", reports.getJSONObject(0).getString("report_text"));
    }
}
