package com.talrivex.xcodedevelopers.Feeds;

import java.util.List;

/**
 * Helfer fuer die Feed-Pagination: Anker-Row fuer die Keyset-Abfrage und
 * juengster Anlage-Zeitpunkt der geladenen Feeds.
 */
public final class FeedsPaging {

    /**
     * Static helpers only.
     */
    private FeedsPaging() {
    }

    /**
     * Anker fuer die naechste Seitenabfrage: die letzte geladene Row, die nur dann
     * als Anker taugt, wenn Datum und Objekt-Id gesetzt sind.
     *
     * @return den Anker-Row, oder {@code null} wenn die Pagination positionsbasiert
     * per {@code skip} weiterlaufen muss (leere Liste oder unvollstaendiger Feed).
     */
    public static FeedsClass anchorRow(List<FeedsClass> arrayFeedsClasses) {
        if (arrayFeedsClasses == null || arrayFeedsClasses.isEmpty()) {
            return null;
        }
        // The last row in list order anchors the next page, so the list must keep query order.
        FeedsClass lastSeen = arrayFeedsClasses.get(arrayFeedsClasses.size() - 1);
        // A blank object id is rejected like a missing one.
        if (lastSeen == null || lastSeen.getFeed_date() == null
                || lastSeen.getObjectId() == null || lastSeen.getObjectId().trim().isEmpty()) {
            return null;
        }
        return lastSeen;
    }

    /**
     * Juengster Anlage-Zeitpunkt (createdAt) in Epoch-Millisekunden;
     * 0 bei leerer Liste.
     */
    public static long newestArrivalStamp(List<FeedsClass> arrayFeedsClasses) {
        long newest = 0;
        if (arrayFeedsClasses != null) {
            for (FeedsClass feed : arrayFeedsClasses) {
                if (feed == null) {
                    continue;
                }
                // Values of 0 or less never win, so such rows alone yield 0.
                long createdAtMs = feed.getCreatedAtMs();
                if (createdAtMs > newest) {
                    newest = createdAtMs;
                }
            }
        }
        return newest;
    }
}
