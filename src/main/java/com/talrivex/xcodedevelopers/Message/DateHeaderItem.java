package com.talrivex.xcodedevelopers.Message;

import java.util.Date;

/**
 * A "Today / Yesterday / date" separator row in the chat list. The raw date may be null; the row
 * then keeps its text when times are refreshed.
 */
public class DateHeaderItem {

    private final String dateText;
    private final Date rawDate;

    public DateHeaderItem(String dateText) {
        this(dateText, null);
    }

    public DateHeaderItem(String dateText, Date rawDate) {
        this.dateText = dateText;
        this.rawDate = rawDate;
    }

    public String getDateText() { return dateText; }

    public Date getRawDate() { return rawDate; }
}
