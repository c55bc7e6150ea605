/*
 * Holds one like on a feed: when it was made and by which user, with getters, setters and an empty
 * constructor.
 */
package com.talrivex.xcodedevelopers.Feeds;

import java.util.Date;

public class FeedLikesClass {
    Date feed_like_date;
    String feed_like_user;
    public FeedLikesClass(Date feed_like_date, String feed_like_user) {
        this.feed_like_date = feed_like_date;
        this.feed_like_user = feed_like_user;
    }

    public Date getFeed_like_date() {
        return feed_like_date;
    }

    public String getFeed_like_user() {
        return feed_like_user;
    }

    public void setFeed_like_date(Date feed_like_date) {
        this.feed_like_date = feed_like_date;
    }

    public void setFeed_like_user(String feed_like_user) {
        this.feed_like_user = feed_like_user;
    }

    /**
     * Leaves both fields null until the setters fill them.
     */
    public FeedLikesClass() {
    }
}
