package com.talrivex.xcodedevelopers.Chats;

import java.util.Date;

/**
 * Holds one user_chats row read through ParseUtilities.toObjectSafely: the last message of a
 * conversation, who sent it to whom and when, and the owner's unread count. The unread count is a
 * String ("0", "3"), as the server stores it.
 */
public class ChatsClass {
    String user_sender;
    String user_receiver;
    String user_message;
    String user_unread;
    Date user_datesent;

    public ChatsClass() { }

    public String getUser_sender() {
        return user_sender;
    }

    public String getUser_receiver() {
        return user_receiver;
    }

    public String getUser_message() {
        return user_message;
    }

    public String getUser_unread() {
        return user_unread;
    }

    public Date getUser_datesent() {
        return user_datesent;
    }

    public void setUser_sender(String user_sender) {
        this.user_sender = user_sender;
    }

    public void setUser_receiver(String user_receiver) {
        this.user_receiver = user_receiver;
    }

    public void setUser_message(String user_message) {
        this.user_message = user_message;
    }

    public void setUser_unread(String user_unread) {
        this.user_unread = user_unread;
    }

    public void setUser_datesent(Date user_datesent) {
        this.user_datesent = user_datesent;
    }
}
