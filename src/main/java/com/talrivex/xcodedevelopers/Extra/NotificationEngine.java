/*
 * Posts Android notifications for matches, likes, super likes, profile visits, chat messages and
 * comments on the current user's own feeds, all driven by LiveData lists from SocialRepository.
 * start() creates the channels, records the current user and attaches observeForever observers;
 * stop() detaches them and clears every tracking map and flag, so a restart for another user must
 * go through stop() first. Each handler treats its first emission as a baseline and records object
 * IDs with timestamps without notifying. On later emissions it notifies only for unseen IDs or
 * newer timestamps, and only while the live query is connected. Each post waits for an
 * asynchronous profile lookup that reads the user's alert settings, and notifySafely checks the
 * Android 13 permission before posting.
 */
package com.talrivex.xcodedevelopers.Extra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.talrivex.xcodedevelopers.Accounts.AccountsActivity;
import com.talrivex.xcodedevelopers.Chats.ChatStateManager;
import com.talrivex.xcodedevelopers.Chats.ChatsClass;
import com.talrivex.xcodedevelopers.Feeds.FeedRepository;
import com.talrivex.xcodedevelopers.Main.Application;
import com.talrivex.xcodedevelopers.Main.MainActivity;
import com.talrivex.xcodedevelopers.Message.MessageActivity;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.talrivex.xcodedevelopers.Profile.ProfileActivity;
import com.talrivex.xcodedevelopers.Profile.UserRepository;
import com.talrivex.xcodedevelopers.R;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One process-wide instance, reached through getInstance(), whose fields are shared by the
 * LiveData observers and the asynchronous profile and feed callbacks that run later.
 */
public class NotificationEngine {
	/**
	 * Static so the static dismissNotification can reach the running engine; it stays null until
	 * getInstance() is first called.
	 */
	private static NotificationEngine sInstance;

	/**
	 * Application context set by start(); while it is null the dismiss methods return without
	 * doing anything.
	 */
	private Context context;

	// Channel IDs for Android 8.0+
	public static final String CHANNEL_ID_1 = "New Matches";
	/**
	 * Each channel ID is also passed to setGroup, so notifications of one kind bundle together; on
	 * Android 8.0+ a changed ID registers a new channel instead of altering the existing one.
	 */
	public static final String CHANNEL_ID_2 = "Messages";
	public static final String CHANNEL_ID_3 = "New Likes";
	public static final String CHANNEL_ID_4 = "Super Likes";
	public static final String CHANNEL_ID_5 = "New Visits";
	public static final String CHANNEL_GROUP_1 = "New Matches";
	public static final String CHANNEL_GROUP_2 = "Messages";
	public static final String CHANNEL_GROUP_3 = "New Likes";
	public static final String CHANNEL_GROUP_4 = "Super Likes";
	public static final String CHANNEL_GROUP_5 = "New Visits";

	/**
	 * Shared static manager, rebuilt from the context by every Show method and lazily by the
	 * dismiss methods; dismissNotification uses it only if one of those has already set it.
	 */
	public static NotificationManagerCompat notificationManagerCompat;

	// Notification IDs
	public static final int NOTIFICATION_ID_MATCH = 1;
	/**
	 * Fixed IDs mean a second post of the same kind replaces the first, so at most one match,
	 * likes, super like or visits notification is visible; chats instead use per-sender IDs from
	 * getChatNotificationId, bundled under this summary ID.
	 */
	public static final int NOTIFICATION_ID_CHAT_SUMMARY = 2; // Summary ID - used as group summary
	public static final int NOTIFICATION_ID_LIKES = 3;
	public static final int NOTIFICATION_ID_SUPER = 4;
	public static final int NOTIFICATION_ID_VISITS = 5;

	// 30-second cooldown for visit notification bursts
	private long lastVisitNotificationTime = 0;
	/**
	 * Checked in ShowNotificationVisits: a visit notification posted at t=100000 ms blocks every
	 * further one until t=130000 ms.
	 */
	private static final long VISIT_NOTIFICATION_COOLDOWN_MS = 30000; // 30 seconds

	/**
	 * Maps a match objectId to its user_matched time in ms, or 0 when the date is missing; a newer
	 * time for the same ID counts as a new event.
	 */
	private final Map<String, Long> notifiedMatches = new ConcurrentHashMap<>();

	private final Map<String, Long> notifiedLikes = new ConcurrentHashMap<>();
	/**
	 * notifiedVisits is keyed by visitor user ID and its value is always 0L, so only the key's
	 * presence matters; notifiedChats maps a chat objectId to its last notified user_datesent
	 * time.
	 */
	private final Map<String, Long> notifiedVisits = new ConcurrentHashMap<>();
	private final Map<String, Long> notifiedChats = new ConcurrentHashMap<>();
	/**
	 * While a flag is false, the next emission of that kind is only recorded as a baseline and
	 * never notifies; stop() sets them all back to false.
	 */
	private boolean matchInitialized = false;
	private boolean likesInitialized = false;
	private boolean visitsInitialized = false;
	private boolean chatsInitialized = false;
	/**
	 * Stops start() from attaching observers twice and lets the feed-scope callback ignore results
	 * that arrive after stop().
	 */
	private boolean isRunning = false;
	private String currentUserId;

	// LiveData observer tools
	private Observer matchObserver;
	private Observer incomingLikesObserver;
	private Observer visitsObserver;
	private Observer chatsObserver;

	private NotificationEngine() {}

	/**
	 * Synchronized so two threads calling at once cannot each create an instance.
	 */
	public static synchronized NotificationEngine getInstance() {
		if (sInstance == null) {
			sInstance = new NotificationEngine();
		}
		return sInstance;
	}

