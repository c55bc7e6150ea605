package com.talrivex.xcodedevelopers.Users;

/**
 * Pure-logic resolution of the stored {@code search_filter_*} values into the
 * age band and city used for a search.
 */
public final class SearchFilterDerivation {

    public static final String DEFAULT_MIN_AGE = "16";
    public static final String DEFAULT_MAX_AGE = "100";

    private SearchFilterDerivation() {}

    /**
     * Returns the trimmed text only if it parses as an int. For example, " 25 " gives "25", while
     * "abc" or "99999999999" (outside int range) gives the fallback. No range or min/max ordering
     * check is made.
     */
    private static String numericOrDefault(String raw, String fallback) {
        if (raw == null) return fallback;
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return fallback;
        try {
            Integer.parseInt(trimmed);
            return trimmed;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Returns {@code {minAge, maxAge, city}} derived from the persisted values.
     *
     * <p>When {@code customized == false} the defaults are returned regardless
     * of what is stored; otherwise non-numeric ages fall back to the defaults.</p>
     */
    public static String[] resolve(boolean customized,
                                   String storedMinAge,
                                   String storedMaxAge,
                                   String storedCity) {
        // Not customized gives 16, 100 and an empty city, whatever is stored.
        if (!customized) {
            return new String[]{DEFAULT_MIN_AGE, DEFAULT_MAX_AGE, ""};
        }
        return new String[]{
                numericOrDefault(storedMinAge, DEFAULT_MIN_AGE),
                numericOrDefault(storedMaxAge, DEFAULT_MAX_AGE),
                storedCity == null ? "" : storedCity.trim(),
        };
    }
}
