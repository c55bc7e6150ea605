package com.talrivex.xcodedevelopers.Extra;

import android.content.Context;

import com.talrivex.xcodedevelopers.Parse.ParseApiClient;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MapHelper;

/**
 * Global Analytics Tracking Manager
 *
 * - Global singleton: AnalyticsRepository.getInstance()
 * - In-memory queue backing up to AnalyticsEvents Parse class, mirrored to a
 *   SharedPreferences outbox
 * - Automatic flush every FLUSH_THRESHOLD events
 * - Random sampling support via ParseConfig "analytics_sample_rate"
 * - Global enable/disable via ParseConfig "analytics_enabled"
 */
public class AnalyticsRepository {

    private static final String TAG = "AnalyticsRepository";
    private static final int FLUSH_THRESHOLD = 20;
    private static final int MAX_QUEUE_SIZE = 200;
    private static final int MAX_AI_BOOST_SLOTS = 3;
    private static final String OUTBOX_PREFS_NAME = "analytics_outbox";
    private static final String OUTBOX_KEY_PENDING = "pending_events";

    // Singleton
    private static AnalyticsRepository sInstance;

    /**
     * One shared instance per process; setInstance() replaces it for tests.
     */
    public static synchronized AnalyticsRepository getInstance() {
        if (sInstance == null) {
            sInstance = new AnalyticsRepository();
        }
        return sInstance;
    }

    // State
    private volatile Context appContext;
    private final Object lock = new Object();
    /**
     * Guarded by lock; holds at most MAX_QUEUE_SIZE events, oldest first.
     */
    private final List<Map<String, Object>> eventQueue = new ArrayList<>();
    /**
     * Flushes submitted through flushAsync() run one at a time, in order; direct flush() calls do
     * not go through it.
     */
    private final ExecutorService flushExecutor = Executors.newSingleThreadExecutor();
    private String sessionId = UUID.randomUUID().toString();
    /**
     * sampledIn is meaningful only once samplingDecided is true; both change only under lock.
     */
    private boolean sampledIn;
    private boolean samplingDecided;
    /** Set by enqueue() on the calling thread when it adds an event to the queue. */
    private final ThreadLocal<Boolean> lastEnqueueAccepted = new ThreadLocal<>();

    // Test hooks
    private Boolean enabledOverride = null;

    // Server-gated switch for the gift-sheet funnel event. Off by default and
    // whenever ParseConfig is unavailable/unreadable.
    private Boolean giftFunnelOverride = null;

    private boolean isGiftFunnelEnabled() {
        if (giftFunnelOverride != null) return giftFunnelOverride;
        try {
            ParseConfig config = ParseConfig.getCurrentConfig();
            return config != null && config.getBoolean("analytics_gift_funnel_enabled", false);
        } catch (Exception e) {
            return false;
        }
    }

    /** Test hook: force gift-funnel on/off. Pass null to revert to ParseConfig. */
    public void setGiftFunnelOverride(Boolean enabled) { giftFunnelOverride = enabled; }

    /**
     * Emit a coin_gift_sent event (metadata.amount = coins, clamped to 0,
     * metadata.is_envelope = bool). Only booleans and the coin amount go into
     * metadata.
     */
    public void trackCoinGift(int coins, boolean isEnvelope) {
        Map<String, Object> m = new HashMap<>();
        // Negative input is clamped, so -5 becomes 0.
        m.put("amount", Math.max(0, coins));
        m.put("is_envelope", isEnvelope);
        enqueue("coin_gift_sent", "MessageActivity", 0, m);
    }

    public void trackGiftSheetOpened(String trigger, String tab) {
        // This gate applies on top of analytics_enabled and sampling, which enqueue() still
        // checks.
        if (!isGiftFunnelEnabled()) return;
        trackMonetizationEvent("gift_sheet_opened", "", "", "gift_sheet", trigger, tab);
    }

