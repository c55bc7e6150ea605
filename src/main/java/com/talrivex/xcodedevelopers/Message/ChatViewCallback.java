/*
 * Relays message view-model callbacks to MessageActivity. A loaded history replaces the activity's
 * message list, then on the UI thread it makes sure the adapter exists, submits the list and
 * refreshes the empty state. A loaded partner profile posts a MessageCallbackTask tagged 1 with
 * the name, and errors go to handleSendError.
 */
package com.talrivex.xcodedevelopers.Message;

import java.util.LinkedList;
import java.util.List;

class ChatViewCallback
    implements MessageViewModel.MessageView
{
    final MessageActivity activity;

    public ChatViewCallback(MessageActivity activity)
    {
        this.activity = activity;
    }

    private void setPartnerName(String name)
    {
        // A null name clears the toolbar text instead of showing "null".
        activity.toolbarTextViewUserName.setText(name != null ? name : "");
    }

    public void onError(Throwable throwable)
    {
        activity.handleSendError(throwable);
    }

    public void onHistoryLoaded(String chatKey, List<MessagesClass> messages)
    {
        // The list is copied on the calling thread, so the adapter receives the activity's own
        // LinkedList and not the caller's.
        activity.listMessagesClasses = new LinkedList<>(messages);
        activity.runOnUiThread(() -> {
activity.ensureMessageAdapter();
activity.messageAdapter.submitList(activity.listMessagesClasses);
activity.updateChatEmptyState();
});
    }

    public void onMessageAdded(String chatKey, MessagesClass message)
    {
    }

    public void onMessageDeleted(String chatKey, String messageId)
    {
    }

    public void onMessageUpdated(String chatKey, MessagesClass message)
    {
    }

    public void onPartnerProfileLoaded(String partnerName, String partnerThumbUrl, String partnerStatus)
    {
        activity.runOnUiThread(new MessageCallbackTask(this, 1, partnerName));
    }

    /**
     * Static entry into the private setPartnerName.
     */
    static void applyPartnerName(ChatViewCallback view, String name) {
        view.setPartnerName(name);
    }
}
