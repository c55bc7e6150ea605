package com.talrivex.xcodedevelopers.Feeds;

import java.util.Date;

/**
 * One "feeds" row read through ParseUtilities.toObjectSafely. The field names are the row keys,
 * so their types must match what the row holds: feed_like and feed_comment are counts stored as
 * strings. createdAtMs is not a row key; the view model sets it from the object's createdAt.
 */
public class FeedsClass {

    String objectId;
    String feed_uid;
    String feed_user;
    String feed_cover;
    String feed_show;
    String feed_like;
    String feed_comment;
    Date feed_date;
    long createdAtMs;

    public FeedsClass() {
    }

    public String getObjectId() {
        return objectId;
    }

    public String getFeed_uid() {
        return feed_uid;
    }

    public String getFeed_user() {
        return feed_user;
    }

    public String getFeed_cover() {
        return feed_cover;
    }

    public String getFeed_show() {
        return feed_show;
    }

    public String getFeed_like() {
        return feed_like;
    }

    public String getFeed_comment() {
        return feed_comment;
    }

    public Date getFeed_date() {
        return feed_date;
    }

    /**
     * 0 when the row had no createdAt.
     */
    public long getCreatedAtMs() {
        return createdAtMs;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setFeed_uid(String feed_uid) {
        this.feed_uid = feed_uid;
    }

    public void setFeed_user(String feed_user) {
        this.feed_user = feed_user;
    }

    public void setFeed_cover(String feed_cover) {
        this.feed_cover = feed_cover;
    }

    public void setFeed_show(String feed_show) {
        this.feed_show = feed_show;
    }

    public void setFeed_like(String feed_like) {
        this.feed_like = feed_like;
    }

    public void setFeed_comment(String feed_comment) {
        this.feed_comment = feed_comment;
    }

    public void setFeed_date(Date feed_date) {
        this.feed_date = feed_date;
    }

    public void setCreatedAtMs(long createdAtMs) {
        this.createdAtMs = createdAtMs;
    }
}
