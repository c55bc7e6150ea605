package com.talrivex.xcodedevelopers.Extra;

/**
 * Event carrying a single message.
 */
public class EventClass {
    /**
     * Set once in the constructor; null is accepted as is.
     */
    public final String message;

    public EventClass(String message) {
        this.message = message;
    }
}
