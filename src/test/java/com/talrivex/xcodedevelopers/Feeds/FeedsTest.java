package com.talrivex.xcodedevelopers.Feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivex.xcodedevelopers.AppHost;
import com.talrivex.xcodedevelopers.Main.MainActivity;
import com.talrivex.xcodedevelopers.Profile.ProfileActivity;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.TestBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** The feed of posts from matches and a post's comment sheet, on the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.LocalServerApplication.class)
public class FeedsTest {

    private static String uid() {
        return "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    private static JSONObject date() throws Exception {
        return new JSONObject().put("__type", "Date").put("iso", java.time.Instant.now().toString());
    }

    /** The rows filed under feeds/{@code feedId}. */
    private static JSONArray rows(String className, String feedId) throws Exception {
        return TestBackend.find(className, new JSONObject().put("parentObject", new JSONObject().put("__type", "Pointer")
                .put("className", "feeds").put("objectId", feedId)));
    }

    /** The signed-in user matched with Bob, who has one post; returns {Bob's id, the post's id}. */
    private static String[] matchWithPost() throws Exception {
        String me = TestBackend.signInNewUser("Alice");
        String bob = uid(), feed = UUID.randomUUID().toString();
        TestBackend.upsert("users", bob, null, null, new JSONObject().put("user_name", "Bob"));
        TestBackend.upsert("user_matches", UUID.randomUUID().toString(), "users", me,
                new JSONObject().put("user_matches", bob).put("user_matched", date()));
        TestBackend.upsert("feeds", feed, null, null, new JSONObject().put("feed_user", bob).put("feed_show", "yes")
                .put("feed_date", date()).put("feed_cover", "").put("feed_like", "0"));
        return new String[]{bob, feed};
    }

