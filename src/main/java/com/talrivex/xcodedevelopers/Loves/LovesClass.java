/*
 * Holds one love record: the other user's id, the date, and a further string field. The adapter
 * and fragment use it as the target type when converting a ParseObject through
 * ParseUtilities.toObjectSafely.
 */
package com.talrivex.xcodedevelopers.Loves;

import java.util.Date;

public class LovesClass {

    /**
     * Date of the record, shown by the adapter as a relative time and hidden when null.
     */
    Date user_loved;

    String user_loves, user_super ;

    public LovesClass(String loves, Date loved, String superStr) {
        this.user_loves = loves;
        this.user_loved = loved;
        this.user_super = superStr;
    }

    public LovesClass() { };

    public Date getUser_loved() {
        return user_loved;
    }

    public String getUser_loves() {
        return user_loves;
    }

    public String getUser_super() {
        return user_super;
    }

    public void setUser_loved(Date user_loved) {
        this.user_loved = user_loved;
    }

    public void setUser_loves(String user_loves) {
        this.user_loves = user_loves;
    }

    public void setUser_super(String user_super) {
        this.user_super = user_super;
    }
}
