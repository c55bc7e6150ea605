package com.talrivex.xcodedevelopers.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.talrivex.xcodedevelopers.AppHost;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.Settings.SupportActivity;
import com.talrivex.xcodedevelopers.TestBackend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The chat's voice messages and reply by swipe, coin sheet and bubbles, image viewer and appeal chat. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.LocalServerApplication.class)
public class ChatExtrasTest {

    private static JSONObject lastMessage(String from, String to) {
        org.json.JSONArray rows = ChatFixture.messages(from, to);
        return rows.length() == 0 ? new JSONObject() : rows.optJSONObject(rows.length() - 1);
    }

    /** Taps the chat's gift button and returns the coin sheet it opens. */
    private static View openGiftSheet(MessageActivity chat) {
        chat.findViewById(R.id.buttonMessageGift).performClick();
        AppHost.idle();
        return ((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("CoinGiftBottomSheet")).requireView();
    }

    private static int coins(String uid) throws Exception {
        return TestBackend.call("GET", "/classes/users/" + uid, null, true).optInt("user_coins");
    }

    /** The microphone: as on a device, the recording's file has sound once MediaRecorder starts. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            super.start();
            try {
                Files.write(new File(getOutputPath()).toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    @Config(shadows = Microphone.class)
    public void voiceMessageIsRecordedSentAndPlayed() throws Exception {
        ChatFixture.Partner bob = new ChatFixture.Partner("Bob");
        String alice = TestBackend.signInNewUser("Alice");
        bob.send(alice, "say something");
        MessageActivity chat = ChatFixture.openChat("Bob");
        assertTrue(AppHost.idleUntil(() -> ChatFixture.row(chat, "say something") != null, 15000));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.buttonMessageSend).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.voiceRecordOverlay).getVisibility());
        AppHost.idle(3000);
        chat.findViewById(R.id.buttonVoiceSend).performClick();

        assertTrue(AppHost.idleUntil(() -> "voice".equals(lastMessage(alice, bob.id).optString("chat_media")), 15000));
        JSONObject voice = lastMessage(alice, bob.id);
        assertEquals(3, voice.getInt("chat_duration_sec"));
        assertTrue(voice.getString("chat_voice").endsWith(".m4a"));
        assertTrue(AppHost.idleUntil(() -> ChatFixture.row(chat, "0:03", R.id.voicePlayButton) != null, 15000));

        // The media player: the uploaded note lasts 3 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getString("chat_voice")), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ChatFixture.row(chat, "0:03", R.id.voicePlayButton).findViewById(R.id.voicePlayButton).performClick();
        assertTrue(AppHost.idleUntil(() -> ChatFixture.row(chat, "0:00 / 0:03", R.id.voicePlayButton) != null, 5000));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void imageWithCaptionIsSentAndOpensFullScreen() throws Exception {
        ChatFixture.Partner bob = new ChatFixture.Partner("Bob");
        String alice = TestBackend.signInNewUser("Alice");
        bob.send(alice, "show me");
        MessageActivity chat = ChatFixture.openChat("Bob");
        assertTrue(AppHost.idleUntil(() -> ChatFixture.row(chat, "show me") != null, 15000));

        chat.findViewById(R.id.buttonMessageImage).performClick();
        AppHost.idle();
        File photo = new File(chat.getCacheDir(), "picked.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppHost.idle();
        AlertDialog caption = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) caption.findViewById(R.id.editTextCaption)).setText("my garden");
        caption.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AppHost.idleUntil(() -> "yes".equals(lastMessage(alice, bob.id).optString("chat_media")), 15000));
        assertEquals("my garden", lastMessage(alice, bob.id).getString("chat_message"));
        assertTrue(lastMessage(alice, bob.id).getString("chat_image").endsWith(".jpg"));
        assertTrue(AppHost.idleUntil(() -> ChatFixture.row(chat, "my garden") != null, 15000));

        ChatFixture.row(chat, "my garden").findViewById(R.id.imageViewChatImage).performClick();
        Activity viewer = AppHost.follow(chat);
        assertEquals(ImageViewerActivity.class, viewer.getClass());
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(viewer).containsAll(List.of("Alice", "my garden")), 15000));
    }

    // The user leaves the app while a gift is sent: its answer closes the sheet without a crash.
    @Test
    public void aGiftAnsweredWhileTheAppIsInTheBackgroundClosesItsSheet() throws Exception {
        ChatFixture.Partner bob = new ChatFixture.Partner("Bob");
        String alice = TestBackend.signInNewUser("Alice");
        ChatFixture.setProfile(alice, new JSONObject().put("user_coins", 100));
        bob.send(alice, "hello");
        MessageActivity chat = ChatFixture.openChat("Bob");
        assertTrue(AppHost.idleUntil(() -> Integer.valueOf(100).equals(ReflectionHelpers.getField(chat, "myCoins")), 15000));

        View sheet = openGiftSheet(chat);
        sheet.findViewById(R.id.chipCoin50).performClick();
        sheet.findViewById(R.id.buttonSendGift).performClick();
        AppHost.toBackground();
        assertTrue(AppHost.idleUntil(() -> chat.getSupportFragmentManager().findFragmentByTag("CoinGiftBottomSheet") == null, 15000));
        assertTrue(lastMessage(alice, bob.id).optBoolean("is_coin_envelope"));
        assertEquals(50, coins(alice));
    }

    @Test
    public void coinSheetSendsAnEnvelopeAndAClaimMovesTheCoins() throws Exception {
        ChatFixture.Partner bob = new ChatFixture.Partner("Bob");
        String alice = TestBackend.signInNewUser("Alice");
        ChatFixture.setProfile(alice, new JSONObject().put("user_coins", 100));
        ChatFixture.setProfile(bob.id, new JSONObject().put("user_coins", 20));
        bob.send(alice, "hello");
        MessageActivity chat = ChatFixture.openChat("Bob");
        assertTrue(AppHost.idleUntil(() -> ChatFixture.row(chat, "hello") != null, 15000));
        // The sheet checks the amount against the balance the chat has loaded when it opens.
        assertTrue(AppHost.idleUntil(() -> Integer.valueOf(100).equals(ReflectionHelpers.getField(chat, "myCoins")), 15000));

        View sheet = openGiftSheet(chat);
        sheet.findViewById(R.id.chipCoin50).performClick();
        ((EditText) sheet.findViewById(R.id.editTextNote)).setText("for coffee");
        sheet.findViewById(R.id.buttonSendGift).performClick();
        assertTrue(AppHost.idleUntil(() -> lastMessage(alice, bob.id).optBoolean("is_coin_envelope"), 15000));
        JSONObject sent = lastMessage(alice, bob.id);
        assertEquals(List.of(50, 5, "pending", "for coffee"), List.of(sent.getInt("envelope_amount"),
                sent.getInt("envelope_fee"), sent.getString("envelope_status"), sent.getString("chat_message")));
        assertEquals(50, coins(alice));

        // Bob gives 20 back; Alice claims them less the 10 % fee.
        assertTrue(bob.call("sendCoinEnvelope", new JSONObject().put("receiverId", alice).put("amount", 20)).has("result"));
        assertTrue(AppHost.idleUntil(() -> ChatFixture.row(chat, "Claim") != null, 15000));
        ChatFixture.row(chat, "Claim").findViewById(R.id.buttonClaimEnvelope).performClick();
        // The server marks the envelope claimed before it credits the coins.
        assertTrue(AppHost.idleUntil(() -> {
            try { return "claimed".equals(lastMessage(bob.id, alice).optString("envelope_status")) && coins(alice) == 68; } catch (Exception e) { return false; }
        }, 15000));
        assertEquals(0, coins(bob.id));
    }

    @Test
    public void aCoinRequestIsPaidFromItsBubble() throws Exception {
        ChatFixture.Partner bob = new ChatFixture.Partner("Bob");
        String alice = TestBackend.signInNewUser("Alice");
        ChatFixture.setProfile(alice, new JSONObject().put("user_coins", 40));
        assertTrue(bob.call("requestCoins", new JSONObject().put("targetId", alice).put("amount", 30).put("note", "for the taxi")).has("result"));
        MessageActivity chat = ChatFixture.openChat("Bob");
        String pay = chat.getString(R.string.pay_request);
        assertTrue(AppHost.idleUntil(() -> ChatFixture.row(chat, pay) != null, 15000));
        TextView note = ChatFixture.row(chat, pay).findViewById(R.id.textViewRequestNote);
        assertEquals("for the taxi", note.getText().toString());
        assertEquals(View.VISIBLE, note.getVisibility());

        ChatFixture.row(chat, pay).findViewById(R.id.buttonPayRequest).performClick();
        assertTrue(AppHost.idleUntil(() -> "paid".equals(lastMessage(bob.id, alice).optString("request_status")), 15000));
        // The server marks the request paid, then moves the coins.
        assertTrue(AppHost.idleUntil(() -> {
            try { return coins(alice) == 10 && coins(bob.id) == 30; } catch (Exception e) { return false; }
        }, 15000));
    }

    @Test
    public void anEnvelopeBeyondTheBalanceIsRefusedAndMovesNothing() throws Exception {
        ChatFixture.Partner bob = new ChatFixture.Partner("Bob");
        String alice = TestBackend.signInNewUser("Alice");
        ChatFixture.setProfile(alice, new JSONObject().put("user_coins", 100));
        bob.send(alice, "hello");
        MessageActivity chat = ChatFixture.openChat("Bob");
        assertTrue(AppHost.idleUntil(() -> ChatFixture.row(chat, "hello") != null, 15000));
        View sheet = openGiftSheet(chat);

        // Alice spends coins elsewhere while the sheet is open.
        ChatFixture.setProfile(alice, new JSONObject().put("user_coins", 10));
        sheet.findViewById(R.id.chipCoin50).performClick();
        sheet.findViewById(R.id.buttonSendGift).performClick();
        assertTrue(AppHost.idleUntil(() -> sheet.findViewById(R.id.buttonSendGift).isEnabled(), 15000));
        assertEquals(chat.getString(R.string.coin_error_insufficient), ShadowToast.getTextOfLatestToast());
        assertEquals(10, coins(alice));
        assertTrue(!lastMessage(alice, bob.id).optBoolean("is_coin_envelope"));
    }

    @Test
    public void messagesToAPartnerWithAPriceCostCoinsAndOneBeyondTheBalanceIsRefused() throws Exception {
        ChatFixture.Partner bob = new ChatFixture.Partner("Bob");
        String alice = TestBackend.signInNewUser("Alice");
        ChatFixture.setProfile(alice, new JSONObject().put("user_coins", 12));
        ChatFixture.setProfile(bob.id, new JSONObject().put("message_cost_rate", 5));
        bob.send(alice, "hello");
        MessageActivity chat = ChatFixture.openChat("Bob");
        assertTrue(AppHost.idleUntil(() -> ChatFixture.row(chat, "hello") != null, 15000));
        EditText composer = chat.findViewById(R.id.editTextMessageText);
        assertTrue(AppHost.idleUntil(() -> chat.getString(R.string.send_message_cost, 5).equals(String.valueOf(composer.getHint())), 15000));

        ChatFixture.send(chat, "hi Bob");
        ChatFixture.send(chat, "how are you?");
        JSONObject charged = new JSONObject().put("user", alice).put("type", "message_cost");
        assertTrue(AppHost.idleUntil(() -> ChatFixture.rows("coin_transactions", charged).length() == 2, 15000));
        assertEquals(2, ChatFixture.messages(alice, bob.id).length());
        assertEquals(2, coins(alice));

        ChatFixture.send(chat, "still there?");
        String refused = chat.getString(R.string.message_error_insufficient_coins);
        assertTrue(AppHost.idleUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertEquals(2, ChatFixture.messages(alice, bob.id).length());
        assertEquals(2, coins(alice));
    }

    @Test
    public void swipingAMessageQuotesItInTheReply() throws Exception {
        ChatFixture.Partner bob = new ChatFixture.Partner("Bob");
        String alice = TestBackend.signInNewUser("Alice");
        bob.send(alice, "lunch at noon?");
        MessageActivity chat = ChatFixture.openChat("Bob");
        assertTrue(AppHost.idleUntil(() -> ChatFixture.row(chat, "lunch at noon?") != null, 15000));

        View row = ChatFixture.row(chat, "lunch at noon?");
        View list = chat.findViewById(R.id.recyclerViewMessageView);
        float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
        // Robolectric draws no frames: the host draws one after each move, as the display would.
        android.graphics.Canvas frame = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(list.getWidth(), list.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 12; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x + i * 30, y, 0));
            list.draw(frame);
            AppHost.idle(16);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, x + 360, y, 0));
        AppHost.idle(1000);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chatReplyChip).getVisibility());

        ChatFixture.send(chat, "sure");
        assertTrue(AppHost.idleUntil(() -> lastMessage(alice, bob.id).has("chat_message"), 15000));
        assertEquals("> Bob: lunch at noon?\n\nsure", lastMessage(alice, bob.id).getString("chat_message"));
    }

    /** Sends {@code text}; the server refuses it for moderation and Alice taps Appeal. */
    /** The showing dialog that offers the appeal (the main screen behind may show its own dialogs). */
    private static AlertDialog appealDialog(MessageActivity chat) {
        String action = chat.getString(R.string.moderation_blocked_appeal);
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && action.contentEquals(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static void appeal(MessageActivity chat, String text) {
        ChatFixture.send(chat, text);
        assertTrue(AppHost.idleUntil(() -> appealDialog(chat) != null, 15000));
        appealDialog(chat).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.idleUntil(() -> shadowOf(chat).peekNextStartedActivity() != null, 15000));
    }

    @Test
    public void aModeratedUserAppealsToTheSystemBotOrElseToSupport() throws Exception {
        ChatFixture.Partner bob = new ChatFixture.Partner("Bob");
        ChatFixture.Partner bot = new ChatFixture.Partner("Moderation");
        String alice = TestBackend.signInNewUser("Alice");
        ChatFixture.setProfile(alice, new JSONObject().put("moderation_status", "blocked"));
        TestBackend.call("PUT", "/config", new JSONObject().put("params", new JSONObject().put("system_bot_uid", "")), true);
        bob.send(alice, "hi");
        MessageActivity chat = ChatFixture.openChat("Bob");
        assertTrue(AppHost.idleUntil(() -> ChatFixture.row(chat, "hi") != null, 15000));

        appeal(chat, "hello?");
        assertEquals(SupportActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());

        TestBackend.call("PUT", "/config", new JSONObject().put("params", new JSONObject().put("system_bot_uid", bot.id)), true);
        appeal(chat, "hello again?");
        MessageActivity appeal = (MessageActivity) AppHost.follow(chat);
        assertNotNull(appeal);
        ChatFixture.send(appeal, "please review my account");
        assertTrue(AppHost.idleUntil(() -> lastMessage(alice, bot.id).has("chat_message"), 15000));
        assertEquals(0, ChatFixture.messages(alice, bob.id).length());
    }
}
