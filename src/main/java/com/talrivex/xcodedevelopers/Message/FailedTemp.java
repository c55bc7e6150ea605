package com.talrivex.xcodedevelopers.Message;

/**
 * One outgoing chat message that did not reach the server, shown as a "failed" row after the real
 * messages until it is retried, deleted, or matched by its server echo. The error fields are
 * written by the chat screen when the send fails.
 */
public class FailedTemp {

    /** The send was tried and failed; the row offers retry and delete. */
    public static final int STATE_FAILED = 1;

    public final String tempId;
    public final String myId;
    public final String partnerId;
    public final String text;
    public final String mediaUrl;
    public final int state;
    /** Local time of the send attempt; compared with the echo's chat_datesent. */
    public final long localSentAtMs;

    /** ParseException code of the failure, and its raw message for ErrorHelper. */
    public int errorCode;
    public String rawError;
    /** Structured error key of the server message, or null when it carried none. */
    public String errorKey;

    public FailedTemp(String tempId, String myId, String partnerId, String text, String mediaUrl, int state, long timeMs) {
        this.tempId = tempId;
        this.myId = myId;
        this.partnerId = partnerId;
        this.text = text;
        this.mediaUrl = mediaUrl;
        this.state = state;
        this.localSentAtMs = timeMs;
    }
}
