/*
 * Plain holder for one match record: the matched user's id and when the match happened, with a
 * no-argument constructor and setters so it can be filled field by field.
 */
package com.talrivex.xcodedevelopers.Matches;

import java.util.Date;

public class MatchesClass {
    String user_matches;
    Date user_matched;

    public MatchesClass(String user_matches, Date user_matched) {
        this.user_matches = user_matches;
        this.user_matched = user_matched;
    }

    public MatchesClass() { }

    public Date getUser_matched() {
        return user_matched;
    }

    public String getUser_matches() {
        return user_matches;
    }

    public void setUser_matched(Date user_matched) {
        this.user_matched = user_matched;
    }

    public void setUser_matches(String user_matches) {
        this.user_matches = user_matches;
    }

}
