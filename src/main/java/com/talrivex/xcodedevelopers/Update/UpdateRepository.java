/*
 * Asks the Parse Cloud function checkAppUpdate whether a newer build exists and turns its reply
 * map into an immutable UpdateConfig for an UpdateConfigCallback. One shared repository is reached
 * through getInstance, and setInstance can swap it for every later caller. The cloud call runs in
 * the background, and its answer arrives later in FunctionCallback.done. There, a Parse failure or
 * a bad reply goes to onError, a missing or false flag gives a disabled config, and a true flag
 * gives a config built from the reply's fields.
 */
package com.talrivex.xcodedevelopers.Update;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.MapHelper;

public class UpdateRepository {
    /**
     * Lazily created shared instance that stays null until getInstance or setInstance assigns it.
     */
    private static UpdateRepository sInstance;

    /**
     * Synchronized so that two threads making the first call together cannot each build their own
     * instance.
     */
    public static synchronized UpdateRepository getInstance() {
        if (sInstance == null) {
            sInstance = new UpdateRepository();
        }
        return sInstance;
    }

    /**
     * Later getInstance calls return this object, and passing null makes the next getInstance
     * build a fresh repository.
     */
    public static void setInstance(UpdateRepository repository) {
        sInstance = repository;
    }

    /**
     * Fetches the update configuration from Parse Cloud.
     */
    public void fetchUpdateConfig(UpdateConfigCallback callback) {
        // The request carries flavor "direct" and versionCode 73, the same number UpdateViewModel
        // compares the reply's versionCode against.
        HashMap params = MapHelper.of("flavor", "direct");
        params.put("versionCode", 73);

        ParseCloud.callFunctionInBackground("checkAppUpdate", params, new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> result, ParseException e) {
                // A Parse failure goes only to onError, and no config is built.
                if (e != null) {
                    if (callback != null) callback.onError(e);
                    return;
                }

                // Reading the reply sits in a try, so a wrong type (for example versionName sent
                // as a number) ends in onError as a ClassCastException instead of escaping the
                // callback.
                try {
                    // A null reply or one without the flag is treated as no update: enabled false,
                    // version 0, empty strings and an empty notes list.
                    if (result == null || !result.containsKey("updateAvailable")) {
                        if (callback != null) {
                            // No update available - return empty config
                            callback.onConfigLoaded(new UpdateConfig(false, 0, "", "", "", false, "", new ArrayList<>(), false));
                        }
                        return;
                    }

                    // Only a real Boolean true counts, so the string "true" or a null value gives
                    // false.
                    boolean updateAvailable = Boolean.TRUE.equals(result.get("updateAvailable"));
                    if (!updateAvailable) {
                        if (callback != null) {
                            callback.onConfigLoaded(new UpdateConfig(false, 0, "", "", "", false, "", new ArrayList<>(), false));
                        }
                        return;
                    }

                    // Parse update data
                    int versionCode = result.containsKey("versionCode") ? ((Number) result.get("versionCode")).intValue() : 0;
                    // Absent keys fall back to 0 (versionCode, read above through Number so 74 and
                    // 74.0 both give 74) or to an empty string. A key that is present with a null
                    // value gives null for a string, but gives a NullPointerException, and so
                    // onError, for versionCode.
                    String versionName = result.containsKey("versionName") ? (String) result.get("versionName") : "";
                    String apkUrl = result.containsKey("apkUrl") ? (String) result.get("apkUrl") : "";
                    String storeUrl = result.containsKey("storeUrl") ? (String) result.get("storeUrl") : "";
                    // True only when the key exists and holds Boolean true.
                    boolean forceUpdate = result.containsKey("forceUpdate") && Boolean.TRUE.equals(result.get("forceUpdate"));
                    String title = result.containsKey("title") ? (String) result.get("title") : "";

                    // A present key with a null value passes null here, which the UpdateConfig
                    // constructor turns into an empty list.
                    List<String> releaseNotes = result.containsKey("releaseNotes")
                            ? (List<String>) result.get("releaseNotes")
                            : new ArrayList<>();

                    boolean forceDirect = result.containsKey("forceDirect") && Boolean.TRUE.equals(result.get("forceDirect"));

                    // This is the only path that builds a config with enabled set to true.
                    UpdateConfig config = new UpdateConfig(
                            true,
                            versionCode,
                            versionName,
                            apkUrl,
                            storeUrl,
                            forceUpdate,
                            title,
                            releaseNotes,
                            forceDirect
                    );

                    if (callback != null) callback.onConfigLoaded(config);

                } catch (Exception ex) {
                    // This also catches anything thrown by the callback's own onConfigLoaded,
                    // since those calls sit inside the try.
                    if (callback != null) callback.onError(ex);
                }
            }
        });
    }

    public interface UpdateConfigCallback {
        void onConfigLoaded(UpdateConfig config);
        void onError(Throwable error);
    }

    /**
     * Value object whose fields are all final, and whose releaseNotes is never null.
     */
    public static class UpdateConfig {
        private final boolean enabled;
        private final int versionCode;
        private final String versionName;
        private final String apkUrl;
        private final String storeUrl;
        private final boolean forceUpdate;
        private final String title;
        private final List<String> releaseNotes;
        private final boolean forceDirect;

        public UpdateConfig(boolean enabled, int versionCode, String versionName, String apkUrl,
                            String storeUrl, boolean forceUpdate, String title, List<String> releaseNotes,
                            boolean forceDirect) {
            this.enabled = enabled;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkUrl = apkUrl;
            this.storeUrl = storeUrl;
            this.forceUpdate = forceUpdate;
            this.title = title;
            // Null becomes an empty list, so getReleaseNotes never returns null.
            this.releaseNotes = releaseNotes != null ? releaseNotes : new ArrayList<>();
            this.forceDirect = forceDirect;
        }

        public boolean isEnabled() { return enabled; }
        public int getVersionCode() { return versionCode; }
        public String getVersionName() { return versionName; }
        public String getApkUrl() { return apkUrl; }
        public String getStoreUrl() { return storeUrl; }
        public boolean isForceUpdate() { return forceUpdate; }
        public String getTitle() { return title; }
        public List<String> getReleaseNotes() { return releaseNotes; }
        public boolean isForceDirect() { return forceDirect; }

        /**
         * Whitespace-only text counts as absent, so "  " gives false.
         */
        public boolean hasApkUrl() {
            return apkUrl != null && !apkUrl.trim().isEmpty();
        }

        public boolean hasStoreUrl() {
            return storeUrl != null && !storeUrl.trim().isEmpty();
        }
    }
}
