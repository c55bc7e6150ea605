package com.talrivex.xcodedevelopers.Users;

import java.util.Map;

/**
 * Cursor anchor for the next search page, built from a result row's presence ISO
 * and {@code objectId}.
 */
public final class SearchSortAnchor {

    /** Trimmed {@code user_online} ISO value, or {@code null} if the row has none. */
    public final String presenceIso;
    /** The row's {@code objectId}, or {@code null} if absent. */
    public final String objectId;

    /**
     * The constructor is private, so every instance comes from fromRow.
     */
    private SearchSortAnchor(String presenceIso, String objectId) {
        this.presenceIso = presenceIso;
        this.objectId = objectId;
    }

    /**
     * Reads the row's presence + identity off the row map. {@code user_online} may be the raw
     * ISO string or a map holding it under {@code iso}.
     */
    public static SearchSortAnchor fromRow(Map<String, Object> row) {
        // A null row yields an anchor with both parts null instead of null itself, so callers only
        // need isUsable.
        if (row == null) {
            return new SearchSortAnchor(null, null);
        }
        String iso = readPresenceIso(row.get("user_online"));
        Object objectId = row.get("objectId");
        // A non-string objectId, such as a number, is treated as absent.
        return new SearchSortAnchor(iso, objectId instanceof String ? (String) objectId : null);
    }

    /** Accepts either the raw ISO string or a nested map ({@code {iso: ...}}). */
    private static String readPresenceIso(Object userOnline) {
        final String iso;
        // In the map form, a non-string "iso" value is treated as absent. Other types of
        // user_online give null.
        if (userOnline instanceof Map) {
            Object nested = ((Map<?, ?>) userOnline).get("iso");
            iso = nested instanceof String ? (String) nested : null;
        } else if (userOnline instanceof String) {
            iso = (String) userOnline;
        } else {
            iso = null;
        }
        if (iso == null) {
            return null;
        }
        // Whitespace-only values count as absent. The ISO text is not parsed or validated.
        String trimmed = iso.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /** True when both the presence ISO and the objectId are present and non-empty. */
    public boolean isUsable() {
        // fromRow never yields an empty presenceIso, but objectId can still be an empty string,
        // which fails here.
        return presenceIso != null && !presenceIso.isEmpty() && objectId != null && !objectId.isEmpty();
    }
}
