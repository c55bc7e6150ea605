package com.talrivex.xcodedevelopers.Message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Parse.ParseApiClient;
import com.talrivex.xcodedevelopers.Settings.SupportActivity;
import com.parse.FunctionCallback;
import com.parse.ParseException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/// Resolves the system bot user id so the appeal chat can be opened inside
/// the app.
///
/// * The id comes from the Cloud Function `getSystemBotId`.
/// * This class caches it in memory + SharedPreferences to skip the network
///   call after the first resolution.
/// * Unresolvable (no bot id / error) -> null callback; the caller falls back
///   to the Support form.
public final class SystemBotResolver
{
    private static final String TAG = "SystemBotResolver";

    private static final String PREFS = "system_bot_prefs";
    private static final String KEY_BOT_ID = "bot_uid";

    /**
     * An empty string counts as unresolved, the same as null. Only a successful lookup or a stored
     * value sets it. Failures leave it unset, so the next call retries.
     */
    private static String sCachedBotId;

    public interface BotIdCallback
    {
        /// null = could not resolve; the caller should fall back to support.
        void done(String botId);
    }

    private SystemBotResolver()
    {
    }

    /**
     * Only the memory copy is cleared. The SharedPreferences copy survives, so the next
     * resolveBotId reloads it without a network call.
     */
    public static void clearMemoryCache()
    {
        sCachedBotId = null;
    }

    /// Open the in-app chat with the system bot (the user end of the appeal
    /// flow):
    ///
    /// * Resolved -> `MessageActivity` with the bot `user_uid`.
    /// * Unresolvable -> `SupportActivity` as the fallback.
    /// * Activity finishing or destroyed -> nothing happens.
    public static void openAppealChat(final Activity activity)
    {
        // Checked again in the callback, because the cloud call can return after the activity is
        // gone.
        if (activity == null || activity.isFinishing() || activity.isDestroyed())
        {
            return;
        }
        final Activity a = activity;
        resolveBotId(a.getApplicationContext(), new BotIdCallback()
        {
            @Override
            public void done(final String botId)
            {
                // The activity may have finished while the id was being resolved.
                if (a.isFinishing() || a.isDestroyed())
                {
                    return;
                }
                if (botId != null)
                {
                    // Resolved branch -> chat with the bot.
                    Intent intent = new Intent(a, MessageActivity.class);
                    intent.putExtra("user_uid", botId);
                    a.startActivity(intent);
                } else
                {
                    // Fallback: the support form.
                    a.startActivity(new Intent(a, SupportActivity.class));
                }
            }
        });
    }

    /// Resolve the bot `objectId`: the memory hit returns instantly, the
    /// SharedPreferences hit returns instantly, otherwise goes through the
    /// cloud function. null = could not resolve.
    public static void resolveBotId(final Context context, final BotIdCallback callback)
    {
        // A memory hit calls back synchronously, before resolveBotId returns.
        if (sCachedBotId != null && !sCachedBotId.isEmpty())
        {
            callback.done(sCachedBotId);
            return;
        }
        // A null context skips both the stored lookup and the later write, so the id is kept in
        // memory only.
        if (context != null)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String stored = prefs.getString(KEY_BOT_ID, null);
            if (stored != null && !stored.isEmpty())
            {
                sCachedBotId = stored;
                callback.done(stored);
                return;
            }
        }
        // Short random id sent along with the cloud function call.
        HashMap<String, Object> params = new HashMap<>();
        // The first eight characters of a random UUID are the hex digits before its first hyphen.
        params.put("requestId", UUID.randomUUID().toString().substring(0, 8));
        ParseApiClient.getInstance().callCloudFunctionForResult("getSystemBotId", params, new FunctionCallback<Map<String, Object>>()
        {
            @Override
            public void done(Map<String, Object> result, ParseException error)
            {
                String botId = null;
                if (error == null && result != null && result.get("botId") != null)
                {
                    botId = String.valueOf(result.get("botId"));
                }
                // The text "null" is rejected like an empty id. Nothing is cached on this path, so
                // a failure is retried on the next call.
                if (botId == null || botId.isEmpty() || "null".equals(botId))
                {
                    AppLog.w(TAG, "getSystemBotId unresolvable, appeal falls back to Support form.");
                    callback.done(null);
                    return;
                }
                sCachedBotId = botId;
                if (context != null)
                {
                    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                    // apply() writes in the background. The memory copy set above already serves
                    // later calls.
                    prefs.edit().putString(KEY_BOT_ID, botId).apply();
                }
                callback.done(botId);
            }
        });
    }
}
