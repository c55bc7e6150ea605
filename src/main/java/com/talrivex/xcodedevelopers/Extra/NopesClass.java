/*
 * Mutable holder pairing a string with a date, with a no-argument constructor and getters and
 * setters for each field; nothing here checks either value, so both may be null.
 */
package com.talrivex.xcodedevelopers.Extra;

import java.util.Date;

public class NopesClass {

    String user_nopes;
    Date user_noped;

    public NopesClass(String user_nopes, Date user_noped) {
        this.user_nopes = user_nopes;
        this.user_noped = user_noped;
    }

    public Date getUser_noped() {
        return user_noped;
    }

    public String getUser_nopes() {
        return user_nopes;
    }

    public void setUser_noped(Date user_noped) {
        this.user_noped = user_noped;
    }

    public void setUser_nopes(String user_nopes) {
        this.user_nopes = user_nopes;
    }

    public NopesClass() {
    }
}