	/**
	 * Counts the chats that have an unread value other than null or "0" and were last sent by
	 * someone other than ownerUserId. A null list gives 0. ownerUserId must not be null once an
	 * unread entry is reached.
	 */
	public static int countUnreadChats(List<ParseObject> chatObjects, String ownerUserId) {
		int count = 0;
		if (chatObjects == null) {
			return count;
		}
		for (ParseObject chatObject : chatObjects) {
			// Objects that fail conversion come back null and are skipped; for three chats with
			// unread "2" from another user, unread "0", and unread "1" last sent by the owner, the
			// count is 1.
			ChatsClass chatsClass = ParseUtilities.toObjectSafely(chatObject, ChatsClass.class);
			if (chatsClass == null || chatsClass.getUser_unread() == null || chatsClass.getUser_unread().equals("0")) {
				continue;
			}
			String senderId = chatsClass.getUser_sender();
			if (!ownerUserId.equals(senderId)) {
				count++;
			}
		}
		return count;
	}

	// Utility helper for consistently mapping a string into a positive integer
	public static int getChatNotificationId(String targetUserId) {
		// The same user ID always yields the same number, so a newer message from one sender
		// replaces that sender's notification and dismissChatForUser can cancel it by ID.
		return Math.abs(targetUserId.hashCode());
	}

