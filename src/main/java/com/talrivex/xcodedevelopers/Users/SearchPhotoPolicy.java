package com.talrivex.xcodedevelopers.Users;

/**
 * Pure photo-URL selection policy for search results.
 */
public final class SearchPhotoPolicy {

    private SearchPhotoPolicy() {
    }

    /**
     * True when the string could be a usable photo URL: not one of the sentinels
     * {@code thumb}, {@code image} or {@code cover}, and not empty.
     */
    public static boolean isUsableUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        // The match is exact and case-sensitive. "Thumb" or a whitespace-only string counts as
        // usable.
        return !(url.equals("thumb") || url.equals("image") || url.equals("cover"));
    }

    /** {@code firstChoiceUrl} -> two-argument pick -> {@code lastResortUrl} -> null (placeholder). */
    public static String pickPhotoUrl(String fallbackUrl, String preferredUrl, String firstChoiceUrl,
                                      String lastResortUrl) {
        if (isUsableUrl(firstChoiceUrl)) {
            return firstChoiceUrl;
        }
        String picked = pickPhotoUrl(fallbackUrl, preferredUrl);
        if (picked != null) {
            return picked;
        }
        return isUsableUrl(lastResortUrl) ? lastResortUrl : null;
    }

    /**
     * A usable {@code preferredUrl}, else a usable {@code fallbackUrl}, else null.
     */
    public static String pickPhotoUrl(String fallbackUrl, String preferredUrl) {
        // The preferred URL wins even though it is the second parameter. Swapping the arguments
        // changes the result.
        if (isUsableUrl(preferredUrl)) {
            return preferredUrl;
        }
        if (isUsableUrl(fallbackUrl)) {
            return fallbackUrl;
        }
        return null;
    }
}
