/*
 * Plain holder for one feed comment: author uid, text, date and objectId, with a getter and setter
 * for each; the no-argument constructor leaves every field null, and the three-argument one sets
 * all but objectId.
 */
package com.talrivex.xcodedevelopers.Feeds;

import java.util.Date;

public class FeedCommentClass {

    String objectId;
    String comment_user;
    String comment_text;
    Date comment_date;

    public FeedCommentClass() {
    }

    public FeedCommentClass(String comment_user, String comment_text, Date comment_date) {
        this.comment_user = comment_user;
        this.comment_text = comment_text;
        this.comment_date = comment_date;
    }

    public Date getComment_date() {
        return comment_date;
    }

    public String getComment_text() {
        return comment_text;
    }

    public String getComment_user() {
        return comment_user;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setComment_date(Date comment_date) {
        this.comment_date = comment_date;
    }

    public void setComment_text(String comment_text) {
        this.comment_text = comment_text;
    }

    public void setComment_user(String comment_user) {
        this.comment_user = comment_user;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