	// Returns a PendingIntent that fires when the user swipes (dismisses) a
	// notification
	private PendingIntent getDismissIntent() {
		// Every posted notification uses this as its delete intent, so BootReceiver is told about
		// swipes through this action string.
		Intent dismissIntent = new Intent(context, BootReceiver.class);
		dismissIntent.setAction("com.talrivex.NOTIFICATION_DISMISSED");
		// The request code comes from the current time cast to int, so it changes between calls
		// made at different milliseconds.
		return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), dismissIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Paints an opaque oval the size of the bitmap, then draws the source with SRC_IN so only
	 * pixels inside the oval remain; a non-square input gives an ellipse. The input is recycled,
	 * so each caller decodes a fresh logo bitmap before passing it in.
	 */
	private Bitmap CircleBitmap(Bitmap bitmap) {

		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		// Only the alpha of this colour matters for SRC_IN masking; the red itself never shows.
		final int color = 0xffff0000;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Starting fully transparent keeps the corners outside the oval transparent in the result.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawOval(rectF, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		bitmap.recycle();

		return output;
	}

	/**
	 * Cancels the four fixed social IDs only; chat notifications and the feed-comment ID 6 are not
	 * touched here.
	 */
	public synchronized void dismissSocialNotifications() {
		if (context == null)
			return;
		if (notificationManagerCompat == null && context != null) {
			notificationManagerCompat = NotificationManagerCompat.from(context);
		}
		if (notificationManagerCompat == null)
			return;
		try {
			notificationManagerCompat.cancel(NOTIFICATION_ID_MATCH);
			notificationManagerCompat.cancel(NOTIFICATION_ID_LIKES);
			notificationManagerCompat.cancel(NOTIFICATION_ID_SUPER);
			notificationManagerCompat.cancel(NOTIFICATION_ID_VISITS);
		} catch (Exception e) {
			AppLog.w("Application_Notify", "Failed to cancel social notifications: " + e.getMessage());
		}
	}

	/**
	 * Removes only the group summary, creating the manager lazily if no notification has been
	 * shown yet.
	 */
	public synchronized void dismissChatSummary() {
		if (context == null)
			return;
		if (notificationManagerCompat == null && context != null) {
			notificationManagerCompat = NotificationManagerCompat.from(context);
		}
		if (notificationManagerCompat == null)
			return;
		try {
			notificationManagerCompat.cancel(NOTIFICATION_ID_CHAT_SUMMARY);
		} catch (Exception e) {
			AppLog.w("Application_Notify", "Failed to cancel chat summary notification: " + e.getMessage());
		}
	}

	/**
	 * Cancels the sender's own notification, then asks the server whether anything is still unread
	 * and drops the summary only if the total is zero. If start() never set currentUserId, it
	 * falls back to the logged-in Parse user, and with neither the summary check is skipped.
	 */
	public synchronized void dismissChatForUser(String userId) {
		if (userId == null || context == null) {
			return;
		}
		if (notificationManagerCompat == null && context != null) {
			notificationManagerCompat = NotificationManagerCompat.from(context);
		}
		if (notificationManagerCompat == null) {
			return;
		}
		try {
			notificationManagerCompat.cancel(getChatNotificationId(userId));
		} catch (Exception e) {
			AppLog.w("Application_Notify", "Failed to cancel chat notification for " + userId + ": " + e.getMessage());
		}
		String ownerId = currentUserId;
		if (ownerId == null) {
			ParseObject currentUser = ParseUser.getCurrentUser();
			if (currentUser != null) {
				ownerId = currentUser.getObjectId();
			}
		}
		dismissChatSummaryIfNoUnread(ownerId);
	}

	/**
	 * Covers the four social IDs and the chat summary, but not per-sender chat notifications or
	 * the feed-comment notification.
	 */
	public synchronized void dismissAllNotifications() {
		dismissSocialNotifications();
		dismissChatSummary();
	}

	/**
	 * Does nothing before start() has set a context, or before any show or dismiss method has
	 * created the manager.
	 */
	public static void dismissNotification(int id) {
		if (sInstance == null || sInstance.context == null)
			return;
		if (notificationManagerCompat != null) {
			try {
				notificationManagerCompat.cancel(id);
			} catch (Exception e) {
				AppLog.w("Application_Notify", "Failed to cancel notification " + id + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Below API 33 it posts directly; on API 33+ without POST_NOTIFICATIONS it logs and drops the
	 * notification. It relies on the caller having set notificationManagerCompat, which every Show
	 * method does first.
	 */
	private void notifySafely(int id, Notification notification) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(context,
					android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				AppLog.e("Application_Notify",
						"SILENT ABORT: POST_NOTIFICATIONS permission is MISSING! Android 13+ blocked the notification.");
				return;
			}
		}
		notificationManagerCompat.notify(id, notification);
	}

	/**
	 * Builds the per-sender message notification and the shared InboxStyle summary, then posts
	 * both in the same chat group.
	 */
	private void ShowNotificationChats(final String user_name, final String user_message, final String user_uid,
			int notifId, Class targetActivity) {

		// Define action when notification is selected
		Intent resultIntent = new Intent(context, targetActivity);
		// The sender's user ID travels to the target activity under this extra.
		resultIntent.putExtra("user_uid", user_uid);
		// NEW_TASK is required because the intent is started from the application context;
		// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity instead of
		// stacking another one.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code per sender so each chat notification keeps its own target
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notifId, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// The summary opens MainActivity rather than a single conversation, since it stands for
		// several senders.
		Intent mainActivity = new Intent(context, MainActivity.class);
		PendingIntent summaryPendingIntent = PendingIntent.getActivity(context, 0, mainActivity,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);

		notificationManagerCompat = NotificationManagerCompat.from(context);

		NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(context, CHANNEL_ID_2);

		int setIcon = setNotificationIcon();
		notificationCompat.setSmallIcon(setIcon);
		notificationCompat.setLargeIcon(CircleBitmap(bm));
		notificationCompat.setStyle(new NotificationCompat.BigTextStyle());
		notificationCompat.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
		notificationCompat.setPriority(NotificationCompat.PRIORITY_HIGH);
		notificationCompat.setContentTitle(user_name);
		notificationCompat.setContentText(user_message);
		notificationCompat.setContentIntent(pendingIntent);
		notificationCompat.setAutoCancel(true);
		// The child and the summary share this group key, which lets Android fold them under the
		// summary.
		notificationCompat.setGroup(CHANNEL_ID_2);
		notificationCompat.setDeleteIntent(getDismissIntent());

		Notification notification = notificationCompat.build();

		// 2. Prepare Grouping Summary (Always use NOTIFICATION_ID_CHAT_SUMMARY so they
		// match!)
		NotificationCompat.Builder summary = new NotificationCompat.Builder(context, CHANNEL_ID_2);
		int setIconSummary = setNotificationIcon();
		summary.setSmallIcon(setIconSummary);

		NotificationCompat.InboxStyle sumStyle = new NotificationCompat.InboxStyle();
		// Inbox Style mutator
		sumStyle.setBigContentTitle(context.getString(R.string.channel_name_messages));
		sumStyle.setSummaryText(context.getString(R.string.channel_name_messages));
		summary.setStyle(sumStyle);
		summary.setPriority(NotificationCompat.PRIORITY_HIGH);
		summary.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
		summary.setGroup(CHANNEL_ID_2);
		summary.setGroupSummary(true);
		summary.setAutoCancel(true);
		// The summary is reposted for every new message, and this keeps each repost from sounding
		// or vibrating again.
		summary.setOnlyAlertOnce(true);
		// Reads unreadChatCount as stored by handleChatsEvent from the latest emission, which may
		// be newer than the message that triggered this call.
		summary.setNumber(unreadChatCount);
		summary.setContentIntent(summaryPendingIntent);
		summary.setDeleteIntent(getDismissIntent());

		Notification summaryNotif = summary.build();

		// The child is posted before the summary so the group has a member when the summary
		// arrives.
		notifySafely(notifId, notification);
		notifySafely(NOTIFICATION_ID_CHAT_SUMMARY, summaryNotif);
	}

	/**
	 * Likes and super likes target the same activity with request code 0 and the same extras, so
	 * they resolve to one shared PendingIntent; FLAG_UPDATE_CURRENT would overwrite the extras if
	 * one of them changed.
	 */
	private void ShowNotificationLikes() {
		// Standard notification blocks
		Intent resultIntent = new Intent(context, AccountsActivity.class);
		resultIntent.putExtra("tab_show", "tab_likes");
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
		notificationManagerCompat = NotificationManagerCompat.from(context);
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID_3);

		int setIcon = setNotificationIcon();
		notification.setSmallIcon(setIcon);
		notification.setLargeIcon(CircleBitmap(bm));
		notification.setStyle(new NotificationCompat.BigTextStyle());
		notification.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
		notification.setPriority(NotificationCompat.PRIORITY_HIGH);
		notification.setContentTitle(context.getString(R.string.you_have_new_likes));
		notification.setContentText(context.getString(R.string.someone_liked_you_tap_here_to_find_out_who));
		notification.setContentIntent(pendingIntent);
		notification.setAutoCancel(true);
		notification.setGroup(CHANNEL_ID_3);
		notification.setDeleteIntent(getDismissIntent());

		notifySafely(NOTIFICATION_ID_LIKES, notification.build());
	}

	private void ShowNotificationSuper() {
		Intent resultIntent = new Intent(context, AccountsActivity.class);
		resultIntent.putExtra("tab_show", "tab_likes");
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
		notificationManagerCompat = NotificationManagerCompat.from(context);
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID_4);

		int setIcon = setNotificationIcon();
		notification.setSmallIcon(setIcon);
		notification.setLargeIcon(CircleBitmap(bm));
		notification.setStyle(new NotificationCompat.BigTextStyle());
		notification.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
		notification.setPriority(NotificationCompat.PRIORITY_HIGH);
		notification.setContentTitle(context.getString(R.string.you_have_new_super_like));
		notification.setContentText(context.getString(R.string.someone_super_liked_you_tap_here_to_find_out));
		notification.setContentIntent(pendingIntent);
		notification.setAutoCancel(true);
		notification.setGroup(CHANNEL_ID_4);
		notification.setDeleteIntent(getDismissIntent());

		notifySafely(NOTIFICATION_ID_SUPER, notification.build());
	}

	/**
	 * Request code 1 keeps this PendingIntent apart from the likes one; with a shared code,
	 * FLAG_UPDATE_CURRENT would overwrite tab_show and one of the two would open the wrong tab.
	 */
	private void ShowNotificationMatch() {
		Intent resultIntent = new Intent(context, AccountsActivity.class);
		resultIntent.putExtra("tab_show", "tab_matches");
		PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID_MATCH, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
		notificationManagerCompat = NotificationManagerCompat.from(context);
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID_1);

		int setIcon = setNotificationIcon();
		notification.setSmallIcon(setIcon);
		notification.setLargeIcon(CircleBitmap(bm));
		notification.setStyle(new NotificationCompat.BigTextStyle());
		notification.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
		notification.setPriority(NotificationCompat.PRIORITY_HIGH);
		notification.setContentTitle(context.getString(R.string.you_have_new_match));
		notification.setContentText(context.getString(R.string.someone_matched_you_tap_here_to_find_out_who));
		notification.setContentIntent(pendingIntent);
		notification.setAutoCancel(true);
		notification.setGroup(CHANNEL_ID_1);
		notification.setDeleteIntent(getDismissIntent());

		notifySafely(NOTIFICATION_ID_MATCH, notification.build());
	}

