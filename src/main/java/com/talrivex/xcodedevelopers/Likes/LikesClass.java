/*
 * Holds the fields read from a like record: the adapter uses user_likes as a fallback target user
 * id when the record has no parentObject, and shows user_liked as a relative time. user_super is
 * not read by the adapter.
 */
package com.talrivex.xcodedevelopers.Likes;

import java.util.Date;

public class LikesClass {

    String user_likes;
    String user_super;
    Date user_liked;

    /**
     * Takes its arguments in a different order from the field declarations: likes id, date, then
     * super.
     */
    public LikesClass(String user_likes, Date user_liked, String user_super) {
        this.user_likes = user_likes;
        this.user_liked = user_liked;
        this.user_super = user_super;
    }

    public LikesClass() {
    }

    public Date getUser_liked() {
        return user_liked;
    }

    public String getUser_likes() {
        return user_likes;
    }

    public String getUser_super() {
        return user_super;
    }

    public void setUser_liked(Date user_liked) {
        this.user_liked = user_liked;
    }

    public void setUser_likes(String user_likes) {
        this.user_likes = user_likes;
    }

    public void setUser_super(String user_super) {
        this.user_super = user_super;
    }
}
