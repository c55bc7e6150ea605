/*
 * Turns incoming Parse push broadcasts into system notifications. onPushReceive reads the payload
 * as a string map and resolves the title and body from literal fields, resource keys or a sender
 * name. It then drops the push when nothing can be displayed, when LiveQuery is connected, or when
 * a message comes from the sender whose chat is open. The push_type chooses the tap target,
 * notification id and channel, every payload pair is copied onto the tap intent, and a link action
 * is added when link_url is present. onPushOpen forwards a tap to the Parse base class only when a
 * non-empty payload string is present.
 */
package com.talrivex.xcodedevelopers.Parse;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.talrivex.xcodedevelopers.Accounts.AccountsActivity;
import com.talrivex.xcodedevelopers.Chats.ChatStateManager;
import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.BootReceiver;
import com.talrivex.xcodedevelopers.Main.Application;
import com.talrivex.xcodedevelopers.Main.MainActivity;
import com.talrivex.xcodedevelopers.Message.MessageActivity;
import com.talrivex.xcodedevelopers.Message.ViewInspector;
import com.talrivex.xcodedevelopers.Profile.OwnFeedJoin;
import com.talrivex.xcodedevelopers.Profile.ProfileActivity;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.SplashActivity;
import com.parse.ParseObject;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomPushReceiver extends ParsePushBroadcastReceiver {
    /**
     * These values are compared with the payload's push_type. An unknown or missing type falls
     * through to the link branch or the splash branch.
     */
    private static final String PUSH_TYPE_MATCH   = "match";
    private static final String PUSH_TYPE_LIKE    = "like";
    private static final String PUSH_TYPE_SUPER   = "super";
    private static final String PUSH_TYPE_VISIT   = "visit";
    private static final String PUSH_TYPE_MESSAGE = "message";
    private static final String PUSH_TYPE_PROMO   = "promo";
    private static final String PUSH_TYPE_COMMENT = "comment";
    private static final String TAG = "CustomPushReceiver";

    /**
     * Accepts the payload either as a Map extra or as a JSON object string. For JSON, each value
     * is read with optString, and keys whose value reads as "null" are skipped. Returns null for a
     * null intent, for an empty or unsupported extra, or when parsing fails.
     */
    private Map<String, String> getDataFromIntent(Intent intent) {
        if (intent == null) return null;
        try {
            Object extras = intent.getSerializableExtra("com.parse.Data");
            if (extras instanceof Map) {
                return (Map<String, String>) extras;
            } else if (extras instanceof String && !((String) extras).isEmpty()) {
                JSONObject jsonObject = new JSONObject((String) extras);
                Map<String, String> map = new HashMap<>();
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    String val = jsonObject.optString(k);
                    if (val != null && !val.equals("null")) map.put(k, val);
                }
                return map;
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Failed to extract push data", e);
        }
        return null;
    }

    /**
     * Fires a broadcast to BootReceiver when the user dismisses the notification. Using
     * notificationId as the request code gives each notification id its own PendingIntent.
     */
    private PendingIntent getDismissIntent(Context context, int notificationId) {
        Intent deleteIntent = new Intent(context, BootReceiver.class);
        deleteIntent.setAction("com.talrivex.NOTIFICATION_DISMISSED");
        return PendingIntent.getBroadcast(context, notificationId, deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Resolve a translatable string from a server-side key. Falls back to the
     * raw key if no string resource is found.
     */
    private String resolveString(Context context, String key, String argsJson) {
        if (key == null) return null;
        // getIdentifier looks the key up as a string resource name in this package and returns 0
        // when no such resource exists, in which case the raw key is shown as text.
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        if (id == 0) return key;
        if (argsJson == null || argsJson.isEmpty()) {
            try { return context.getString(id); }
            catch (android.content.res.Resources.NotFoundException e) {
                AppLog.e(TAG, "resolveString: stale key " + key, e);
                return key;
            }
        }
        try {
            // alert_args is a JSON array whose elements become format arguments in order; for
            // example, [2] fills a %d placeholder with 2.
            JSONArray arr = new JSONArray(argsJson);
            Object[] args = new Object[arr.length()];
            for (int i = 0; i < arr.length(); i++) args[i] = arr.get(i);
            return context.getString(id, args);
        } catch (Exception e) {
            AppLog.e(TAG, "Failed to parse alert_args", e);
            try { return context.getString(id); }
            catch (android.content.res.Resources.NotFoundException e2) {
                AppLog.e(TAG, "resolveString: stale key " + key, e2);
                return key;
            }
        }
    }

    @Override
    public void onPushOpen(Context context, Intent intent) {
        // Only a non-empty string payload is passed to the base class; any other tap is logged and
        // dropped.
        String data = intent == null ? null : intent.getStringExtra("com.parse.Data");
        if (data != null && !data.isEmpty()) {
            super.onPushOpen(context, intent);
            return;
        }
        AppLog.w(TAG, "onPushOpen: missing com.parse.Data, ignoring tap");
    }

    @Override
    public void onPushReceive(Context context, Intent intent) {
        Map<String, String> data = getDataFromIntent(intent);

        String pushType = null;
        String title = null;
        String alert = null;
        String senderUid = null;
        String linkUrl = null;
        String titleKey = null;
        String alertKey = null;
        String senderName = null;
        String alertArgs = null;

        if (data != null) {
            pushType = data.get("push_type");
            title = data.get("title");
            alert = data.get("alert");
            senderUid = data.get("sender_uid");
            linkUrl = data.get("link_url");
            titleKey = data.get("title_key");
            alertKey = data.get("alert_key");
            senderName = data.get("sender_name");
            alertArgs = data.get("alert_args");
        } else {
            // Without a parsable payload, the raw string extra, if present, becomes the body and
            // every other field stays null.
            alert = intent.getStringExtra("com.parse.Data");
        }

        // title_key is resolved without arguments; alert_args apply only to alert_key.
        if (title == null) title = resolveString(context, titleKey, null);
        // Prefer sender_name from the data payload, fall back to whatever we
        // resolved from title / title_key.
        if (senderName != null && !senderName.isEmpty()) {
            title = senderName;
        }
        // hasTitle is taken before the app-name fallback, so that fallback alone never makes a
        // push displayable.
        boolean hasTitle = title != null;
        if (title == null) {
            // Fall back to the app name so the user still sees a title.
            title = "Chatterly";
            try {
                title = context.getString(R.string.app_name);
            } catch (android.content.res.Resources.NotFoundException ignored) {}
        }
        if (alert == null) {
            alert = resolveString(context, alertKey, alertArgs);
        }
        // The body is set to an empty string so that isEmpty and the builder calls below never
        // receive null.
        if (alert == null) {
            alert = "";
        }

        AppLog.d(TAG,"FCM Push Received -> Type: " + pushType + " | Title: " + title + " | SenderUID: " + senderUid +
                 " | AppRunning: " + Application.appRunning + " | LQ_Connected: " + Application.liveQueryConnected);

        // For example, a payload with only push_type=like and no title, title_key, sender_name,
        // alert or alert_key is dropped here.
        if (alert.isEmpty() && !hasTitle) {
            AppLog.w(TAG,"Push received but no displayable content found.");
            return;
        }

        // While LiveQuery is connected it delivers the same events, so the
        // FCM push is dropped to avoid showing them twice.
        if (Application.liveQueryConnected) {
            AppLog.w(TAG,"DROPPING FCM Push! Reason: WebSocket is active (LiveQuery handles it). Push Type: " + pushType);
            return;
        }
        
        // Message pushes from the sender whose chat ChatStateManager reports as open are
        // suppressed.
        if (PUSH_TYPE_MESSAGE.equals(pushType) && senderUid != null) {
            if (ChatStateManager.getInstance().isChatActiveForUser(senderUid)) {
                AppLog.w(TAG,"DROPPING FCM Push! Reason: User is actively viewing chat with sender: " + senderUid);
                return;
            }
        }

        Intent displayIntent;
        int notificationId;
        String channelId;
        String channelName;
        
        // Each branch sets the tap target, notification id and channel, and the first matching
        // type wins, so a message push without sender_uid falls through to the later branches.
        if (PUSH_TYPE_MESSAGE.equals(pushType) && senderUid != null) {
            displayIntent = new Intent(context, MessageActivity.class);
            displayIntent.putExtra("user_uid", senderUid);
            displayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Later messages with the same sender_uid reuse this id, so they replace the earlier
            // notification from that sender.
            notificationId = Math.abs(senderUid.hashCode());
            channelId = "Messages";
            channelName = "Messages";
        } else if (PUSH_TYPE_MATCH.equals(pushType)) {
            displayIntent = new Intent(context, AccountsActivity.class);
            displayIntent.putExtra("tab_show", "tab_matches");
            displayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Fixed ids for match, like, super, visit and comment pushes mean each new push of a
            // type replaces the previous one of that type.
            notificationId = 1;
            channelId = "New Matches";
            channelName = "New Matches";
        } else if (PUSH_TYPE_LIKE.equals(pushType)) {
            displayIntent = new Intent(context, AccountsActivity.class);
            displayIntent.putExtra("tab_show", "tab_likes");
            displayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationId = 3;
            channelId = "New Likes";
            channelName = "New Likes";
        } else if (PUSH_TYPE_SUPER.equals(pushType)) {
            displayIntent = new Intent(context, AccountsActivity.class);
            displayIntent.putExtra("tab_show", "tab_likes");
            displayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationId = 4;
            channelId = "Super Likes";
            // Super likes post to their own channel but share the New Likes group with like
            // pushes, because setGroup uses channelName.
            channelName = "New Likes";
        } else if (PUSH_TYPE_VISIT.equals(pushType)) {
            displayIntent = new Intent(context, AccountsActivity.class);
            displayIntent.putExtra("tab_show", "tab_visitors");
            displayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationId = 5;
            channelId = "New Visits";
            channelName = "New Visits";
        } else if (PUSH_TYPE_COMMENT.equals(pushType)) {
            // Own-Feed comment push — deep-link to the owner's own profile and
            // pass the feed id parsed from link_url via the
            // `auto_open_feed_id` extra.
            displayIntent = new Intent(context, ProfileActivity.class);
            // ProfileActivity gets the current user's id, not the sender's. With no signed-in
            // user, the extra is left out.
            ParseObject cu = ParseUser.getCurrentUser();
            if (cu != null && cu.getObjectId() != null) {
                displayIntent.putExtra("user_uid", cu.getObjectId());
            }
            String feedId = OwnFeedJoin.parseFeedIdFromLink(linkUrl);
            // Traces the FCM-tap path.
            ViewInspector.event("ownPush",
                    "comment branch uid=" + (cu != null ? cu.getObjectId() : "null")
                            + " feedId=" + feedId);
            if (feedId != null) {
                displayIntent.putExtra("auto_open_feed_id", feedId);
            }
            displayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationId = 6;
            channelId = "New Feeds";
            channelName = "New Feeds";
        } else if (PUSH_TYPE_PROMO.equals(pushType) || linkUrl != null) {
            displayIntent = new Intent(context, MainActivity.class);
            displayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (linkUrl != null) {
                displayIntent.setData(Uri.parse(linkUrl));
            }
            // A clock-derived id truncates milliseconds to an int, so each promo or generic push
            // normally gets a new notification instead of replacing an older one.
            notificationId = (int) System.currentTimeMillis();
            channelId = "Uncategorised";
            // channelName is used only by setGroup here; the channel id is Uncategorised.
            channelName = "New Matches";
        } else {
            displayIntent = new Intent(context, SplashActivity.class);
            displayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationId = (int) System.currentTimeMillis();
            channelId = "Uncategorised";
            channelName = "New Matches";
        }

        // Every payload pair is copied onto the tap intent after the branch extras, so a payload
        // key such as user_uid would overwrite the value set above.
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                displayIntent.putExtra(entry.getKey(), entry.getValue());
            }
        }

        // The notification id is also the request code, so a later push with the same id updates
        // the existing PendingIntent's extras.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(context, notificationId, displayIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // On Android 8 and later, the notification appears only if a channel with this id exists.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setLargeIcon(icon);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));
        builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentTitle(title);
        builder.setContentText(alert);
        builder.setContentIntent(contentPendingIntent);
        builder.setAutoCancel(true);
        builder.setGroup(channelName);

        if (linkUrl != null) {
            Intent linkIntent;
            if (PUSH_TYPE_COMMENT.equals(pushType)) {
                // Mirror the primary tap path: comment pushes re-route to the
                // owner's profile with auto_open_feed_id. Other link pushes
                // keep ACTION_VIEW.
                linkIntent = new Intent(context, com.talrivex.xcodedevelopers.Profile.ProfileActivity.class);
                // This is the same current-user lookup as the tap intent, so both routes open the
                // same profile and feed.
                ParseObject cu = ParseUser.getCurrentUser();
                if (cu != null && cu.getObjectId() != null) {
                    linkIntent.putExtra("user_uid", cu.getObjectId());
                }
                String feedId = OwnFeedJoin.parseFeedIdFromLink(linkUrl);
                if (feedId != null) {
                    linkIntent.putExtra("auto_open_feed_id", feedId);
                }
                linkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else {
                linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
            }
            // This request code is taken from the clock, so the link action gets its own
            // PendingIntent.
            PendingIntent linkPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + 1, linkIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String linkTitle = context.getString(R.string.notification_open_link);
            // A null icon gives a text-only action button, labelled from notification_open_link.
            NotificationCompat.Action action = new NotificationCompat.Action((IconCompat) null, linkTitle, linkPendingIntent);
            builder.addAction(action);
        }

        // On Android 13+ skip posting when the notification permission
        // has not been granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Notification builtNotification = builder.build();
        // The delete intent is set on the built Notification and uses the same notificationId as
        // its request code, matching the dismiss broadcast to this notification.
        builtNotification.deleteIntent = getDismissIntent(context, notificationId);
        notificationManager.notify(notificationId, builtNotification);
    }
}