	/**
	 * The cooldown timestamp is set before posting, so a drop caused by the missing permission
	 * still starts a 30-second window.
	 */
	private void ShowNotificationVisits() {
		// 30-second cooldown: drop visit notifications during bursts
		long now = System.currentTimeMillis();
		if (now - lastVisitNotificationTime < VISIT_NOTIFICATION_COOLDOWN_MS) {
			AppLog.w("Application_Notify", "DROPPING visit notification: within cooldown ("
					+ (now - lastVisitNotificationTime) + "ms since last)");
			return;
		}
		lastVisitNotificationTime = now;

		Intent resultIntent = new Intent(context, AccountsActivity.class);
		resultIntent.putExtra("tab_show", "tab_visitors");
		// Request code 5 keeps the visitors tab extra from being overwritten by the other
		// AccountsActivity intents.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID_VISITS, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
		notificationManagerCompat = NotificationManagerCompat.from(context);
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID_5);

		int setIcon = setNotificationIcon();
		notification.setSmallIcon(setIcon);
		notification.setLargeIcon(CircleBitmap(bm));
		notification.setStyle(new NotificationCompat.BigTextStyle());
		notification.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
		notification.setPriority(NotificationCompat.PRIORITY_HIGH);
		notification.setContentTitle(context.getString(R.string.you_have_new_visitor));
		notification.setContentText(context.getString(R.string.someone_visited_you_tap_here_to_find_out_who));
		notification.setContentIntent(pendingIntent);
		notification.setAutoCancel(true);
		notification.setGroup(CHANNEL_ID_5);
		notification.setDeleteIntent(getDismissIntent());

