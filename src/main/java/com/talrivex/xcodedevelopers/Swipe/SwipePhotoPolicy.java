/*
 * Checks candidate photo strings and returns the first usable one, in a fixed priority order, as a
 * card image.
 */
package com.talrivex.xcodedevelopers.Swipe;

public final class SwipePhotoPolicy {
    private SwipePhotoPolicy() {
    }

    public static boolean isUsableUrl(String value) {
        if (value == null) return false;
        // Trimming before the checks rejects whitespace-only values and lets a padded placeholder
        // such as " thumb " still match below.
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return false;

        // Filter out placeholder tokens that should never be treated as image URLs.
        if (trimmed.equals("thumb") || trimmed.equals("image") || trimmed.equals("cover")) {
            return false;
        }

        return true;
    }

    /**
     * Priority is mainPhoto, profilePicture, profilePictureThumbnail, then profilePhoto. The
     * winner is returned trimmed, and null means no candidate passed.
     */
    public static String pickCardPhoto(String mainPhoto, String profilePicture, String profilePictureThumbnail, String profilePhoto) {
        if (isUsableUrl(mainPhoto)) return mainPhoto.trim();
        if (isUsableUrl(profilePicture)) return profilePicture.trim();
        if (isUsableUrl(profilePictureThumbnail)) return profilePictureThumbnail.trim();
        if (isUsableUrl(profilePhoto)) return profilePhoto.trim();
        return null;
    }
}
