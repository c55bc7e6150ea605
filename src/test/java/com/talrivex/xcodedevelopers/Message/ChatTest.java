package com.talrivex.xcodedevelopers.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivex.xcodedevelopers.AppHost;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.TestBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The Chats tab and the chat screen, against the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.LocalServerApplication.class)
public class ChatTest {

    private static JSONArray chatRows(String owner) {
        try {
            return ChatFixture.rows("user_chats", new JSONObject().put("parentObject",
                    new JSONObject().put("__type", "Pointer").put("className", "users").put("objectId", owner)));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void chatsTabListsTheConversationWithItsUnreadCountAndDeletesIt() throws Exception {
        ChatFixture.Partner bob = new ChatFixture.Partner("Bob");
        String alice = TestBackend.signInNewUser("Alice");
        bob.send(alice, "hi Alice");
        bob.send(alice, "are you there?");

        AppCompatActivity main = ChatFixture.openChatsTab();
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(main).containsAll(List.of("Bob", "are you there?", "2")), 15000));

        ((RecyclerView) main.findViewById(R.id.recyclerViewChatsView)).getChildAt(0).performLongClick();
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.idleUntil(() -> chatRows(alice).length() == 0 && !AppHost.screen(main).contains("Bob"), 15000));
    }

    // A long chat: opening it marks every message seen, and each such update replaces its own row.
    @Test
    public void seenMarksOnALongChatShowNoMessageTwice() throws Exception {
        ChatFixture.Partner bob = new ChatFixture.Partner("Bob");
        String alice = TestBackend.signInNewUser("Alice");
        for (int i = 1; i <= 22; i++) bob.send(alice, "m" + i);

        ChatFixture.openChat("Bob");
        assertTrue(AppHost.idleUntil(() -> {
            JSONArray sent = ChatFixture.messages(bob.id, alice);
            for (int i = 0; i < sent.length(); i++) {
                if (!"yes".equals(sent.optJSONObject(i).optString("chat_seenchat"))) return false;
            }
            return sent.length() == 22;
        }, 20000));
        AppHost.idleUntil(() -> false, 3000); // the live updates of the seen marks arrive
        assertEquals(22, RealtimeChatRepository.getInstance().getCachedMessages(bob.id).size());
    }

    @Test
    public void chatSendsTextsMarksSeenAndShowsThePartnerLive() throws Exception {
        ChatFixture.Partner bob = new ChatFixture.Partner("Bob");
        String alice = TestBackend.signInNewUser("Alice");
        // Bob chats with matches only, and he and Alice are a match.
        ChatFixture.setProfile(bob.id, new JSONObject().put("user_status", "online").put("show_match", "yes"));
        ChatFixture.match(alice, bob.id);
        bob.send(alice, "hi Alice");

        MessageActivity chat = ChatFixture.openChat("Bob");
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(chat).contains("hi Alice")
                && "yes".equals(ChatFixture.messages(bob.id, alice).optJSONObject(0).optString("chat_seenchat"))
                && "0".equals(chatRows(alice).optJSONObject(0).optString("user_unread")), 15000));

        // Two messages sent at once: both stored, both counted unread for Bob, Alice's own row read.
        ChatFixture.send(chat, "hello Bob");
        ChatFixture.send(chat, "how are you?");
        assertTrue(AppHost.idleUntil(() -> ChatFixture.messages(alice, bob.id).length() == 2
                && "2".equals(chatRows(bob.id).optJSONObject(0).optString("user_unread"))
                && List.of("hello Bob", "how are you?").contains(chatRows(alice).optJSONObject(0).optString("user_message")), 15000));
        assertEquals("0", chatRows(alice).getJSONObject(0).getString("user_unread"));

        bob.call("sendTyping", new JSONObject().put("peerUid", alice));
        assertTrue(AppHost.idleUntil(() -> {
            AppHost.idle(3000);
            return AppHost.screen(chat).contains("typing…");
        }, 15000));
        bob.send(alice, "fine, thanks");
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(chat).contains("fine, thanks"), 15000));
    }

    @Test
    public void aRefusedSendStaysAsAFailedRowThatOffersRetry() throws Exception {
        ChatFixture.Partner bob = new ChatFixture.Partner("Bob");
        String alice = TestBackend.signInNewUser("Alice");
        bob.send(alice, "hi Alice");
        MessageActivity chat = ChatFixture.openChat("Bob");
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(chat).contains("hi Alice"), 15000));

        // Bob blocks Alice while she types: the server refuses her message.
        bob.call("upsertObject", new JSONObject().put("className", "user_blocks")
                .put("objectId", ParseUtilities.buildNestedObjectId("users", bob.id, "user_blocks", alice).toString())
                .put("parentClass", "users").put("parentId", bob.id).put("data", new JSONObject().put("user_block", alice)));
        ChatFixture.send(chat, "still there?");
        RecyclerView list = chat.findViewById(R.id.recyclerViewMessageView);
        View[] failed = new View[1];
        assertTrue(AppHost.idleUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildViewHolder(list.getChildAt(i)) instanceof MessageAdapter.FailedViewHolder) failed[0] = list.getChildAt(i);
            }
            return failed[0] != null;
        }, 15000));
        failed[0].performClick();
        AppHost.idle();
        assertTrue(AppHost.screen(chat).toString(), AppHost.screen(chat).containsAll(List.of("Message not sent", "still there?", "Retry")));
        assertEquals(0, ChatFixture.messages(alice, bob.id).length());
    }

    @Test
    public void deleteForMeAndDeleteChatHideMessagesOnlyForMe() throws Exception {
        ChatFixture.Partner bob = new ChatFixture.Partner("Bob");
        String alice = TestBackend.signInNewUser("Alice");
        bob.send(alice, "one to forget");
        bob.send(alice, "two to keep");
        MessageActivity chat = ChatFixture.openChat("Bob");
        assertTrue(AppHost.idleUntil(() -> ChatFixture.row(chat, "one to forget") != null, 15000));

        ChatFixture.row(chat, "one to forget").performLongClick();
        AppHost.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.actionDelete).performClick();
        assertTrue(AppHost.idleUntil(() -> ChatFixture.row(chat, "one to forget") == null
                && alice.equals(ChatFixture.messages(bob.id, alice).optJSONObject(0).optString("delete_receiver")), 15000));
        assertEquals("delete", ChatFixture.messages(bob.id, alice).getJSONObject(0).getString("delete_sender"));
        assertTrue(ChatFixture.row(chat, "two to keep") != null);

        org.robolectric.Shadows.shadowOf(chat).clickMenuItem(R.id.menuUserDeleteChat);
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.idleUntil(chat::isFinishing, 15000));
        assertEquals("tab_chats", org.robolectric.Shadows.shadowOf(chat).getNextStartedActivity().getStringExtra("tab_show"));
        assertEquals(alice, ChatFixture.messages(bob.id, alice).getJSONObject(1).getString("delete_receiver"));
        assertEquals(0, chatRows(alice).length());
    }
}