		notifySafely(NOTIFICATION_ID_VISITS, notification.build());
	}

	/**
	 * Returns early if already running. With no logged-in user, the context and channels are set
	 * up but isRunning stays false, so a later call tries again.
	 */
	public synchronized void start(Context context) {
		if (isRunning)
			return;
		// The application context is kept so the singleton never holds on to an activity.
		this.context = context.getApplicationContext();

		NotificationChannels();

		ParseObject currentUser = ParseUser.getCurrentUser();
		if (currentUser == null)
			return;
		currentUserId = currentUser.getObjectId();

		// Observers must exist before they are attached below; the create methods reuse instances
		// from an earlier start.
		createMatchObserver();
		createIncomingLikesObserver();
		createVisitsObserver();
		createChatsObserver();
		// The feed-comment observer is only created here; refreshFeedCommentScope attaches it once
		// the feed IDs are known.
		createFeedCommentsObserver();

		// ── LiveData + observeForever() ──
		// NotificationEngine is an application-level singleton and not a
		// LifecycleOwner, so its observers are attached with observeForever().

		SocialRepository.getInstance().observeMatchesLive(currentUserId).observeForever(matchObserver);
		SocialRepository.getInstance().observeIncomingLikesLive(currentUserId).observeForever(incomingLikesObserver);
		SocialRepository.getInstance().observeVisitsLive(currentUserId).observeForever(visitsObserver);
		SocialRepository.getInstance().observeChatsLive(currentUserId).observeForever(chatsObserver);

		// Set before refreshFeedCommentScope, because that method returns immediately while
		// isRunning is false.
		isRunning = true;
		refreshFeedCommentScope();

		AppLog.d("NotificationEngine", "start() complete. Observers attached for user " + currentUserId);
	}

	// ── Feed-comment scope ──
	// Feed comment LiveQueries are scoped to the current user's own feed IDs.
	// Those feed IDs are not available until findMyFeedIds() returns, so the
	// subscription is rebuilt asynchronously. If a rebuild query fails, the
	// previous scope is kept.
	public synchronized void refreshFeedCommentScope() {
		// Also callable from outside after the user's feeds change; it does nothing while the
		// engine is stopped.
		if (!isRunning || currentUserId == null) {
			return;
		}
		final String uid = currentUserId;
		FeedRepository.getInstance().findMyFeedIds(uid, new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> feeds, ParseException e) {
				// The query may finish after stop() or after a restart for another user; a result
				// for a stale uid is dropped.
				if (!isRunning || !uid.equals(currentUserId)) {
					return;
				}
				ArrayList<ParseObject> pointers = new ArrayList<>();
				if (e != null || feeds == null) {
					AppLog.w("Application_Observer", "Feed-comment scope unreadable; keeping previous scope");
					return;
				}
				for (ParseObject f : feeds) {
					if (f != null && f.getObjectId() != null) {
						// Pointers to the feeds class, by objectId, are the scope the comment
						// query is built from.
						pointers.add(ParseObject.createWithoutData("feeds", f.getObjectId()));
					}
				}
				try {
					if (feedCommentsLiveData != null && feedCommentsObserver != null) {
						feedCommentsLiveData.removeObserver(feedCommentsObserver);
					}
				} catch (Exception ignored) {
				}
				// A new LiveData replaces the old one. Resetting the flag makes its first emission
				// a baseline, while entries already in notifiedFeedComments are kept.
				feedCommentsLiveData = SocialRepository.getInstance().observeMyFeedComments(pointers);
				feedCommentsInitialized = false;
				if (feedCommentsLiveData != null && feedCommentsObserver != null) {
					feedCommentsLiveData.observeForever(feedCommentsObserver);
				}
			}
		});
	}

	public synchronized void stop() {
		if (!isRunning)
			return;

		// ── removeObserver() ──
		// Must match observeForever() used in start().
		try {
			// Each LiveData is looked up again by the same user ID, and errors are swallowed so
			// one failed removal does not skip the rest.
			if (currentUserId != null && matchObserver != null)
				SocialRepository.getInstance().observeMatchesLive(currentUserId).removeObserver(matchObserver);
		} catch (Exception ignored) {
		}
		try {
			if (currentUserId != null && incomingLikesObserver != null)
				SocialRepository.getInstance().observeIncomingLikesLive(currentUserId)
						.removeObserver(incomingLikesObserver);
		} catch (Exception ignored) {
		}
		try {
			if (currentUserId != null && visitsObserver != null)
				SocialRepository.getInstance().observeVisitsLive(currentUserId).removeObserver(visitsObserver);
		} catch (Exception ignored) {
		}
		try {
			if (currentUserId != null && chatsObserver != null)
				SocialRepository.getInstance().observeChatsLive(currentUserId).removeObserver(chatsObserver);
		} catch (Exception ignored) {
		}
		try {
			if (feedCommentsLiveData != null && feedCommentsObserver != null) {
				feedCommentsLiveData.removeObserver(feedCommentsObserver);
			}
		} catch (Exception ignored) {
		}

		// Clear the tracked notification state
		notifiedMatches.clear();
		notifiedLikes.clear();
		notifiedVisits.clear();
		notifiedChats.clear();
		notifiedFeedComments.clear();
		matchInitialized = false;
		likesInitialized = false;
		visitsInitialized = false;
		chatsInitialized = false;
		feedCommentsInitialized = false;
		feedCommentsLiveData = null;
		previousChatCount = 0;

		// Resetting the cooldown lets the first visit after a restart notify immediately.
		lastVisitNotificationTime = 0;

		isRunning = false;
		AppLog.d("NotificationEngine", "stop() complete.");
	}

	private void createMatchObserver() {
		if (matchObserver != null)
			return;
		// LiveData delivers an untyped value here, so the cast to List<ParseObject> is unchecked.
		matchObserver = matches -> handleMatchEvent((List<ParseObject>) matches);
	}

	private void createIncomingLikesObserver() {
		if (incomingLikesObserver != null)
			return;
		incomingLikesObserver = likes -> handleIncomingLikesEvent((List<ParseObject>) likes);
	}

	private void createVisitsObserver() {
		if (visitsObserver != null)
			return;
		visitsObserver = visits -> handleVisitsEvent((List<ParseObject>) visits);
	}

	private void createChatsObserver() {
		if (chatsObserver != null)
			return;
		chatsObserver = chats -> handleChatsEvent((List<ParseObject>) chats);
	}

	/**
	 * Example: the baseline records chat A with datesent 1000. A later emission with A at 2000,
	 * unread and sent by someone else, notifies and stores 2000; a repeat emission at 2000 is
	 * dropped.
	 */
	private void handleChatsEvent(List<ParseObject> chats) {
		if (chats == null)
			return;
		if (!chatsInitialized) {
			previousChatCount = chats.size();
			for (ParseObject obj : chats) {
				Date dateSentObj = obj.getDate("user_datesent");
				long dateSent = dateSentObj != null ? dateSentObj.getTime() : 0;
				notifiedChats.put(obj.getObjectId(), dateSent);
			}
			chatsInitialized = true;
			return;
		}

		// Stored timestamps are left unchanged while disconnected, so a chat that changed in that
		// time still counts as newer on the next connected emission.
		if (!Application.liveQueryConnected) {
			AppLog.w("Application_Observer", "DROPPING chats event because liveQueryConnected is false (FCM will handle it)!");
			previousChatCount = chats.size();
			return;
		}

		// Computed over the whole list before notifying; when nothing is unread from others, the
		// chat summary is removed.
		// The count is also stored before notifying: with the sender's profile cached, the loop
		// below posts the notification, summary included, before it ends.
		unreadChatCount = countUnreadChats(chats, currentUserId);
		// Decided before the loop, so the summary is dismissed only when no chat in this emission
		// is unread from another user.
		boolean hasUnread = unreadChatCount > 0;
		for (ParseObject obj : chats) {
			ChatsClass chatObj = ParseUtilities.toObjectSafely(obj, ChatsClass.class);
			if (chatObj == null || chatObj.getUser_unread() == null || chatObj.getUser_unread().equals("0")) {
				continue;
			}
			String senderId = chatObj.getUser_sender();
			// currentUserId is non-null here, because start() returns before attaching observers
			// when there is no user.
			if (currentUserId.equals(senderId)) {
				continue; // No alert for ourselves!
			}

			// Notify only when the message date is newer than the last notified one.
			String objId = obj.getObjectId();
			Date dateSentObj = obj.getDate("user_datesent");
			long currentDateSent = dateSentObj != null ? dateSentObj.getTime() : 0;
			Long lastNotifiedDate = notifiedChats.get(objId);

			// A missing date counts as 0, so a chat without user_datesent notifies once and then
			// never again.
			if (lastNotifiedDate == null || currentDateSent > lastNotifiedDate) {
				// New message detected or a newer message after a previous notification
				notifiedChats.put(objId, currentDateSent);

				// sender holds the message text and sendername the sender's user ID, matching the
				// parameter order of CheckNotificationsChats.
				String sender = chatObj.getUser_message();
				String sendername = chatObj.getUser_sender();
				CheckNotificationsChats(currentUserId, sender, sendername);
			} else {
				AppLog.w("Application_Observer", "DROPPING NOTIFICATION -> Already notified for this message state (lastNotified >= dateSent).");
			}
		}

		if (!hasUnread) {
			dismissChatSummary();
		}

		previousChatCount = chats.size();
	}

	private void handleMatchEvent(List<ParseObject> matches) {
		if (matches == null)
			return;
		if (!matchInitialized) {
			for (ParseObject m : matches) {
				Date dateObj = m.getDate("user_matched");
				long time = dateObj != null ? dateObj.getTime() : 0;
				notifiedMatches.put(m.getObjectId(), time);
			}
			matchInitialized = true;
			return;
		}

		if (!Application.liveQueryConnected) {
			AppLog.w("Application_Observer", "DROPPING match event because liveQueryConnected is false (FCM will handle it)!");
			return;
		}

		for (ParseObject m : matches) {
			String objId = m.getObjectId();
			Date dateObj = m.getDate("user_matched");
			long matchedDate = dateObj != null ? dateObj.getTime() : 0;
			Long lastNotifiedDate = notifiedMatches.get(objId);
			if (lastNotifiedDate == null || matchedDate > lastNotifiedDate) {
				notifiedMatches.put(objId, matchedDate);
				// The current user's own profile is fetched for each new match to read its alert
				// setting; onError does nothing, so a failed lookup posts nothing. Several new
				// matches in one emission post under the same ID, each replacing the last.
				UserRepository.getInstance().getProfileById(currentUserId, new UserRepository.ProfileCallback() {
					@Override
					public void onProfileLoaded(ParseObject profile) {
						if ("yes".equals(profile.getString("alert_match"))) {
							ShowNotificationMatch();
						}
					}

					@Override
					public void onError(ParseException e) {
					}
				});
			}
		}
	}

	private void handleIncomingLikesEvent(List<ParseObject> likes) {
		if (likes == null)
			return;
		if (!likesInitialized) {
			for (ParseObject l : likes) {
				Date dateObj = l.getDate("user_liked");
				long time = dateObj != null ? dateObj.getTime() : 0;
				notifiedLikes.put(l.getObjectId(), time);
			}
			likesInitialized = true;
			return;
		}

		if (!Application.liveQueryConnected) {
			AppLog.w("Application_Observer", "DROPPING likes event because liveQueryConnected is false (FCM will handle it)!");
			return;
		}

		for (ParseObject l : likes) {
			String objId = l.getObjectId();
			Date dateObj = l.getDate("user_liked");
			long likedDate = dateObj != null ? dateObj.getTime() : 0;
			Long lastNotifiedDate = notifiedLikes.get(objId);
			if (lastNotifiedDate == null || likedDate > lastNotifiedDate) {
				notifiedLikes.put(objId, likedDate);
				// A user_super value of "yes" sends the event to the super-like channel and its
				// alert_super setting; any other value, including null, counts as a normal like.
				final String isSuper = l.getString("user_super");
				UserRepository.getInstance().getProfileById(currentUserId, new UserRepository.ProfileCallback() {
					@Override
					public void onProfileLoaded(ParseObject profile) {
						if ("yes".equals(isSuper)) {
							if ("yes".equals(profile.getString("alert_super"))) {
								ShowNotificationSuper();
							}
						} else {
							if ("yes".equals(profile.getString("alert_likes"))) {
								ShowNotificationLikes();
							}
						}
					}

					@Override
					public void onError(ParseException e) {
					}
				});
			}
		}
	}

	/**
	 * Visits are keyed by visitor ID rather than by visit object, so a repeat visit by the same
	 * person never notifies again until stop() clears the map.
	 */
	private void handleVisitsEvent(List<ParseObject> visits) {
		if (visits == null)
			return;
		if (!visitsInitialized) {
			for (ParseObject v : visits) {
				String visitorId = v.getString("user_visitor");
				if (visitorId != null) {
					notifiedVisits.put(visitorId, 0L);
				}
			}
			visitsInitialized = true;
			return;
		}

		if (!Application.liveQueryConnected) {
			AppLog.w("Application_Observer", "DROPPING visits event because liveQueryConnected is false (FCM will handle it)!");
			return;
		}

		for (ParseObject v : visits) {
			String visitorId = v.getString("user_visitor");
			if (visitorId == null || notifiedVisits.containsKey(visitorId))
				continue;
			// The visitor is recorded before the profile lookup, so a failed lookup or a drop from
			// the cooldown still marks them as seen.
			notifiedVisits.put(visitorId, 0L);
			UserRepository.getInstance().getProfileById(currentUserId, new UserRepository.ProfileCallback() {
				@Override
				public void onProfileLoaded(ParseObject profile) {
					if ("yes".equals(profile.getString("alert_visits"))) {
						ShowNotificationVisits();
					}
				}

				@Override
				public void onError(ParseException e) {
				}
			});
		}
	}

	/**
	 * Attached to feedCommentsLiveData by refreshFeedCommentScope and detached again by stop() or
	 * the next refresh.
	 */
	private Observer feedCommentsObserver;
	// Current feed-comment LiveData, kept so its observer can be removed
	private LiveData feedCommentsLiveData;
	// track by objectId -> last comment_date timestamp handled.
	private final Map<String, Long> notifiedFeedComments = new ConcurrentHashMap<>();
	private boolean feedCommentsInitialized = false;

	private void createFeedCommentsObserver() {
		if (feedCommentsObserver != null)
			return;
		feedCommentsObserver = comments -> handleFeedCommentsEvent((List<ParseObject>) comments);
	}

	private void handleFeedCommentsEvent(List<ParseObject> comments) {
		if (comments == null)
			return;
		if (!feedCommentsInitialized)

		{
			// Null entries are skipped here and in the notify loop below.
			for (ParseObject c : comments) {
				if (c == null)
					continue;
				// Pre-populate with the comment date so we don't re-notify old comments.
				Date dateObj = c.getDate("comment_date");
				long commentDate = dateObj != null ? dateObj.getTime() : 0;
				notifiedFeedComments.put(c.getObjectId(), commentDate);
			}
			feedCommentsInitialized = true;
			return;
		}

		if (!Application.liveQueryConnected) {
			AppLog.w("Application_Observer",
					"DROPPING feed-comment event because liveQueryConnected is false (FCM will handle it)!");
			return;
		}

		for (ParseObject c : comments) {
			if (c == null)
				continue;
			String objId = c.getObjectId();
			Date dateObj = c.getDate("comment_date");
			long commentDate = dateObj != null ? dateObj.getTime() : 0;
			Long lastNotifiedDate = notifiedFeedComments.get(objId);
			// The timestamp check and the put come before the author check, so the user's own
			// comments are recorded as handled too.
			if (lastNotifiedDate != null && commentDate <= lastNotifiedDate)
				continue;
			notifiedFeedComments.put(objId, commentDate);

			// Don't notify the author about their own comments.
			String commenter = c.getString("comment_user");
			if (commenter != null && commenter.equals(currentUserId))
				continue;

			ParseObject parentFeed = c.getParseObject("parentObject");
			String feedId = parentFeed != null ? parentFeed.getObjectId() : null;
			if (feedId == null)
				continue;
			String snippet = c.getString("comment_text");
			// A 200-character comment becomes its first 120 characters plus "...", 123 characters
			// in all.
			if (snippet != null && snippet.length() > 120)
				snippet = snippet.substring(0, 120) + "...";
			final String preview = snippet != null ? snippet : "";
			final String feedId2 = feedId;
			UserRepository.getInstance().getProfileById(currentUserId, new UserRepository.ProfileCallback() {
				@Override
				public void onProfileLoaded(ParseObject profile) {
					// Unlike the other kinds, which need "yes", any value except "no" enables this
					// alert, including a missing field.
					if (profile != null && !"no".equals(profile.getString("alert_comments"))) {
						ShowNotificationFeedComment(feedId2, preview);
					}
				}

				@Override
				public void onError(ParseException e) {
				}
			});
		}
	}

	private void ShowNotificationFeedComment(String feedId, String preview) {
		// Clicking opens the current user's profile.
		Intent resultIntent = new Intent(context, ProfileActivity.class);
		// The current user's own profile is opened, because the comment was left on one of their
		// feeds.
		resultIntent.putExtra("user_uid", currentUserId);
		// Feed whose comments are opened automatically
		resultIntent.putExtra("auto_open_feed_id", feedId);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with ProfileActivity is a different component from the AccountsActivity
		// intents, so it does not share their PendingIntent; successive comment notifications do
		// share one, and its feed ID extra is updated each time.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
		notificationManagerCompat = NotificationManagerCompat.from(context);
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID_6);

		int setIcon = setNotificationIcon();
		notification.setSmallIcon(setIcon);
		notification.setLargeIcon(CircleBitmap(bm));
		notification.setStyle(new NotificationCompat.BigTextStyle());
		notification.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
		notification.setPriority(NotificationCompat.PRIORITY_HIGH);
		notification.setContentTitle(context.getString(R.string.feed_comment_push_title));
		notification.setContentText(preview);
		notification.setContentIntent(pendingIntent);
		notification.setAutoCancel(true);
		notification.setGroup(CHANNEL_ID_6);
		notification.setDeleteIntent(getDismissIntent());

		// The fixed ID means a newer comment replaces the previous comment notification.
		notifySafely(NOTIFICATION_ID_FEED_COMMENT, notification.build());
	}

	/**
	 * Static constants, so declaring them after the code that uses them makes no difference.
	 */
	public static final int NOTIFICATION_ID_FEED_COMMENT = 6;
	public static final String CHANNEL_ID_6 = "New Feeds";
	// Groups
	public static final String CHANNEL_GROUP_6 = "New Feeds";
	/**
	 * Registered as a channel in NotificationChannels alongside the six others.
	 */
	public static final String CHANNEL_ID_7 = "Uncategorised";

	private int previousChatCount = 0;
	// Number of chats with unread messages from others in the latest emission
	private int unreadChatCount = 0;

	/**
	 * Does two nested lookups: first the sender's profile for a display name and canonical ID,
	 * then the receiver's own profile for alert_chats. A failure or null in either lookup ends the
	 * chain without a notification.
	 */
	private void CheckNotificationsChats(final String currentUserId, final String new_user_message,
			final String new_user_senderuid) {
		// ── Suppress if user is actively viewing this chat ──
		if (ChatStateManager.getInstance().isChatActiveForUser(new_user_senderuid)) {
			AppLog.w("Application_Notify", "DROPPING NOTIFICATION: ChatStateManager reports user is actively viewing chat with " + new_user_senderuid);
			return;
		}

		ParseUtilities.getProfile(new_user_senderuid, new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject profileObject, ParseException e) {
				if (e == null && profileObject != null) {
					String full_name = profileObject.getString("user_name");
					final String user_uid = profileObject.getString("user_uid");
					// Only the first space-separated word of the name is shown, so a name "A B"
					// appears as "A"; a missing name gives an empty title.
					final String sendername = full_name != null ? full_name.split(" ")[0] : "";
					final String sendermessage = new_user_message;

					// ── Routing Identity Keys ──
					final int notifId = getChatNotificationId(user_uid != null ? user_uid : new_user_senderuid);

					// ── Check the receiving user's chat alert setting ──
					String myUid = currentUserId;
					ParseUtilities.getProfile(myUid, new GetCallback<ParseObject>() {
						@Override
						public void done(ParseObject myPhoneProfile, ParseException ex) {
							if (ex == null && myPhoneProfile != null) {
								String alert = myPhoneProfile.getString("alert_chats");
								if ("yes".equals(alert)) {
									String realSenderId = (user_uid != null) ? user_uid : new_user_senderuid;
									ShowNotificationChats(sendername, sendermessage, realSenderId, notifId,
											MessageActivity.class);
								}
							}
						}
					});
				}
			}
		});

	}

	/**
	 * Runs on every start(). On Android 8.0+, creating a channel whose ID already exists leaves
	 * its importance unchanged but updates its name and description, so repeated calls are
	 * harmless.
	 */
	private void NotificationChannels() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationChannel notificationChannel1 = new NotificationChannel(CHANNEL_ID_1,
					context.getString(R.string.channel_name_matches), NotificationManager.IMPORTANCE_HIGH);
			notificationChannel1.setDescription(context.getString(R.string.channel_detail_matches));

			NotificationChannel notificationChannel2 = new NotificationChannel(CHANNEL_ID_2,
					context.getString(R.string.channel_name_messages), NotificationManager.IMPORTANCE_HIGH);
			notificationChannel2.setDescription(context.getString(R.string.channel_detail_messages));

			NotificationChannel notificationChannel3 = new NotificationChannel(CHANNEL_ID_3,
					context.getString(R.string.channel_name_likes), NotificationManager.IMPORTANCE_HIGH);
			notificationChannel3.setDescription(context.getString(R.string.channel_detail_likes));

			NotificationChannel notificationChannel4 = new NotificationChannel(CHANNEL_ID_4,
					context.getString(R.string.channel_name_super_likes), NotificationManager.IMPORTANCE_HIGH);
			notificationChannel4.setDescription(context.getString(R.string.channel_detail_super_likes));

			NotificationChannel notificationChannel5 = new NotificationChannel(CHANNEL_ID_5,
					context.getString(R.string.channel_name_visits), NotificationManager.IMPORTANCE_HIGH);
			notificationChannel5.setDescription(context.getString(R.string.channel_detail_visits));

			// Feed-comment channel and an uncategorised channel
			NotificationChannel notificationChannel6 = new NotificationChannel(CHANNEL_ID_6,
					context.getString(R.string.channel_name_feeds), NotificationManager.IMPORTANCE_HIGH);
			notificationChannel6.setDescription(context.getString(R.string.channel_detail_feeds));

			NotificationChannel notificationChannel7 = new NotificationChannel(CHANNEL_ID_7,
					context.getString(R.string.channel_name_uncategorised), NotificationManager.IMPORTANCE_HIGH);
			notificationChannel7.setDescription(context.getString(R.string.channel_detail_uncategorised));

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			notificationManager.createNotificationChannel(notificationChannel1);
			notificationManager.createNotificationChannel(notificationChannel2);
			notificationManager.createNotificationChannel(notificationChannel3);
			notificationManager.createNotificationChannel(notificationChannel4);
			notificationManager.createNotificationChannel(notificationChannel5);
			notificationManager.createNotificationChannel(notificationChannel6);
			notificationManager.createNotificationChannel(notificationChannel7);
		}
	}

	// ── Utilities ──
	private void dismissChatSummaryIfNoUnread(String ownerUserId) {
		// Counts unread chats on the server rather than from the last emission; onError does
		// nothing, so on failure the summary stays.
		if (context == null || ownerUserId == null) {
			return;
		}
		SocialRepository.getInstance().getUnreadChatCount(ownerUserId, new SocialRepository.UnreadChatCallback() {
			@Override
			public void onResult(int totalUnread) {
				if (totalUnread == 0) {
					dismissChatSummary();
				}
			}

			@Override
			public void onError(ParseException e) {
			}
		});
	}

	/**
	 * Every notification kind uses this one small icon.
	 */
	private int setNotificationIcon() {
		return R.drawable.ic_notification;
	}

}
