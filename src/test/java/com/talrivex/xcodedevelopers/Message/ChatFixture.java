package com.talrivex.xcodedevelopers.Message;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivex.xcodedevelopers.AppHost;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.TestBackend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The chat tests' partner and server state: a second user who acts through the server's functions. */
final class ChatFixture {
    private static final OkHttpClient HTTP = new OkHttpClient();

    /** A user with a complete profile whom the app is not signed in as. */
    static final class Partner {
        final String id;
        final String token;

        Partner(String name) throws Exception {
            token = TestBackend.signUp(TestBackend.newPhone(), new JSONObject().put("user_name", name)
                    .put("user_gender", "WOMAN").put("user_birthage", "28").put("user_city", "Tehran"));
            id = rows("_Session", new JSONObject().put("sessionToken", token)).getJSONObject(0).getJSONObject("user").getString("objectId");
        }

        /** Calls cloud function {@code name} as this user; returns the answer (result or error). */
        JSONObject call(String name, JSONObject params) throws Exception {
            Request request = new Request.Builder().url(AppHost.SERVER_URL + "/functions/" + name)
                    .header("X-Parse-Application-Id", "YOUR_PARSE_APP_ID").header("X-Parse-Session-Token", token)
                    .post(RequestBody.create(params.toString(), MediaType.get("application/json"))).build();
            try (Response r = HTTP.newCall(request).execute()) {
                return new JSONObject(r.body().string());
            }
        }

        /** Sends {@code to} a text as the app writes it (the server adds the receiver's chat row). */
        void send(String to, String text) throws Exception {
            JSONObject now = new JSONObject().put("__type", "Date").put("iso", java.time.Instant.now().toString());
            call("upsertObject", new JSONObject().put("className", "messages").put("objectId", UUID.randomUUID().toString())
                    .put("data", new JSONObject().put("chat_sender", id).put("chat_receiver", to).put("chat_message", text)
                            .put("chat_datesent", now).put("chat_dateseen", now).put("chat_seenchat", "no")
                            .put("delete_sender", "delete").put("delete_receiver", "delete")));
        }
    }

    private ChatFixture() {}

    /** Sets fields of users/{@code uid} with the master key. */
    static void setProfile(String uid, JSONObject fields) throws Exception {
        TestBackend.call("PUT", "/classes/users/" + uid, fields, true);
    }

    /** {@code a} and {@code b} like each other, which makes them a match on the server. */
    static void match(String a, String b) throws Exception {
        for (String[] pair : new String[][] {{a, b}, {b, a}}) {
            TestBackend.call("POST", "/functions/upsertObject", new JSONObject().put("className", "user_likes")
                    .put("objectId", com.talrivex.xcodedevelopers.Parse.ParseUtilities.buildNestedObjectId("users", pair[0], "user_likes", pair[1]).toString())
                    .put("parentClass", "users").put("parentId", pair[0]).put("data", new JSONObject().put("user_likes", pair[1])), true);
        }
    }

    /** The Chats tab, from the app's start: the splash routes the signed-in user to MainActivity. */
    static AppCompatActivity openChatsTab() {
        AppCompatActivity main = (AppCompatActivity) AppHost.startApp();
        main.findViewById(R.id.chat).performClick();
        AppHost.idle();
        return main;
    }

    /** Opens the chat with {@code name} from the Chats tab, as a tap on its row does. */
    static MessageActivity openChat(String name) {
        AppCompatActivity main = openChatsTab();
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(main).contains(name), 30000));
        RecyclerView list = main.findViewById(R.id.recyclerViewChatsView);
        list.getChildAt(0).performClick();
        return (MessageActivity) AppHost.follow(main);
    }

    /** Types {@code text} in the chat's composer and taps send. */
    static void send(MessageActivity chat, String text) {
        ((android.widget.EditText) chat.findViewById(R.id.editTextMessageText)).setText(text);
        chat.findViewById(R.id.buttonMessageSend).performClick();
    }

    /** The chat row (a direct child of the message list) that shows {@code text}, or null. */
    static android.view.View row(MessageActivity chat, String text) {
        return row(chat, text, android.view.View.NO_ID);
    }

    /** The first such row that holds view {@code viewId} (any row for NO_ID); another row's clock time, e.g. 00:03, may show the text too. */
    static android.view.View row(MessageActivity chat, String text, int viewId) {
        RecyclerView list = chat.findViewById(R.id.recyclerViewMessageView);
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        list.findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        for (android.view.View v : found) {
            while (v.getParent() != list) v = (android.view.View) v.getParent();
            if (viewId == android.view.View.NO_ID || v.findViewById(viewId) != null) return v;
        }
        return null;
    }

    /** Rows of class {@code className} matching {@code where}, oldest first, read with the master key. */
    static JSONArray rows(String className, JSONObject where) {
        try {
            return TestBackend.call("GET", "/classes/" + className + "?order=createdAt&where="
                    + java.net.URLEncoder.encode(where.toString(), "UTF-8"), null, true).getJSONArray("results");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Messages from {@code from} to {@code to}, oldest first. */
    static JSONArray messages(String from, String to) {
        try {
            return rows("messages", new JSONObject().put("chat_sender", from).put("chat_receiver", to));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