    /** From the app's start: the Discover screen's feeds icon opens the feed; returns the first post's row once it shows Bob. */
    private static RecyclerView.ViewHolder openFeed(Fragment[] feeds) {
        Activity main = AppHost.startApp();
        assertEquals(MainActivity.class, main.getClass());
        main.findViewById(R.id.imageViewFeedsEntry).performClick();
        AppHost.idle();
        feeds[0] = ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("TAG_FEEDS");
        RecyclerView list = feeds[0].getView().findViewById(R.id.recyclerViewFeedsView);
        assertTrue(AppHost.idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null && "Bob".equals(
                text(list.findViewHolderForAdapterPosition(0).itemView, R.id.textViewFeedsItemFeedsUser)), 15000));
        return list.findViewHolderForAdapterPosition(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void postOfAMatchShowsALikeIsCountedAndTheAuthorOpens() throws Exception {
        String[] bobFeed = matchWithPost();
        Fragment[] feeds = new Fragment[1];
        RecyclerView.ViewHolder post = openFeed(feeds);
        assertEquals("0", text(post.itemView, R.id.textViewFeedsItemFeedsLikes));

        post.itemView.findViewById(R.id.imageViewFeedsItemFeedsLikes).performClick();
        RecyclerView list = feeds[0].getView().findViewById(R.id.recyclerViewFeedsView);
        assertTrue(AppHost.idleUntil(() -> "1".equals(text(list.findViewHolderForAdapterPosition(0).itemView,
                R.id.textViewFeedsItemFeedsLikes)), 15000));
        assertEquals(1, rows("feed_likes", bobFeed[1]).length());
        assertEquals("1", TestBackend.call("GET", "/classes/feeds/" + bobFeed[1], null, true).getString("feed_like"));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageViewFeedsItemFeedsLikes).performClick();
        assertTrue(AppHost.idleUntil(() -> "0".equals(text(list.findViewHolderForAdapterPosition(0).itemView,
                R.id.textViewFeedsItemFeedsLikes)), 15000));
        assertEquals(0, rows("feed_likes", bobFeed[1]).length());
        assertEquals("0", TestBackend.call("GET", "/classes/feeds/" + bobFeed[1], null, true).getString("feed_like"));

        // The comments icon opens the post's live comment list in place.
        TestBackend.upsert("feed_comments", UUID.randomUUID().toString(), "feeds", bobFeed[1],
                new JSONObject().put("comment_user", bobFeed[0]).put("comment_text", "Nice photo"));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageViewFeedsItemFeedsComments).performClick();
        // The inline list lays out its rows on a frame: the clock moves while the test waits.
        assertTrue(AppHost.waitUntil(() -> {
            RecyclerView inline = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutFeedsItemCommentsList);
            return inline.isShown() && inline.findViewHolderForAdapterPosition(0) != null && "Nice photo".equals(
                    text(inline.findViewHolderForAdapterPosition(0).itemView, R.id.textViewFeedCommentText));
        }, 15000));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewFeedsItemFeedsUser).performClick();
        Intent profile = shadowOf(feeds[0].getActivity()).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bobFeed[0], profile.getStringExtra("user_uid"));

        // The toolbar's back arrow closes the feed and Discover shows again.
        MainActivity main = (MainActivity) feeds[0].getActivity();
        ViewGroup toolbar = feeds[0].getView().findViewById(R.id.toolbarFeeds);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        AppHost.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("TAG_FEEDS"));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("TAG_SWIPE").isVisible());
    }

    @Test
    public void commentSheetListsAddsAndDeletesComments() throws Exception {
        String[] bobFeed = matchWithPost();
        TestBackend.upsert("feed_comments", UUID.randomUUID().toString(), "feeds", bobFeed[1],
                new JSONObject().put("comment_user", bobFeed[0]).put("comment_text", "Nice photo"));
        Fragment[] feeds = new Fragment[1];
        openFeed(feeds).itemView.findViewById(R.id.textViewFeedsItemFeedsCommentsCount).performClick();
        AppHost.idle();
        Fragment sheet = feeds[0].getChildFragmentManager().findFragmentByTag("FeedCommentsSheet");
        RecyclerView comments = sheet.getView().findViewById(R.id.recyclerFeedCommentsSheetList);
        assertTrue(AppHost.idleUntil(() -> comments.getAdapter().getItemCount() == 1, 15000));
        assertEquals("Nice photo", text(comments.findViewHolderForAdapterPosition(0).itemView, R.id.textViewFeedCommentText));

        // The keyboard (300 px) lifts the composer: its bottom padding is 12dp plus the keyboard.
        View composer = sheet.getView().findViewById(R.id.layoutFeedCommentsSheetComposer);
        ViewCompat.dispatchApplyWindowInsets(sheet.getView(), new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        assertEquals((int) (12 * composer.getResources().getDisplayMetrics().density) + 300, composer.getPaddingBottom());

        ((EditText) sheet.getView().findViewById(R.id.editTextFeedCommentsSheetInput)).setText("hello");
        sheet.getView().findViewById(R.id.imageViewFeedCommentsSheetSend).performClick();
        assertTrue(AppHost.idleUntil(() -> comments.getAdapter().getItemCount() == 2, 15000));
        assertEquals("hello", text(comments.findViewHolderForAdapterPosition(1).itemView, R.id.textViewFeedCommentText));
        JSONArray stored = rows("feed_comments", bobFeed[1]);
        assertEquals(2, stored.length());
        assertTrue(stored.getJSONObject(0).has("comment_date") && stored.getJSONObject(1).has("comment_date"));
        assertEquals("2", TestBackend.call("GET", "/classes/feeds/" + bobFeed[1], null, true).getString("feed_comment"));

        // Someone else's comment is reported with a reason; one's own is deleted.
        comments.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertTrue(AppHost.idleUntil(() -> "Comment reported".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertEquals("spam", TestBackend.find("feed_comment_reports", new JSONObject().put("report_userby",
                com.parse.ParseUser.getCurrentUser().getObjectId())).getJSONObject(0).getString("reason"));

        comments.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.idleUntil(() -> comments.getAdapter().getItemCount() == 1, 15000));
        assertEquals(1, rows("feed_comments", bobFeed[1]).length());
    }

    @Test
    public void nextPageContinuesAfterTheLastPostWhenDatesAreEqual() throws Exception {
        String[] bobFeed = matchWithPost();
        JSONObject feed = TestBackend.call("GET", "/classes/feeds/" + bobFeed[1], null, true);
        for (int i = 0; i < 20; i++) {
            TestBackend.upsert("feeds", UUID.randomUUID().toString(), null, null, new JSONObject().put("feed_user", bobFeed[0])
                    .put("feed_show", "yes").put("feed_date", feed.get("feed_date")).put("feed_cover", "").put("feed_like", "0"));
        }
        Fragment[] feeds = new Fragment[1];
        openFeed(feeds);
        RecyclerView list = feeds[0].getView().findViewById(R.id.recyclerViewFeedsView);
        assertEquals(20, list.getAdapter().getItemCount());

        list.scrollBy(0, 100000);
        assertTrue(AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 21, 15000));
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (FeedsClass f : ((FeedsAdapter) list.getAdapter()).getArrayFeedsClasses()) ids.add(f.getObjectId());
        assertEquals(21, ids.size());
    }

    @Test
    public void commentLongerThanTheServerLimitIsRefused() throws Exception {
        TestBackend.setConfig(new JSONObject().put("feed_comment_max_length", 10));
        FeedCommentConfig.resetForTest();
        String[] bobFeed = matchWithPost();
        Fragment[] feeds = new Fragment[1];
        openFeed(feeds).itemView.findViewById(R.id.textViewFeedsItemFeedsCommentsCount).performClick();
        AppHost.idle();
        Fragment sheet = feeds[0].getChildFragmentManager().findFragmentByTag("FeedCommentsSheet");
        ((EditText) sheet.getView().findViewById(R.id.editTextFeedCommentsSheetInput)).setText("hello world");
        sheet.getView().findViewById(R.id.imageViewFeedCommentsSheetSend).performClick();
        AppHost.idle(1000);
        assertEquals("Comments can be at most 10 characters long.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows("feed_comments", bobFeed[1]).length());
    }
}
