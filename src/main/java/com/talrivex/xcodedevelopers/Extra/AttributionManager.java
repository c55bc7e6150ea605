/*
 * Records where the app was installed from and which campaign led to it, in the
 * analytics_attribution SharedPreferences file. init binds the application context and writes the
 * attribution id, canonical install source and raw installer package on first run. It then starts
 * a one-shot install referrer query, whose result persistReferrerResult stores. Deep links and
 * explicit parameters reach the same campaign and UTM keys through parseAndStoreReferrer and
 * setCampaignData, with non-empty later values replacing earlier ones. Readers go through the
 * bound context, so an instance without one, such as the default from getInstance, returns empty
 * strings and zeros until init runs.
 */
package com.talrivex.xcodedevelopers.Extra;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talrivex.xcodedevelopers.StoreConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Persists install/attribution metadata using SharedPreferences.
 *
 * The singleton is initialized via {@link #init(Context)} and keeps
 * only the application context to avoid Activity leak.
 *
 * Attribution sources:
 * - Store installation source via PackageManager installer package name
 * - Campaign parameters from deep link / install referrer
 */
public class AttributionManager {

    private static final String TAG = "AttributionManager";
    private static final String PREFS_NAME = "analytics_attribution";

    /**
     * Keys in the analytics_attribution file. The first three are written once by init, the
     * referrer timestamps and version by persistReferrerResult, and the campaign and UTM keys by
     * the referrer and campaign methods.
     */
    private static final String KEY_ATTRIBUTION_ID = "attribution_id";
    private static final String KEY_INSTALL_SOURCE = "install_source";
    private static final String KEY_INSTALLER_RAW = "installer_raw";
    private static final String KEY_CAMPAIGN_ID = "campaign_id";
    private static final String KEY_UTM_SOURCE = "utm_source";
    private static final String KEY_UTM_MEDIUM = "utm_medium";
    private static final String KEY_UTM_CONTENT = "utm_content";
    private static final String KEY_UTM_TERM = "utm_term";
    private static final String KEY_REFERRER_CLICK_TS = "referrer_click_ts";
    private static final String KEY_REFERRER_INSTALL_BEGIN_TS = "referrer_install_begin_ts";
    private static final String KEY_REFERRER_APP_VERSION = "referrer_app_version";
    /**
     * Set to true before the referrer query starts, so the query is attempted at most once while
     * this preferences file keeps the flag.
     */
    private static final String KEY_REFERRER_QUERIED = "referrer_queried";

    /** Raw installer package identifiers */
    public static final String INSTALLER_PLAY = "com.android.vending";
    /**
     * Raw installer package names, compared by exact string equality with the installer
     * PackageManager reports.
     */
    public static final String INSTALLER_BAZAAR = "com.farsitel.bazaar";
    public static final String INSTALLER_MYKET = "ir.mservices.market";
    public static final String INSTALLER_PACKAGE_INSTALLER = "com.google.android.packageinstaller";

    /** Canonical install source identifiers stored in analytics */
    public static final String SOURCE_GOOGLE_PLAY = "google_play";
    public static final String SOURCE_BAZAAR = "bazaar";
    public static final String SOURCE_MYKET = "myket";
    public static final String SOURCE_DIRECT = "direct";

    /**
     * Shared instance. setInstance may replace it with null, after which the next getInstance
     * creates a fresh instance with no context.
     */
    private static AttributionManager sInstance;

    /**
     * Holds only an application context or null; volatile so a context bound inside the
     * synchronized init is visible to the unsynchronized getters on other threads.
     */
    private volatile Context appContext;

    /**
     * A null context is accepted and leaves the instance inert until init is called.
     */
    public AttributionManager(Context context) {
        this.appContext = context != null ? context.getApplicationContext() : null;
    }

    /**
     * The lazily created instance has no context, so init must be called on it before any getter
     * returns stored data.
     */
    public static synchronized AttributionManager getInstance() {
        if (sInstance == null) {
            sInstance = new AttributionManager(null);
        }
        return sInstance;
    }

    /** Replaces the shared instance. */
    public static synchronized void setInstance(AttributionManager instance) {
        sInstance = instance;
    }

    /**
     * Binds the application context, persists the attribution id, install
     * source and raw installer on first run, then queries the install
     * referrer once via {@link StoreConfig}.
     */
    public synchronized void init(Context context) {
        // A null context or a null application context leaves the instance unchanged.
        if (context == null) return;
        Context appCtx = context.getApplicationContext();
        if (appCtx == null) return;
        this.appContext = appCtx;
        SharedPreferences prefs;
        // If preferences cannot be opened, init stops before generating the id and before the
        // referrer query, although appContext is already bound and getters will still try to read.
        try {
            prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        } catch (RuntimeException e) {
            // Preferences unavailable: readers fall back to defaults.
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        boolean changed = false;

        // Each of the three values is written only when its key is absent, so init calls on later
        // launches keep the first-run id, source and installer.
        if (!prefs.contains(KEY_ATTRIBUTION_ID)) {
            editor.putString(KEY_ATTRIBUTION_ID, UUID.randomUUID().toString());
            changed = true;
        }

        if (!prefs.contains(KEY_INSTALL_SOURCE)) {
            editor.putString(KEY_INSTALL_SOURCE, detectInstallSource(appCtx));
            changed = true;
        }

        if (!prefs.contains(KEY_INSTALLER_RAW)) {
            String raw = detectRawInstaller(appCtx);
            // A null installer is stored as an empty string so the key exists and detection is not
            // repeated on the next init.
            editor.putString(KEY_INSTALLER_RAW, raw != null ? raw : "");
            changed = true;
        }

        if (changed) {
            editor.apply();
        }
        // apply() updates the in-memory preferences at once, so this read already sees a value
        // written just above.
        AppLog.d(TAG, "Attribution init: source=" + getInstallSource());

        // Called on every init, but returns early once the queried flag is set.
        fetchReferrerOnce(appCtx);
    }

    // ------------------------------------------------------------------
    // Install referrer (one-shot)
    // ------------------------------------------------------------------

    private void fetchReferrerOnce(final Context appCtx) {
        try {
            final SharedPreferences prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // One-shot guard: do not re-query on subsequent app launches.
            if (prefs.getBoolean(KEY_REFERRER_QUERIED, false)) {
                return;
            }
            // Marked before the query so later calls never query again.
            prefs.edit().putBoolean(KEY_REFERRER_QUERIED, true).apply();

            // Results are stored only if the reader calls onResult; a reader that never answers
            // leaves the referrer keys unset while the queried flag stays true, so it is never
            // asked again.
            ReferrerReader reader = StoreConfig.createReferrerReader();
            reader.fetchOnce(appCtx, new ReferrerReader.Callback() {
                @Override
                public void onResult(ReferrerReader.Data data) {
                    persistReferrerResult(appCtx, data);
                }

                @Override
                public void onUnavailable() {
                    // Silent: OS install_source already detected.
                }
            });
        } catch (Throwable t) {
            // Any failure here must never break attribution init.
            AppLog.e(TAG, "Referrer query failed, keeping OS install_source: " + t.getMessage());
        }
    }

    /**
     * A null data argument throws inside the try and is only logged. When a field is empty, its
     * stored value is left untouched.
     */
    public void persistReferrerResult(Context appCtx, ReferrerReader.Data data) {
        try {
            SharedPreferences prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // Zero or negative timestamps mean unknown and are not written.
            if (data.clickTimestampMs > 0) {
                editor.putLong(KEY_REFERRER_CLICK_TS, data.clickTimestampMs);
            }
            if (data.installBeginTimestampMs > 0) {
                editor.putLong(KEY_REFERRER_INSTALL_BEGIN_TS, data.installBeginTimestampMs);
            }
            if (data.appVersion != null && !data.appVersion.isEmpty()) {
                editor.putString(KEY_REFERRER_APP_VERSION, data.appVersion);
            }

            // Reuse the UTM parsing for the referrer string. If the referrer is
            // not a key=value query (opaque token), store it verbatim into
            // campaign_id. Length is bounded as in parseAndStoreReferrer.
            String referrer = boundReferrer(data.referrer);
            // Example: "utm_source=invite&utm_campaign=AB12CD" stores utm_source and campaign_id,
            // while "xyz" or "ref=abc", which carry no utm value, are stored whole as campaign_id.
            if (!referrer.isEmpty()) {
                Map<String, String> params = parseQueryString(referrer);
                String campaignFromLink = params.get("utm_campaign");
                String utmSource = params.get("utm_source");
                String utmMedium = params.get("utm_medium");
                String utmContent = params.get("utm_content");
                String utmTerm = params.get("utm_term");
                boolean hasUtm =
                        (campaignFromLink != null && !campaignFromLink.isEmpty())
                                || (utmSource != null && !utmSource.isEmpty())
                                || (utmMedium != null && !utmMedium.isEmpty())
                                || (utmContent != null && !utmContent.isEmpty())
                                || (utmTerm != null && !utmTerm.isEmpty());

                if (hasUtm) {
                    if (campaignFromLink != null && !campaignFromLink.isEmpty()) {
                        editor.putString(KEY_CAMPAIGN_ID, campaignFromLink);
                    }
                    if (utmSource != null && !utmSource.isEmpty()) {
                        editor.putString(KEY_UTM_SOURCE, utmSource);
                    }
                    if (utmMedium != null && !utmMedium.isEmpty()) {
                        editor.putString(KEY_UTM_MEDIUM, utmMedium);
                    }
                    if (utmContent != null && !utmContent.isEmpty()) {
                        editor.putString(KEY_UTM_CONTENT, utmContent);
                    }
                    if (utmTerm != null && !utmTerm.isEmpty()) {
                        editor.putString(KEY_UTM_TERM, utmTerm);
                    }
                } else {
                    // Opaque attribution token (not a key=value query): pass it
                    // through verbatim as the campaign id.
                    editor.putString(KEY_CAMPAIGN_ID, referrer);
                }
            }
            // Applied even when nothing was put; an empty referrer leaves the campaign and UTM
            // keys as they were.
            editor.apply();
            AppLog.d(TAG, "Referrer stored: campaign=" + getCampaignId()
                    + " utm_content=" + getUtmContent()
                    + " utm_term=" + getUtmTerm());
        } catch (Exception e) {
            AppLog.e(TAG, "persistReferrerResult failed: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // Install source detection
    // ------------------------------------------------------------------

    private String detectInstallSource(Context context) {
        // API 30 and later use getInstallSourceInfo, earlier levels the deprecated
        // getInstallerPackageName. A missing package, a null installer or any exception all end as
        // SOURCE_DIRECT.
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            String installer;

            if (Build.VERSION.SDK_INT >= 30) {
                try {
                    installer = pm.getInstallSourceInfo(packageName).getInstallingPackageName();
                } catch (PackageManager.NameNotFoundException e) {
                    installer = null;
                }
            } else {
                @SuppressWarnings("deprecation")
                String legacyInstaller = pm.getInstallerPackageName(packageName);
                installer = legacyInstaller;
            }

            return mapInstallerToSource(installer);
        } catch (Exception e) {
            AppLog.e(TAG, "Install source detection failed, defaulting to direct: " + e.getMessage());
            return SOURCE_DIRECT;
        }
    }

    /**
     * Same lookup as detectInstallSource, but it returns the package name unmapped, or null on any
     * failure.
     */
    private String detectRawInstaller(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            if (Build.VERSION.SDK_INT >= 30) {
                try {
                    return pm.getInstallSourceInfo(packageName).getInstallingPackageName();
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            } else {
                @SuppressWarnings("deprecation")
                String legacyInstaller = pm.getInstallerPackageName(packageName);
                return legacyInstaller;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Exact matches only; null, empty or any other installer, including
     * INSTALLER_PACKAGE_INSTALLER, yields SOURCE_DIRECT.
     */
    public static String mapInstallerToSource(String installer) {
        if (INSTALLER_BAZAAR.equals(installer)) {
            return SOURCE_BAZAAR;
        }
        if (INSTALLER_MYKET.equals(installer)) {
            return SOURCE_MYKET;
        }
        if (INSTALLER_PLAY.equals(installer)) {
            return SOURCE_GOOGLE_PLAY;
        }
        return SOURCE_DIRECT;
    }

    // ------------------------------------------------------------------
    // Campaign / deep-link parameters
    // ------------------------------------------------------------------

    // Oversized referrers are truncated to this length before any parsing,
    // so long values are never persisted in SharedPreferences.
    static final int MAX_REFERRER_LENGTH = 2048;

    /**
     * Null becomes an empty string, and a 3000-char referrer keeps its first 2048 chars. A cut can
     * split a percent escape such as a trailing "%4", which decode then leaves as raw text.
     */
    public static String boundReferrer(String referrer) {
        if (referrer == null) return "";
        return referrer.length() > MAX_REFERRER_LENGTH
                ? referrer.substring(0, MAX_REFERRER_LENGTH)
                : referrer;
    }

    // Reads the installer package directly from PackageManager and normalizes it
    // through resolveInstallerSource; defaults to SOURCE_DIRECT.
    public static String resolveInstallerSource(Context context) {
        // Reads nothing from preferences and writes nothing to them. An unrecognized installer
        // package comes back as its raw name, not as SOURCE_DIRECT.
        if (context == null) return SOURCE_DIRECT;
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            String installer;
            if (Build.VERSION.SDK_INT >= 30) {
                try {
                    installer = pm.getInstallSourceInfo(packageName).getInstallingPackageName();
                } catch (PackageManager.NameNotFoundException e) {
                    installer = null;
                }
            } else {
                @SuppressWarnings("deprecation")
                String legacyInstaller = pm.getInstallerPackageName(packageName);
                installer = legacyInstaller;
            }
            // Passing null as the stored source skips the first rule, so only the installer
            // package decides.
            return resolveInstallerSource(null, installer);
        } catch (Exception e) {
            return SOURCE_DIRECT;
        }
    }

    // Normalization rule for the install source:
    //  - If the stored source is non-empty AND not "unknown", trust it.
    //  - Otherwise map installerPackageName -> bazaar/myket/google_play.
    //  - Otherwise return a non-empty installerPackageName as-is,
    //    or SOURCE_DIRECT if nothing else. Never returns "unknown".
    public static String resolveInstallerSource(String storedAttributionSource, String installerPackageName) {
        // Example: stored "unknown" with installer INSTALLER_PLAY gives SOURCE_GOOGLE_PLAY; stored
        // "" with INSTALLER_PACKAGE_INSTALLER returns that package name; stored "bazaar" wins over
        // any installer.
        if (storedAttributionSource != null
                && !storedAttributionSource.isEmpty()
                && !"unknown".equals(storedAttributionSource)) {
            return storedAttributionSource;
        }
        if (INSTALLER_BAZAAR.equals(installerPackageName)) {
            return SOURCE_BAZAAR;
        }
        if (INSTALLER_MYKET.equals(installerPackageName)) {
            return SOURCE_MYKET;
        }
        if (INSTALLER_PLAY.equals(installerPackageName)) {
            return SOURCE_GOOGLE_PLAY;
        }
        if (installerPackageName != null && !installerPackageName.isEmpty()) {
            return installerPackageName;
        }
        // No usable stored source and no installer package.
        return SOURCE_DIRECT;
    }

    /**
     * Parses standard UTM parameters from a referrer URL string and stores them.
     */
    public void parseAndStoreReferrer(String referrer) {
        // Ignored when no context is bound. Unlike persistReferrerResult, a referrer with no utm
        // value is dropped instead of being stored as campaign_id.
        if (appContext == null || referrer == null || referrer.isEmpty()) {
            return;
        }

        // Bound before parsing — see MAX_REFERRER_LENGTH.
        referrer = boundReferrer(referrer);
        if (referrer.isEmpty()) return;

        Map<String, String> params = parseQueryString(referrer);

        String campaignId = params.get("utm_campaign");
        String utmSource = params.get("utm_source");
        String utmMedium = params.get("utm_medium");
        String utmContent = params.get("utm_content");
        String utmTerm = params.get("utm_term");

        // When all five values are empty, nothing is written and existing campaign data stays.
        if ((campaignId == null || campaignId.isEmpty())
                && (utmSource == null || utmSource.isEmpty())
                && (utmMedium == null || utmMedium.isEmpty())
                && (utmContent == null || utmContent.isEmpty())
                && (utmTerm == null || utmTerm.isEmpty())) {
            return;
        }

        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (campaignId != null && !campaignId.isEmpty()) {
            editor.putString(KEY_CAMPAIGN_ID, campaignId);
        }
        if (utmSource != null && !utmSource.isEmpty()) {
            editor.putString(KEY_UTM_SOURCE, utmSource);
        }
        if (utmMedium != null && !utmMedium.isEmpty()) {
            editor.putString(KEY_UTM_MEDIUM, utmMedium);
        }
        if (utmContent != null && !utmContent.isEmpty()) {
            editor.putString(KEY_UTM_CONTENT, utmContent);
        }
        if (utmTerm != null && !utmTerm.isEmpty()) {
            editor.putString(KEY_UTM_TERM, utmTerm);
        }
        // Only keys with non-empty values were put, so a partial referrer updates just those keys.
        editor.apply();
        AppLog.d(TAG, "Referrer stored: utm_source=" + utmSource
                + " utm_campaign=" + campaignId
                + " utm_content=" + utmContent
                + " utm_term=" + utmTerm);
    }

    /**
     * Store campaign data from explicit UTM parameters.
     */
    public void setCampaignData(String deepLink, String source, String campaign,
                                 String medium, String content, String term) {
        // Without a bound context, neither the explicit values nor the deep link are stored.
        if (appContext == null) return;

        SharedPreferences prefs = appContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only non-empty arguments are written; null or empty ones keep whatever is already
        // stored.
        if (campaign != null && !campaign.isEmpty()) {
            editor.putString(KEY_CAMPAIGN_ID, campaign);
        }
        if (source != null && !source.isEmpty()) {
            editor.putString(KEY_UTM_SOURCE, source);
        }
        if (medium != null && !medium.isEmpty()) {
            editor.putString(KEY_UTM_MEDIUM, medium);
        }
        if (content != null && !content.isEmpty()) {
            editor.putString(KEY_UTM_CONTENT, content);
        }
        if (term != null && !term.isEmpty()) {
            editor.putString(KEY_UTM_TERM, term);
        }
        editor.apply();

        // Also parse the deep link for UTM params
        if (deepLink != null && !deepLink.isEmpty()) {
            // Runs after the explicit values are applied, so a utm value in the deep link
            // overrides the matching argument. For example, campaign "spring" with a deep link
            // containing utm_campaign=fall leaves campaign_id as "fall".
            parseAndStoreReferrer(deepLink);
        }
    }

    /**
     * Overload without content/term.
     */
    public void setCampaignData(String deepLink, String source, String campaign, String medium) {
        // Null content and term leave any stored utm_content and utm_term unchanged.
        setCampaignData(deepLink, source, campaign, medium, null, null);
    }

    // ------------------------------------------------------------------
    // Getters
    // ------------------------------------------------------------------

    public String getAttributionId() {
        // String getters return "" and never null when the key is unset, no context is bound or
        // preferences fail, so callers cannot tell these cases apart.
        return getString(KEY_ATTRIBUTION_ID);
    }

    public String getInstallSource() {
        return getString(KEY_INSTALL_SOURCE);
    }

    public String getInstallerRaw() {
        return getString(KEY_INSTALLER_RAW);
    }

    public String getCampaignId() {
        return getString(KEY_CAMPAIGN_ID);
    }

    public String getUtmSource() {
        return getString(KEY_UTM_SOURCE);
    }

    public String getUtmMedium() {
        return getString(KEY_UTM_MEDIUM);
    }

    public String getUtmContent() {
        return getString(KEY_UTM_CONTENT);
    }

    public String getUtmTerm() {
        return getString(KEY_UTM_TERM);
    }

    /**
     * Referrer click timestamp from the install referrer, or 0 if unknown.
     */
    public long getReferrerClickTimestampMs() {
        // Zero covers no bound context, no stored value and a read failure; persistReferrerResult
        // never stores a non-positive timestamp.
        if (appContext == null) return 0;
        try {
            return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getLong(KEY_REFERRER_CLICK_TS, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Install-begin timestamp from the install referrer, or 0 if unknown. */
    public long getReferrerInstallBeginTimestampMs() {
        if (appContext == null) return 0;
        try {
            return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getLong(KEY_REFERRER_INSTALL_BEGIN_TS, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /** App version reported by the install referrer. */
    public String getReferrerAppVersion() {
        return getString(KEY_REFERRER_APP_VERSION);
    }

    /**
     * Invite code from the referrer. Valid only when
     * utm_source=invite was seen in the referrer AND a code was captured.
     * Returns null otherwise.
     */
    public String getInviteCode() {
        String campaignId = getString(KEY_CAMPAIGN_ID);
        if (campaignId == null) return null;
        String trimmed = campaignId.trim();
        // Example: utm_source "invite" with campaign_id " Ab12cD " returns "Ab12cD". Campaign
        // "AB-12C", or utm_source "Invite", returns null, since the source match is
        // case-sensitive.
        String utmSource = getString(KEY_UTM_SOURCE);
        // Strict 6-char alphanumeric check on the whole campaign id.
        if ("invite".equals(utmSource) && !trimmed.isEmpty()
                && trimmed.length() == 6 && trimmed.matches("[A-Za-z0-9]+")) {
            return trimmed;
        }
        return null;
    }

    /**
     * Whether the stored referrer marks an invite install: utm_source=invite
     * and a 6-char alphanumeric campaign id. Not gated on the install source.
     */
    public boolean isInviteAttribution() {
        // Same test as getInviteCode, so this is true exactly when getInviteCode returns non-null.
        String utmSource = getString(KEY_UTM_SOURCE);
        String campaignId = getString(KEY_CAMPAIGN_ID);
        return "invite".equals(utmSource)
                && campaignId != null
                && !campaignId.trim().isEmpty()
                && campaignId.trim().length() == 6
                && campaignId.trim().matches("[A-Za-z0-9]+");
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    private String getString(String key) {
        // Shared reader for the string getters; it reopens the preferences by name on each call,
        // so values written by apply() elsewhere in the process are seen at once.
        if (appContext == null) return "";
        try {
            SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String value = prefs.getString(key, "");
            return value != null ? value : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Minimal query-string parser that URL-decodes keys and values.
     * Handles both "key=value&..." and "?key=value&..." formats.
     */
    public static Map<String, String> parseQueryString(String url) {
        Map<String, String> map = new HashMap<>();
        if (url == null) return map;
        int qIdx = url.indexOf('?');
        // Only the text after the first '?' is kept; a string ending in '?', or one with no '?',
        // is split whole.
        if (qIdx >= 0 && qIdx + 1 < url.length()) {
            url = url.substring(qIdx + 1);
        }
        for (String pair : url.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                // Trimming happens before decoding, so spaces encoded as '+' or %20 survive but
                // raw surrounding spaces do not.
                String key = decode(pair.substring(0, eq).trim());
                String value = decode(pair.substring(eq + 1).trim());
                if (!key.isEmpty() && !value.isEmpty() && !map.containsKey(key)) {
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            // Also turns '+' into a space. Malformed percent escapes fall back to the raw
            // string.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
