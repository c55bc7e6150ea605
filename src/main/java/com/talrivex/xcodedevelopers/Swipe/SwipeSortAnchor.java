package com.talrivex.xcodedevelopers.Swipe;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Cursor anchor for discover pagination: the {@code user_online} presence timestamp
 * and {@code objectId} of a row.
 * <p>
 * {@code user_online} may arrive as a map carrying an {@code iso} string or as a bare string.
 * This POJO normalizes that into a single ISO string.
 */
public final class SwipeSortAnchor {

    @Nullable
    public final String presenceIso;

    @Nullable
    public final String objectId;

    private SwipeSortAnchor(@Nullable String presenceIso, @Nullable String objectId) {
        this.presenceIso = presenceIso;
        this.objectId = objectId;
    }

    /**
     * Build an anchor from a raw discover row. Returns an empty anchor (no fields set)
     * when the row is null; fields the row doesn't carry stay null, so the caller can check
     * {@link #isUsable()} before composing a cursor.
     */
    @NonNull
    public static SwipeSortAnchor fromRow(@Nullable Map<String, Object> row) {
        // A null row gives an anchor with both fields null, which isUsable reports as false.
        if (row == null) return new SwipeSortAnchor(null, null);

        String presenceIso = readPresenceIso(row.get("user_online"));
        Object idField = row.get("objectId");
        // A non-string objectId, such as a number, is treated as missing rather than converted.
        String objectId = idField instanceof String ? (String) idField : null;

        return new SwipeSortAnchor(presenceIso, objectId);
    }

    /** True iff we have a usable (presenceIso, objectId) pair to send to the backend. */
    public boolean isUsable() {
        // presenceIso is already trimmed and non-empty when set. objectId is taken as given,
        // without trimming.
        return presenceIso != null && !presenceIso.isEmpty()
                && objectId != null && !objectId.isEmpty();
    }

    @Nullable
    private static String readPresenceIso(@Nullable Object raw) {
        // Accept both a map with an `iso` entry and a bare ISO string.
        String iso = null;
        // A map without a string iso entry, or a value of any other type, yields null.
        if (raw instanceof Map) {
            Object nested = ((Map<?, ?>) raw).get("iso");
            if (nested instanceof String) iso = (String) nested;
        } else if (raw instanceof String) {
            iso = (String) raw;
        }
        if (iso == null) return null;
        String trimmed = iso.trim();
        // Surrounding whitespace is removed, and a blank value becomes null.
        return trimmed.isEmpty() ? null : trimmed;
    }
}
