/*
 * Runnable that runs one of two deferred callback steps, chosen by action code: 0 passes the
 * ProgressDialog payload to DeleteChatMessagesCallback.dismissAndOpenChats, and any other value
 * passes the String payload to ChatViewCallback.applyPartnerName.
 */
package com.talrivex.xcodedevelopers.Message;

import android.app.ProgressDialog;

public final class MessageCallbackTask implements Runnable {
    public final int action;
    public final Object target;
    public final Object payload;

    public MessageCallbackTask(Object target, int action, Object payload) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                DeleteChatMessagesCallback.dismissAndOpenChats((DeleteChatMessagesCallback) target, (ProgressDialog) payload);
                break;
            // The target and payload must match the types for the action, or the casts throw
            // ClassCastException when the task runs.
            default:
                ChatViewCallback.applyPartnerName((ChatViewCallback) target, (String) payload);
                break;
        }
    }
}
