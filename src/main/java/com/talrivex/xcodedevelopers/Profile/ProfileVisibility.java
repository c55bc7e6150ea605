package com.talrivex.xcodedevelopers.Profile;

import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Per-field profile visibility.
 *
 * Stored on the profile row:
 *   hidden_fields     — comma-separated list of field-names to hide
 *                       (e.g. "user_marital,user_seeking"). Default: empty.
 *   hidden_user_marital / hidden_user_sexual / hidden_user_seeking — legacy
 *                       siblings, removed together with hidden_fields.
 *
 * The value {@code identity_fields_visible_default} on the global Parse
 * Config decides whether "user_sexual" is shown by default. Default = false →
 * it is hidden from everyone except the owner.
 */
public final class ProfileVisibility {

    /** Field-names that may be hidden. Stored in `hidden_fields` and
     *  matched against this whitelist on read (untrusted strings ignored). */
    private static final Set<String> HIDEABLE;
    /** Process-lifetime cache of the config value; null until fetched. */
    private static volatile Boolean sIdentityVisibleDefault = null;

    private ProfileVisibility() { /* utility */ }

    static {
        // A field name must be listed here before it can be stored in or read from hidden_fields,
        // or toggled.
        Set<String> s = new HashSet<>();
        s.add("user_looking");
        s.add("user_seeking");
        s.add("user_marital");
        s.add("user_sexual");
        s.add("user_appearance");
        s.add("user_feature");
        s.add("user_ethnicity");
        s.add("user_bodytype");
        s.add("user_bodyart");
        s.add("user_eyecolor");
        s.add("user_eyewear");
        s.add("user_haircolor");
        s.add("user_income");
        s.add("user_education");
        s.add("user_language");
        s.add("user_religion");
        s.add("user_smoking");
        s.add("user_living");
        s.add("user_relocation");
        s.add("user_starsign");
        s.add("user_height");
        s.add("user_weight");
        s.add("user_children");
        s.add("user_drinking");
        s.add("user_pets");
        HIDEABLE = Collections.unmodifiableSet(s);
    }

    /** Set of hideable field-names listed in the profile's hidden_fields, or empty if none. */
    public static Set<String> parseHiddenFields(ParseObject profile) {
        if (profile == null) return Collections.emptySet();
        String raw = profile.getString("hidden_fields");
        if (raw == null || raw.trim().isEmpty()) return Collections.emptySet();
        Set<String> out = new HashSet<>();
        // Example: " user_marital, ,user_foo,user_seeking,user_marital" yields {user_marital,
        // user_seeking}. Blank and unlisted tokens are dropped, and duplicates collapse.
        for (String token : raw.split(",")) {
            String t = token.trim();
            if (!t.isEmpty() && HIDEABLE.contains(t)) out.add(t);
        }
        // Both branches return an unmodifiable set, so callers must copy before changing it.
        return out.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(out);
    }

    /** Returns true if the field should be hidden from viewers other than the
     *  owner. Returns false for the owner — they always see their own data. */
    public static boolean isFieldHidden(ParseObject profile, String fieldName) {
        if (profile == null || fieldName == null || !HIDEABLE.contains(fieldName)) return false;
        // With no signed-in user this is null, and the viewer is treated as a non-owner.
        String me = currentViewerUid();
        String owner = profile.getString("user_uid");
        if (me != null && me.equals(owner)) return false;
        Set<String> hidden = parseHiddenFields(profile);
        if (hidden.contains(fieldName)) return true;
        // Global default: unless sIdentityVisibleDefault is true,
        // user_sexual stays hidden.
        if ("user_sexual".equals(fieldName) && !identityVisibleByDefault()) {
            return true;
        }
        return false;
    }

    /** Returns true if {@code fieldName} may be passed to {@code flippedHiddenSet}. */
    public static boolean isHideable(String fieldName) {
        return fieldName != null && HIDEABLE.contains(fieldName);
    }

    /** Toggle a field's hidden state. Returns a new set with the field flipped. */
    public static Set<String> flippedHiddenSet(Set<String> current, String fieldName) {
        Set<String> out = new HashSet<>();
        if (current != null) out.addAll(current);
        // A null or unlisted name returns an unchanged copy. The caller's set is never modified.
        if (fieldName == null || !HIDEABLE.contains(fieldName)) return out;
        if (out.contains(fieldName)) out.remove(fieldName);
        else                          out.add(fieldName);
        return out;
    }

    /** Set the global identity-fields override (test hook). */
    public static void setIdentityVisibleDefaultForTest(Boolean value) {
        sIdentityVisibleDefault = value;
    }

    public static boolean identityVisibleByDefault() {
        // A null cache (not yet fetched) counts as false.
        return Boolean.TRUE.equals(sIdentityVisibleDefault);
    }

    private static String currentViewerUid() {
        // Any failure yields null, so lookup errors hide fields rather than show them.
        try {
            ParseObject me = ParseUser.getCurrentUser();
            return me != null ? me.getObjectId() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Refresh sIdentityVisibleDefault from the Parse Config in the
     *  background, then run {@code onComplete}. Safe to call from the
     *  main thread. */
    public static void refreshIdentityDefault(Runnable onComplete) {
        try {
            ParseConfig.getInBackground((config, e) -> applyIdentityDefault(onComplete, config, e));
        } catch (Exception ignored) {
            if (onComplete != null) onComplete.run();
        }
    }

    private static void applyIdentityDefault(Runnable onComplete, ParseConfig config, ParseException e) {
        // On a failed fetch the previously cached value is kept.
        if (config != null && e == null) {
            // A missing key reads as false, which keeps user_sexual hidden.
            sIdentityVisibleDefault = config.getBoolean("identity_fields_visible_default", false);
        }
        if (onComplete != null) onComplete.run();
    }

    /** Strip hidden fields from a cached profile unless the given viewer is
     *  the current user. Removes the row field for each hidden field name and
     *  the legacy boolean siblings. */
    public static void stripForCache(ParseObject profile, String viewerUid) {
        if (profile == null) return;
        // Nothing is stripped when viewerUid is null or belongs to the current user. The profile
        // object is modified in place.
        if (viewerUid == null || viewerUid.equals(currentViewerUid())) return;
        // The hidden names must be read before hidden_fields is removed below. Reordering would
        // strip nothing. Only explicitly listed fields go; the global user_sexual default is not
        // applied here.
        for (String name : parseHiddenFields(profile)) {
            profile.remove(name);
        }
        profile.remove("hidden_fields");
        profile.remove("hidden_user_marital");
        profile.remove("hidden_user_sexual");
        profile.remove("hidden_user_seeking");
    }
}
