package com.talrivex.xcodedevelopers.Users;

import android.content.SharedPreferences;

/**
 * Persists the active search preset in {@link SharedPreferences}.
 */
public final class SearchPresetStore {

    /**
     * Stores Preset.name(), so renaming an enum constant makes previously saved values load as
     * null.
     */
    static final String KEY_ACTIVE_PRESET = "search_active_preset";

    private SearchPresetStore() {
    }

    /**
     * Returns the persisted preset, or {@code null} when none was saved or the stored
     * value no longer matches any known {@link SearchPresetPolicy.Preset} name.
     */
    public static SearchPresetPolicy.Preset loadActivePreset(SharedPreferences prefs) {
        if (prefs == null) {
            return null;
        }
        // Catches IllegalArgumentException from valueOf for unknown names, and the
        // ClassCastException getString throws if the key holds a non-string value.
        try {
            String name = prefs.getString(KEY_ACTIVE_PRESET, null);
            if (name == null) {
                return null;
            }
            return SearchPresetPolicy.Preset.valueOf(name);
        } catch (Exception e) {
            return null;
        }
    }

    /** Pass {@code null} to clear any previously saved preset. */
    public static void saveActivePreset(SharedPreferences prefs, SearchPresetPolicy.Preset preset) {
        if (prefs == null) {
            return;
        }
        // Clearing removes the key, so loadActivePreset returns null afterwards. Writes are
        // asynchronous via apply().
        if (preset == null) {
            prefs.edit().remove(KEY_ACTIVE_PRESET).apply();
        } else {
            prefs.edit().putString(KEY_ACTIVE_PRESET, preset.name()).apply();
        }
    }
}
