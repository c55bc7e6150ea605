package com.talrivex.xcodedevelopers.Extra;

import com.talrivex.xcodedevelopers.Chats.ChatStateManager;
import com.talrivex.xcodedevelopers.Main.Application;
import com.talrivex.xcodedevelopers.Parse.InstallationHelper;
import com.google.firebase.messaging.RemoteMessage;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.fcm.ParseFirebaseMessagingService;

public class MyFirebaseMessagingService extends ParseFirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Handle incoming remote messages.
     * Pushes from a sender whose chat is currently active in the running app are dropped;
     * everything else is passed on to Parse's push handling.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Client-side echo guard: drop the push if the foreground WebSocket is active for the sender
        if (remoteMessage.getData() != null) {
            // "sender_uid" is read first and "user_sender" is the fallback, so payloads with
            // either key reach the echo guard.
            String senderId = remoteMessage.getData().get("sender_uid");
            if (senderId == null) {
                // Check both sender_uid and user_sender
                senderId = remoteMessage.getData().get("user_sender");
            }

            // The guard applies only while the app is running and a sender id was found. Any other
            // push always goes on to Parse.
            if (senderId != null && Application.appRunning) {
                if (ChatStateManager.getInstance().isChatActiveForUser(senderId)) {
                    AppLog.d("FCM", "Push dropped — WebSocket active. MessageId: " + remoteMessage.getMessageId());
                    // Returning here skips super, so Parse does no handling at all for this push.
                    return;
                }
            }
        }

        // The log below runs after super, so it records only pushes that were not dropped.
        super.onMessageReceived(remoteMessage);
        
        if (remoteMessage.getData() != null) {
            String pushType = remoteMessage.getData().get("push_type");
            String senderId = remoteMessage.getData().get("sender_uid");
            if (senderId == null) {
                senderId = remoteMessage.getData().get("user_sender");
            }
            AppLog.i("FCM", "Push processed. Type: " + pushType + " From: " + senderId);
        }
    }

    /**
     * Called when the FCM token is refreshed.
     * After Parse handles the new token, the installation is linked to the logged-in user again.
     */
    @Override
    public void onNewToken(String token) {
        AppLog.d(TAG, "FCM token refreshed. Parse InstallationId: " + ParseInstallation.getCurrentInstallation().getInstallationId());
        // super runs first so Parse handles the new token before the installation is linked to the
        // current user.
        super.onNewToken(token);
        if (ParseUser.getCurrentUser() != null) {
            InstallationHelper.linkInstallationToUser(ParseUser.getCurrentUser());
        }
    }
}
