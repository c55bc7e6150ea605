/*
 * Stand-in for com.parse.fcm.ParseFirebaseMessagingService of the Parse FCM Android module, which
 * no registry serves. Written from the app's callers (Extra/MyFirebaseMessagingService.java
 * extends it; Parse/CustomPushReceiver.java receives what it hands on): a new FCM token goes to
 * ParseFCM.register; a received message, as Parse Server's push adapter sends it (data keys
 * "push_id", "time", "channel" and "data", the push payload as a JSON string), goes to the Parse
 * SDK's PushRouter, which drops repeats and sends the app-limited broadcast
 * com.parse.push.intent.RECEIVE with the payload in the extra com.parse.Data, the broadcast that
 * the app's ParsePushBroadcastReceiver handles.
 */
package com.parse.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.parse.PushRouter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class ParseFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "ParseFCM";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        ParseFCM.register(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        String payload = data.get("data");
        JSONObject json = null;
        if (payload != null) {
            try {
                json = new JSONObject(payload);
            } catch (JSONException e) {
                Log.e(TAG, "Ignoring push with invalid data: " + payload, e);
                return;
            }
        }
        PushRouter.getInstance().handlePush(data.get("push_id"), data.get("time"), data.get("channel"), json);
    }
}