    // ── Monetization funnel — taxonomy allowlists ──────────────────────────
    // A source/trigger/tab value outside these sets is collapsed to "unknown"
    // before it reaches the queue.
    public static final Set<String> FUNNEL_SOURCES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("coin_shop", "vip_sheet", "gift_sheet", "boost_sheet",
                    "premium_entry", "chat_upsell", "profile_upsell",
                    "search_upsell", "contact_share_upsell",
                    "settings_upsell", "unknown")));
    // Engagement-funnel events that may be written ONLY when the engagement
    // funnel is server-gated on, on top of the standard analytics_enabled +
    // sampling policy of the enqueue path.
    public static final Set<String> ENGAGEMENT_FUNNEL_EVENTS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("vip_sheet_opened", "boost_sheet_opened",
                    "superlike_sent", "unlock_who_liked")));

    private Boolean engagementFunnelOverride = null;

    private boolean isEngagementFunnelEnabled() {
        if (engagementFunnelOverride != null) return engagementFunnelOverride;
        try {
            ParseConfig config = ParseConfig.getCurrentConfig();
            return config != null && config.getBoolean("analytics_engagement_funnel_enabled", false);
        } catch (Exception e) {
            return false;
        }
    }

    /** Test hook: force the engagement funnel on/off. Pass null to revert to ParseConfig. */
    public void setEngagementFunnelOverride(Boolean enabled) { engagementFunnelOverride = enabled; }

    /**
     * Write an engagement-funnel event (strict ENGAGEMENT_FUNNEL_EVENTS
     * allowlist, source/trigger/tab enum-allowlisted by trackMonetizationEvent).
     * No-op unless the engagement funnel is enabled.
     */
    public void trackEngagementFunnelEvent(String eventName, String source, String trigger, String tab) {
        // The name check runs before the ParseConfig read, so an unlisted name is dropped whatever
        // the config says.
        if (eventName == null || !ENGAGEMENT_FUNNEL_EVENTS.contains(eventName)) return;
        if (!isEngagementFunnelEnabled()) return;
        trackMonetizationEvent(eventName, "", "", source, trigger, tab);
    }

    public static final Set<String> FUNNEL_TRIGGERS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("button_tap", "drag", "auto_open", "restore_tap",
                    "deep_link", "upsell_banner", "dialog_buy",
                    "precheck_hint", "server_reject", "unknown")));

    public static final Set<String> FUNNEL_TABS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("send", "request", "quick", "unknown")));

    /**
     * Allowlist-collapse counter. Out-of-allowlist source/trigger/tab values are
     * collapsed to "unknown" instead of being sent to Parse; every collapse
     * increments this so the condition stays observable. Process-local and not
     * persisted.
     */
    private static final AtomicInteger rejectedFunnelPropCount = new AtomicInteger(0);

    public static int getRejectedFunnelPropCount() {
        return rejectedFunnelPropCount.get();
    }

    /**
     * Coerce a funnel property to its validated form: null values map to
     * "unknown"; non-null values outside the allowlist also map to "unknown"
     * AND increment rejectedFunnelPropCount.
     */
    private static String allowFunnelProp(Set<String> allowlist, String value) {
        // null maps to "unknown" without counting. A non-null outsider such as "banner" also maps
        // to "unknown" and increments the counter.
        if (value != null && allowlist.contains(value)) return value;
        if (value != null) {
            rejectedFunnelPropCount.incrementAndGet();
            AppLog.d(TAG, "Analytics funnel prop rejected: value outside allowlist, collapsed to unknown");
        }
        return "unknown";
    }

    /** Build the validated source/trigger/tab metadata entries. */
    public static Map<String, Object> buildFunnelProps(String source, String trigger, String tab) {
        Map<String, Object> m = new HashMap<>();
        m.put("source", allowFunnelProp(FUNNEL_SOURCES, source));
        m.put("trigger", allowFunnelProp(FUNNEL_TRIGGERS, trigger));
        m.put("tab", allowFunnelProp(FUNNEL_TABS, tab));
        return m;
    }

    /** Enum-only purchase_failed reason — never the raw platform message. */
    private static final Set<String> PURCHASE_FUNNEL_REASONS = new HashSet<>(
            Arrays.asList("user_cancel", "billing_unavailable", "network_error",
                    "server_reject", "duplicate_suppressed", "unknown"));

    /**
     * Map a raw platform failure string to the fixed reason enum. The raw string
     * is classified here and only the enum is returned. network_error outranks
     * billing_unavailable; anything else is server_reject.
     */
    public static String classifyPurchaseFailure(String errorMessage) {
        // Checks run in order, so "network service unavailable" is classified as network_error.
        // Nothing here returns user_cancel or duplicate_suppressed; callers must pass those values
        // directly.
        if (errorMessage == null || errorMessage.trim().isEmpty()) return "unknown";
        // Locale.ROOT keeps the lowercasing independent of the device locale.
        String m = errorMessage.toLowerCase(java.util.Locale.ROOT);
        if (m.contains("network") || m.contains("timeout") || m.contains("connect")) {
            return "network_error";
        }
        if (m.contains("billing") || m.contains("unavailable") || m.contains("service")) {
            return "billing_unavailable";
        }
        return "server_reject";
    }

    /**
     * Write a purchase-funnel event with the product SKU, store choice and an
     * enum-validated reason (anything outside PURCHASE_FUNNEL_REASONS becomes
     * "unknown").
     */
    public void trackPurchaseFunnelEvent(String eventName, String sku, String store, String reason) {
        Map<String, Object> m = new HashMap<>();
        m.put("sku", sku != null ? sku : "");
        m.put("store", store != null ? store : "");
        // contains(null) is false for this set, so a null reason becomes "unknown".
        m.put("reason", PURCHASE_FUNNEL_REASONS.contains(reason) ? reason : "unknown");
        enqueue(eventName, "", 0, m);
    }

    public void trackPurchaseFunnelEvent(String eventName, String sku, String store,
                                         String source, String trigger, String tab) {
        Map<String, Object> m = new HashMap<>();
        m.put("sku", sku != null ? sku : "");
        m.put("store", store != null ? store : "");
        m.putAll(buildFunnelProps(source, trigger, tab));
        enqueue(eventName, "", 0, m);
    }

    public void trackPurchaseFunnelEvent(String eventName, String sku, String store) {
        Map<String, Object> m = new HashMap<>();
        m.put("sku", sku != null ? sku : "");
        m.put("store", store != null ? store : "");
        enqueue(eventName, "", 0, m);
    }

    public void trackMonetizationEvent(String eventName, String sku, String store,
                                       String source, String trigger, String tab) {
        Map<String, Object> m = new HashMap<>();
        m.put("sku", sku != null ? sku : "");
        m.put("store", store != null ? store : "");
        m.putAll(buildFunnelProps(source, trigger, tab));
        enqueue(eventName, "", 0, m);
    }

    /**
     * Write a contact_share_upsell_shown impression. Metadata carries ONLY the
     * validated funnel props — no coin amount, price, or user data.
     */
    public void trackContactShareUpsellShown(String source) {
        Map<String, Object> m = new HashMap<>();
        // The caller's value fills the trigger slot and is checked against FUNNEL_TRIGGERS; source
        // is fixed and tab is "unknown".
        m.putAll(buildFunnelProps("contact_share_upsell", source, "unknown"));
        enqueue("contact_share_upsell_shown", "MessageActivity", 0, m);
    }

    public void trackMonetizationEvent(String eventName, String sku, String store) {
        Map<String, Object> m = new HashMap<>();
        m.put("sku", sku != null ? sku : "");
        m.put("store", store != null ? store : "");
        enqueue(eventName, "", 0, m);
    }

    public void trackPurchaseServerError(String sku, String store, int errorCode) {
        Map<String, Object> m = new HashMap<>();
        m.put("sku", sku != null ? sku : "");
        m.put("store", store != null ? store : "");
        m.put("error_code", errorCode);
        enqueue("purchase_server_error", "", 0, m);
    }

    public void trackPurchaseSuccess(String sku, long priceIrr, String store) {
        Map<String, Object> m = new HashMap<>();
        m.put("sku", sku != null ? sku : "");
        // Clamped at 0. buildEvent also copies this value to a top-level price_irr long.
        m.put("price_irr", Math.max(0L, priceIrr));
        m.put("store", store != null ? store : "");
        enqueue("purchase_success", "", 0, m);
    }

    public void trackRetentionPromptShown(String surface, String dayBucket) {
        Map<String, Object> m = new HashMap<>();
        m.put("surface", surface != null ? surface : "");
        m.put("day_bucket", dayBucket != null ? dayBucket : "");
        enqueue("retention_prompt_shown", "RetentionWorker", 0, m);
    }

    // Runtime config
    private double getSampleRate() {
        try {
            ParseConfig config = ParseConfig.getCurrentConfig();
            if (config == null) return 1.0;
            double rate = config.getDouble("analytics_sample_rate", 1.0);
            // Out-of-range rates are clamped: 1.7 becomes 1 and -0.2 becomes 0. Missing config
            // admits every session, but isEnabled() still defaults to off.
            return rate < 0 ? 0 : (rate > 1 ? 1 : rate);
        } catch (Exception e) {
            return 1.0;
        }
    }

    private boolean isEnabled() {
        // The override wins over ParseConfig and also sets the sampling result in
        // decideSampling().
        if (enabledOverride != null) return enabledOverride;
        try {
            ParseConfig config = ParseConfig.getCurrentConfig();
            if (config == null) return false;
            return config.getBoolean("analytics_enabled", false);
        } catch (Exception e) {
            return false;
        }
    }

    /** Test hook: force analytics enabled/disabled. Pass null to revert to ParseConfig. */
    public void setEnabledOverride(Boolean enabled) {
        enabledOverride = enabled;
    }

    private String currentUid() {
        try {
            ParseUser user = ParseUser.getCurrentUser();
            // Never null. "" marks a signed-out state, and flush() treats it as pre-login.
            return user != null && user.getObjectId() != null ? user.getObjectId() : "";
        } catch (Exception e) {
            return "";
        }
    }

    // ── Privacy filter for the unstructured metadata column ────────────────
    // What is sent is enforced here, not by caller discipline: every event built
    // by buildEvent() passes its metadata through sanitizeMetadata().

    /** Keys that look like personal data are dropped, unless they are boolean presence flags. */
    private static final Pattern PII_KEY_PATTERN = Pattern.compile(
            ".*(phone|mobile|pass|password|otp|token|text|message|body|lat|lng|latitude"
            + "|longitude|email|address|photo|image|url|note|caption|bio|about"
            + "|description|review).*",
            Pattern.CASE_INSENSITIVE);

    /** Prefix that makes a key a boolean presence flag, exempting it from the key deny rule. */
    private static final String PRESENCE_FLAG_PREFIX = "has_";

    /** Defense-in-depth value scan: phone-shaped or lat,lon-pair strings are dropped. */
    private static final Pattern PII_VALUE_PATTERN = Pattern.compile(
            "^(?:(?:\\+|00)?98|0)?9\\d{9}$"
            + "|^-?\\d{1,3}\\.\\d{3,}\\s*,\\s*-?\\d{1,3}\\.\\d{3,}$");

    /**
     * Filter a metadata map before it is persisted or serialized. Surviving
     * entries pass through unchanged (booleans stay booleans; numbers stay
     * numbers); nested maps are filtered recursively; other value types are
     * dropped.
     */
    public static Map<String, Object> sanitizeMetadata(Map<String, Object> metadata) {
        Map<String, Object> clean = new HashMap<>();
        if (metadata == null) return clean;
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            String key = entry.getKey();
            if (key == null) continue;
            Object raw = entry.getValue();
            // The key deny rule is lifted only when the value is a Boolean and the key starts with
            // "has_" in any case: "has_photo"=true is kept, "has_photo"="yes" is dropped. Keys are
            // matched as substrings, so an unrelated key such as "relation_type" is dropped too,
            // because it contains "lat".
            if (!(raw instanceof Boolean && key.regionMatches(true, 0, PRESENCE_FLAG_PREFIX, 0, PRESENCE_FLAG_PREFIX.length()))
                    && PII_KEY_PATTERN.matcher(key).matches()) {
                continue;
            }
            // Non-String keys of a nested map are discarded before it is filtered recursively with
            // the same rules.
            if (raw instanceof Map) {
                Map<String, Object> nested = new HashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) raw).entrySet()) {
                    if (e.getKey() instanceof String) {
                        nested.put((String) e.getKey(), e.getValue());
                    }
                }
                clean.put(key, sanitizeMetadata(nested));
            } else if (raw instanceof String) {
                if (!PII_VALUE_PATTERN.matcher((String) raw).matches()) {
                    clean.put(key, raw);
                }
            } else if (raw instanceof Number || raw instanceof Boolean) {
                clean.put(key, raw);
            }
        }
        return clean;
    }

    public Map<String, Object> buildEvent(String eventName, String screenName, long dwellMs, Map<String, Object> metadata) {
        Map<String, Object> event = new HashMap<>();
        event.put("event_name", eventName != null ? eventName : "");
        event.put("user_uid", currentUid());
        event.put("session_id", getSessionId());
        event.put("screen_name", screenName != null ? screenName : "");
        // Negative dwell is clamped to 0.
        event.put("dwell_time_ms", Math.max(0, dwellMs));
        // Scrub disallowed keys/values from metadata at the write boundary.
        Map<String, Object> sanitizedMetadata = sanitizeMetadata(metadata);
        event.put("metadata", sanitizedMetadata);
        // Promote a 64-bit price_irr mirror from metadata when present, numeric
        // only, before metadata is serialized to JSON.
        if (sanitizedMetadata != null && sanitizedMetadata.containsKey("price_irr")) {
            Object priceRaw = sanitizedMetadata.get("price_irr");
            if (priceRaw instanceof Number) {
                event.put("price_irr", ((Number) priceRaw).longValue());
            }
        }
        event.put("created_at", new java.util.Date());
        // Device dims; each isolated in its own try so a failing getter only
        // falls back for its own field.
        try { event.put("app_version", "1.67.1-direct"); } catch (Exception e) { event.put("app_version", ""); }
        try { event.put("version_code", 73); } catch (Exception e) { event.put("version_code", 0); }
        try { event.put("os_version", android.os.Build.VERSION.SDK_INT); } catch (Exception e) { event.put("os_version", 0); }
        try { event.put("device_model", android.os.Build.MODEL != null ? android.os.Build.MODEL : ""); } catch (Exception e) { event.put("device_model", ""); }
        try { event.put("device_brand", android.os.Build.MANUFACTURER != null ? android.os.Build.MANUFACTURER : ""); } catch (Exception e) { event.put("device_brand", ""); }
        try { event.put("locale", java.util.Locale.getDefault().getLanguage() != null ? java.util.Locale.getDefault().getLanguage() : ""); } catch (Exception e) { event.put("locale", ""); }

        // Attribution enrichment. Null-safe: an empty/absent value is simply
        // left out of the event.
        try {
            // All getters share one try, so a throw keeps the fields added before it and skips
            // every later one.
            AttributionManager am = AttributionManager.getInstance();
            String attId = am.getAttributionId();
            String installSrc = am.getInstallSource();
            if (attId != null && !attId.isEmpty()) event.put("attribution_id", attId);
            if (installSrc != null && !installSrc.isEmpty()) event.put("install_source", installSrc);
            String campaignId = am.getCampaignId();
            if (campaignId != null && !campaignId.isEmpty()) event.put("campaign_id", campaignId);
            // Install referrer provenance fields (each null-safe).
            String installerRaw = am.getInstallerRaw();
            if (installerRaw != null && !installerRaw.isEmpty()) event.put("installer_raw", installerRaw);
            String utmSource = am.getUtmSource();
            if (utmSource != null && !utmSource.isEmpty()) event.put("utm_source", utmSource);
            String utmMedium = am.getUtmMedium();
            if (utmMedium != null && !utmMedium.isEmpty()) event.put("utm_medium", utmMedium);
            String utmContent = am.getUtmContent();
            if (utmContent != null && !utmContent.isEmpty()) event.put("utm_content", utmContent);
            String utmTerm = am.getUtmTerm();
            if (utmTerm != null && !utmTerm.isEmpty()) event.put("utm_term", utmTerm);
            long referrerClickTs = am.getReferrerClickTimestampMs();
            // Zero or negative timestamps are treated as absent.
            if (referrerClickTs > 0L) event.put("referrer_click_ts", referrerClickTs);
            long referrerInstallBeginTs = am.getReferrerInstallBeginTimestampMs();
            if (referrerInstallBeginTs > 0L) event.put("referrer_install_begin_ts", referrerInstallBeginTs);
            String referrerAppVersion = am.getReferrerAppVersion();
            if (referrerAppVersion != null && !referrerAppVersion.isEmpty()) event.put("referrer_app_version", referrerAppVersion);
        } catch (Exception e) {
            AppLog.e(TAG, "Attribution enrichment failed: " + e.getMessage());
        }

        return event;
    }

    public void trackEvent(String eventName, Map<String, Object> metadata) {
        enqueue(eventName, "", 0, metadata);
    }

    public void trackScreenDwell(String screenName, long dwellMs, String exitReason) {
        Map<String, Object> meta = new HashMap<>();
        // A null exit reason is recorded as "pause".
        meta.put("exit_reason", exitReason != null ? exitReason : "pause");
        enqueue("screen_dwell", screenName, dwellMs, meta);
    }

    public void trackSwipe(String direction, boolean isMatch) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("is_mutual_match", isMatch);
        // A null direction yields the event name "swipe_".
        enqueue("swipe_" + (direction != null ? direction : ""), "SwipeFragment", 0, meta);
    }

    public void trackProfileView(String targetUid, boolean isRestricted, boolean isAi) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("target_uid_hash", hashUid(targetUid));
        meta.put("is_restricted", isRestricted);
        meta.put("is_ai", isAi);
        enqueue("profile_view", "ProfileActivity", 0, meta);
    }

    public void trackMessageAction(String action) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("action", action != null ? action : "");
        // The action string is both the event name and its metadata value; null gives an empty
        // event name.
        enqueue(action != null ? action : "", "MessageActivity", 0, meta);
    }

    public void trackTabSelected(String tabName) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("tab", tabName != null ? tabName : "");
        enqueue("tab_selected", "AccountsActivity", 0, meta);
    }

    public void trackPrivacyToggled(String setting, String newValue) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("setting", setting != null ? setting : "");
        meta.put("value", newValue != null ? newValue : "");
        enqueue("privacy_toggled", "PrivacyActivity", 0, meta);
    }

    public void trackAppOpen(String openType) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("source", openType != null ? openType : "cold");
        enqueue("app_open", "", 0, meta);
    }

    /**
     * Gated first_open event.
     *
     * Enqueues first_open only when analytics is enabled AND the sample admits
     * this session, so the caller can keep its first-open signal unconsumed
     * while tracking is off and retry on a later launch.
     *
     * @return true iff first_open was actually enqueued.
     */
    public boolean tryTrackFirstOpen() {
        if (!isTrackingActive()) return false;  // gate off → nothing enqueued
        // enqueue() returns nothing, so success is read from the flag it sets on this thread.
        lastEnqueueAccepted.set(Boolean.FALSE);
        trackAppOpen("first_open");              // enqueues only when active+sampled
        return Boolean.TRUE.equals(lastEnqueueAccepted.get());
    }

    public void trackAuthEvent(String action, String result) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("result", result != null ? result : "");
        // A null action reaches buildEvent and becomes an empty event_name.
        enqueue(action, "", 0, meta);
    }

    // AI persona events carry only a hashed persona uid, never the raw uid.
    public void trackAIPersonaFirstMessage(String personaUid, String surface) {
        if (personaUid == null || personaUid.isEmpty()) return;
        Map<String, Object> meta = new HashMap<>();
        meta.put("persona_uid_hash", hashUid(personaUid));
        meta.put("surface", surface != null ? surface : "");
        enqueue("ai_first_message", surface != null ? surface : "", 0, meta);
    }

    public void trackAIPersonaImpression(String aiPersonaUid, int rank, String surface) {
        // Skip the impression entirely for a missing uid or an out-of-range
        // slot, before any metadata is built or enqueue() is called.
        if (aiPersonaUid == null || aiPersonaUid.isEmpty()) return;
        // Valid slots are 0 to MAX_AI_BOOST_SLOTS - 1, that is 0..2; rank 3 is skipped.
        if (rank < 0 || rank >= MAX_AI_BOOST_SLOTS) return;

        Map<String, Object> meta = new HashMap<>();
        meta.put("persona_uid_hash", hashUid(aiPersonaUid));
        meta.put("slot", rank);
        meta.put("surface", surface != null ? surface : "");
        meta.put("is_boosted", Boolean.TRUE);
        enqueue("ai_persona_impression", surface != null ? surface : "", 0, meta);
    }

    /**
     * Stable, one-way pseudonym for a uid: hex of the first 8 bytes of its
     * SHA-256. Empty for a null/empty uid or on failure.
     */
    public static String hashUid(String uid) {
        if (uid == null || uid.isEmpty()) return "";
        try {
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(uid.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // 8 bytes give 16 hex characters. & 0xff turns byte -1 into "ff", and one-digit values
            // are zero-padded, so 10 becomes "0a".
            for (int i = 0; i < 8 && i < digest.length; i++) {
                String h = Integer.toHexString(digest[i] & 0xff);
                if (h.length() == 1) sb.append('0');
                sb.append(h);
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // Sampling
    private void decideSampling() {
        synchronized (lock) {
            if (samplingDecided) return;
            samplingDecided = true;
            // A forced override also forces the sample in or out, so tests never depend on
            // Math.random().
            if (enabledOverride != null) {
                sampledIn = enabledOverride;
            } else {
                double rate = getSampleRate();
                // Math.random() returns a value in [0, 1), so rate 1.0 always admits and 0.0 never
                // does. At 0.25 about one session in four is tracked.
                sampledIn = Math.random() < rate;
            }
        }
    }

    /** Tracking-active gate — true iff analytics is enabled AND allowed by sampling. */
    private boolean isTrackingActive() {
        // analytics_enabled is read on every call, but sampling is decided once per session, so a
        // changed analytics_sample_rate only takes effect after rotateSession().
        if (!isEnabled()) return false;
        decideSampling();
        synchronized (lock) { return sampledIn; }
    }

    // Queue
    private void enqueue(String eventName, String screenName, long dwellMs, Map<String, Object> metadata) {
        if (!isTrackingActive()) return;

        // Built outside the lock; it calls into ParseUser and AttributionManager.
        Map<String, Object> event = buildEvent(eventName, screenName, dwellMs, metadata);

        boolean shouldFlush;
        synchronized (lock) {
            // At MAX_QUEUE_SIZE (200) the oldest event is evicted, so the newest is always kept.
            if (eventQueue.size() >= MAX_QUEUE_SIZE) {
                eventQueue.remove(0);
                AppLog.w(TAG, "Analytics queue overflow — dropped oldest event");
            }
            eventQueue.add(event);
            lastEnqueueAccepted.set(Boolean.TRUE);
            // Every enqueue while 20 or more events are queued schedules another flush. Before
            // login each of those flushes is deferred, and the queue keeps growing up to the cap.
            shouldFlush = eventQueue.size() >= FLUSH_THRESHOLD;
        }
        // The whole queue is rewritten to the outbox on every accepted event.
        saveQueueToDisk();
        if (shouldFlush) {
            flushAsync();
        }
    }

    // Flush to Parse — credentials come from the shared ParseApiClient.
    // flushAsync() runs this on a single background executor. When no
    // authenticated user exists the events stay in the queue (pre-login buffer)
    // until a later flush.
    public void flush() {
        // If tracking has been switched off or sampled out since events were queued, they stay in
        // the queue untouched.
        if (!isTrackingActive()) return;
        // Flush-identity gate — never attribute events to an empty identity.
        String authedUid = currentUid();
        if (authedUid.isEmpty()) {
            AppLog.d(TAG, "Analytics flush deferred — no authenticated user (pre-login buffer)");
            return;
        }

        final List<Map<String, Object>> toFlush;
        synchronized (lock) {
            // The queue is taken and cleared under the lock, so events enqueued while this batch
            // is dispatched land in a fresh queue and are not sent twice.
            if (eventQueue.isEmpty()) return;
            toFlush = new ArrayList<>(eventQueue);
            eventQueue.clear();
        }
        // From here the taken events exist only in toFlush; the outbox holds only what was
        // enqueued since.
        saveQueueToDisk();

        // Short correlation id for this flush's log lines. Each event carries a
        // stable dispatch id (read-or-generate via dispatchIdFor) used as its
        // Parse objectId, so a retried upsert rewrites the same row instead of
        // duplicating it.
        final String reqId = java.util.UUID.randomUUID().toString();
        final String shortReq = reqId.substring(0, 8);
        int sent = 0;
        int dropped = 0;
        for (final Map<String, Object> event : toFlush) {
            // Events captured before login carry no uid: stamp them with the
            // signed-in user.
            Object eventUid = event.get("user_uid");
            // The uid is written into the event map itself, so a re-queued event keeps it and is
            // judged against it on the next flush.
            if (eventUid == null || "".equals(eventUid)) {
                event.put("user_uid", authedUid);
            }
            // An event stamped with a DIFFERENT uid was captured under a previous
            // identity — drop it, never attribute it to the user now signed in.
            if (isStaleOwner(event.get("user_uid"), authedUid)) {
                dropped++;
                continue;
            }
            // The id is stored on the event before dispatch, so the map handed back to
            // requeueFailedEvent still carries it.
            final String dispatchId = dispatchIdFor(event);
            ParseCollectionCallback<ParseObject> callback = new ParseCollectionCallback<ParseObject>() {
                @Override
                public void onFailure(ParseException e) {
                    requeueFailedEvent(event, shortReq, e != null ? e.getMessage() : "unknown");
                }
            };
            Map<String, Object> payload = payloadForDispatch(event);
            try {
                ParseApiClient.getInstance().upsert("AnalyticsEvents", dispatchId, payload, callback);
            } catch (Exception e) {
                // Failure before the request left the device — re-queue; the
                // retry cap bounds a malformed event so it can't loop forever.
                requeueFailedEvent(event, shortReq, e.getMessage());
            }
            // sent counts every dispatch attempt, including one re-queued from the catch above.
            sent++;
        }
        AppLog.d(TAG, "[REQ:" + shortReq + "] Analytics flush dispatched count=" + sent);
        if (dropped > 0) {
            AppLog.d(TAG, "[REQ:" + shortReq + "] Analytics flush staleUidDropped=" + dropped
                    + " (events stamped with a previous identity)");
        }
    }

    public void flushAsync() {
        try {
            flushExecutor.execute(new Runnable() {
                @Override public void run() { flush(); }
            });
        } catch (Exception e) {
            // executor shut-down or otherwise rejected — best-effort, log only.
            AppLog.e(TAG, "Analytics flushAsync rejected: " + e.getMessage());
        }
    }

    /**
     * Handle a failed dispatch: permanent client errors and events past the
     * retry cap are dropped; others go back to the head of the queue if it has
     * room.
     */
    public void requeueFailedEvent(Map<String, Object> event, String reqId, String error) {
        // Any message containing "400" or "validation" is treated as permanent and never retried.
        if (error != null && (error.contains("400") || error.toLowerCase().contains("validation"))) {
            AppLog.e(TAG, "[REQ:" + reqId + "] Analytics dispatch failed, dropped (permanent client error): " + error);
            return;
        }
        Object retryRaw = event.get("_retryCount");
        int retries = retryRaw instanceof Number ? ((Number) retryRaw).intValue() : 0;
        // _retryCount goes 0, 1, 2 on successive requeues; at 3 the event is dropped, so it is
        // dispatched at most four times.
        if (retries >= 3) {
            AppLog.e(TAG, "[REQ:" + reqId + "] Analytics dispatch failed, dropped (max retries reached): " + error);
            return;
        }
        event.put("_retryCount", retries + 1);
        boolean requeued;
        synchronized (lock) {
            requeued = eventQueue.size() < MAX_QUEUE_SIZE;
            if (requeued) {
                // Re-queued events go to the head so they go out first on the next flush. Unlike
                // enqueue(), nothing is evicted when the queue is full; the failed event is
                // dropped instead.
                eventQueue.add(0, event);
            }
        }
        saveQueueToDisk();
        AppLog.e(TAG, "[REQ:" + reqId + "] Analytics dispatch failed, "
                + (requeued ? "requeued: " : "dropped (queue full): ") + error);
    }

    // ── Outbox persistence ────────────────────────────────────────────────

    public void init(Context context) {
        // Only the application context is held, so the singleton keeps no Activity alive.
        Context app = context != null ? context.getApplicationContext() : null;
        if (app == null) return;
        appContext = app;
        // Loaded events are appended after any already queued. Events enqueued before init() were
        // never written to the outbox, because appContext was still null. Calling this twice
        // queues the stored events twice.
        loadQueueFromDisk();
    }

    public void loadQueueFromDisk() {
        Context ctx = appContext;
        if (ctx == null) return;
        try {
            String stored = ctx.getSharedPreferences(OUTBOX_PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(OUTBOX_KEY_PENDING, null);
            if (stored == null || stored.isEmpty()) return;
            JSONArray array = new JSONArray(stored);
            int restored = 0;
            synchronized (lock) {
                // Stored entries beyond MAX_QUEUE_SIZE are not loaded and are overwritten by the
                // next save. Non-object entries are skipped.
                for (int i = 0; i < array.length() && eventQueue.size() < MAX_QUEUE_SIZE; i++) {
                    JSONObject obj = array.optJSONObject(i);
                    if (obj != null) {
                        eventQueue.add(jsonToEvent(obj));
                        restored++;
                    }
                }
            }
            AppLog.d(TAG, "Analytics outbox restored count=" + restored);
        } catch (Exception e) {
            AppLog.e(TAG, "Analytics outbox load failed: " + e.getMessage());
        }
    }

    public void saveQueueToDisk() {
        Context ctx = appContext;
        if (ctx == null) return;
        try {
            List<Map<String, Object>> snapshot;
            synchronized (lock) {
                snapshot = new ArrayList<>(eventQueue);
            }
            JSONArray array = new JSONArray();
            for (Map<String, Object> event : snapshot) {
                try {
                    // An event that fails to serialize is left out of the outbox only; it stays in
                    // the in-memory queue.
                    array.put(eventToJson(event));
                } catch (JSONException e) {
                    AppLog.e(TAG, "Analytics outbox: dropped unserializable event: " + e.getMessage());
                }
            }
            // apply() writes asynchronously, so the stored outbox can briefly lag the queue.
            ctx.getSharedPreferences(OUTBOX_PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(OUTBOX_KEY_PENDING, array.toString()).apply();
        } catch (Exception e) {
            AppLog.e(TAG, "Analytics outbox save failed: " + e.getMessage());
        }
    }

    /** Serialize an event; dates become epoch millis, nested maps JSON objects, null entries are skipped. */
    public static JSONObject eventToJson(Map<String, Object> event) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : event.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key == null || value == null) continue;
            if (value instanceof Date) {
                json.put(key, ((Date) value).getTime());
            } else if (value instanceof Map) {
                json.put(key, new JSONObject((Map<?, ?>) value));
            } else {
                // _dispatchId and _retryCount are plain values, so they survive a restart: a
                // reloaded event keeps its upsert id and its retry budget.
                json.put(key, value);
            }
        }
        return json;
    }

    /** Inverse of eventToJson; top-level values other than strings, numbers and booleans are skipped. */
    public static Map<String, Object> jsonToEvent(JSONObject json) throws JSONException {
        Map<String, Object> event = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if ("metadata".equals(key)) {
                JSONObject metaJson = json.optJSONObject(key);
                Map<String, Object> meta = new HashMap<>();
                if (metaJson != null) {
                    Iterator<String> metaKeys = metaJson.keys();
                    while (metaKeys.hasNext()) {
                        String metaKey = metaKeys.next();
                        // Nested metadata maps come back as JSONObject rather than Map. Loaded
                        // metadata is not run through sanitizeMetadata again.
                        meta.put(metaKey, metaJson.get(metaKey));
                    }
                }
                event.put(key, meta);
            } else if ("created_at".equals(key)) {
                // A missing or unreadable created_at becomes the load time.
                event.put(key, new Date(json.optLong(key, System.currentTimeMillis())));
            } else {
                // Numbers come back in whatever type org.json parses them to, so a small long such
                // as price_irr 5000 may reload as an Integer.
                Object value = json.get(key);
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    event.put(key, value);
                }
            }
        }
        return event;
    }

    // ── Session ───────────────────────────────────────────────────────────

    public String getSessionId() {
        synchronized (lock) {
            return sessionId;
        }
    }

    public void rotateSession() {
        synchronized (lock) {
            // Resetting both flags forces a fresh sampling draw for the new session.
            sessionId = UUID.randomUUID().toString();
            samplingDecided = false;
            sampledIn = false;
        }
        decideSampling();
        MapHelper.appendAndLog(new StringBuilder("Session rotated: session_id="), sessionId, TAG);
    }

    // ── Test helpers ──────────────────────────────────────────────────────

    public void clearQueueForTest() {
        synchronized (lock) {
            // Clears memory only; the outbox keeps its contents until the next save.
            eventQueue.clear();
        }
    }

    public int getQueueSize() {
        synchronized (lock) {
            return eventQueue.size();
        }
    }

    public List<Map<String, Object>> getQueuedEventsForTest() {
        synchronized (lock) {
            // Copies the list only; the event maps themselves are shared.
            return new ArrayList<>(eventQueue);
        }
    }

    // ── Dispatch helpers: identity check, stable dispatch id, payload ──────

    public static void setInstance(AnalyticsRepository instance) { sInstance = instance; }

    /** True iff the event was stamped with a non-empty uid different from the signed-in user's. */
    public static boolean isStaleOwner(Object eventUid, String authedUid) {
        // For example, ("u1", "u2") is stale, while ("", "u2"), (null, "u2") and ("u2", "u2") are
        // not.
        if (authedUid == null || authedUid.isEmpty()) return false; // no authenticated user ⇒ nothing to compare
        if (!(eventUid instanceof String) || ((String) eventUid).isEmpty()) return false; // pre-login buffer ⇒ forward
        return !eventUid.equals(authedUid); // enqueued under a different identity ⇒ drop
    }

    /** Stable dispatch id: minted once per queued event and reused on requeue. */
    public static String dispatchIdFor(Map<String, Object> event) {
        Object existing = event.get("_dispatchId");
        if (existing instanceof String && !((String) existing).isEmpty()) return (String) existing;
        String minted = UUID.randomUUID().toString();
        // Mutates the event, so later calls and re-queues return the same id.
        event.put("_dispatchId", minted);
        return minted;
    }

    /** Upsert payload — the event minus the internal keys (never sent to Parse). */
    public static Map<String, Object> payloadForDispatch(Map<String, Object> event) {
        // Shallow copy: the queued event keeps its internal keys for a retry while the payload
        // omits them.
        Map<String, Object> payload = new HashMap<>(event);
        payload.remove("_dispatchId");
        payload.remove("_retryCount");
        return payload;
    }

}
