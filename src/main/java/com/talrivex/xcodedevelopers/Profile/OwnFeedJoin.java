package com.talrivex.xcodedevelopers.Profile;

import android.net.Uri;

import java.util.List;

/**
 * Reads the feed id from an own-feed link, {@code cando://profile/<feedId>}, as carried by the
 * deep link and by the link_url of comment pushes.
 */
public final class OwnFeedJoin {

    private OwnFeedJoin() {}

    /**
     * The first path segment of a cando://profile link, trimmed. Null for a null link, another
     * scheme or host, or a link without a feed id (cando://profile).
     */
    public static String parseFeedIdFromLink(String link) {
        if (link == null || link.trim().isEmpty()) return null;
        Uri uri = Uri.parse(link.trim());
        if (!"cando".equals(uri.getScheme()) || !"profile".equals(uri.getHost())) return null;
        List<String> segments = uri.getPathSegments();
        if (segments == null || segments.isEmpty()) return null;
        String feedId = segments.get(0).trim();
        return feedId.isEmpty() ? null : feedId;
    }
}
