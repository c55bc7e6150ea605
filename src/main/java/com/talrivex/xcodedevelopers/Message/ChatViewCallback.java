package com.talrivex.xcodedevelopers.Message;

import java.util.LinkedList;
import java.util.List;

/**
 * Chat view callback. Only history and partner-profile events change the screen; added, deleted
 * and updated messages are ignored here.
 */
class ChatViewCallback
    implements MessageViewModel.MessageView
{
    final MessageActivity activity;

    public ChatViewCallback(MessageActivity messageactivity)
    {
        activity = messageactivity;
    }

    private void setPartnerName(String s)
    {
        // A null name clears the toolbar text rather than leaving a stale name.
        activity.toolbarTextViewUserName.setText(s != null ? s : "");
    }

    public void onError(Throwable throwable)
    {
        activity.handleSendError(throwable);
    }

    public void onHistoryLoaded(String s, List<MessagesClass> list)
    {
        // The history is copied into a new list, so later changes to the passed list do not reach
        // the activity.
        activity.listMessagesClasses = new LinkedList<>(list);
        activity.runOnUiThread(() -> {
// The adapter is ensured before it is dereferenced on the next line.
activity.ensureMessageAdapter();
activity.messageAdapter.submitList(activity.listMessagesClasses);
activity.updateChatEmptyState();
});
    }

    public void onMessageAdded(String s, MessagesClass messagesclass)
    {
    }

    public void onMessageDeleted(String s, String s1)
    {
    }

    public void onMessageUpdated(String s, MessagesClass messagesclass)
    {
    }

    public void onPartnerProfileLoaded(String s, String s1, String s2)
    {
        activity.runOnUiThread(new MessageCallbackTask(this, 1, s));
    }

    static void applyPartnerName(ChatViewCallback view, String s) {
        view.setPartnerName(s);
    }
}
