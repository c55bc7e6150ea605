/*
 * Handles the result of deleting a chat's messages on Parse. On failure it runs on the UI thread,
 * dismisses the progress dialog if it is showing, and shows a toast with the error. On success it
 * posts a MessageCallbackTask tagged 0 with the dialog. openChatsTab dismisses the dialog, opens
 * MainActivity on the chats tab and finishes this screen.
 */
package com.talrivex.xcodedevelopers.Message;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Toast;

import com.talrivex.xcodedevelopers.Extra.DialogGuards;
import com.talrivex.xcodedevelopers.Main.MainActivity;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;
import com.talrivex.xcodedevelopers.R;
import com.parse.ParseException;
import com.parse.ParseObject;

class DeleteChatMessagesCallback extends ParseCollectionCallback<ParseObject>
{
    final MessageActivity activity;
    final ProgressDialog progressDialog;

    public DeleteChatMessagesCallback(MessageActivity activity, ProgressDialog progressDialog)
    {
        super();
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    private void openChatsTab(ProgressDialog progressDialog)
    {
if(progressDialog.isShowing())
DialogGuards.dismiss(progressDialog);

        Intent intent = new Intent(activity, MainActivity.class);
        // MainActivity reads "tab_show" to pick the chats tab.
        intent.putExtra("tab_show", "tab_chats");
        intent.addFlags(0x4000000);
        activity.startActivity(intent);
        // Finishing stops the user from going back to a chat whose messages were deleted.
        activity.finish();
    }

    public void onFailure(ParseException exception)
    {
        activity.runOnUiThread(() -> {
if(progressDialog.isShowing())
DialogGuards.dismiss(progressDialog);

// When the exception is null, a generic retry message from resources is shown instead.
Toast.makeText(activity, exception != null ? exception.getMessage() : activity.getString(R.string.something_went_wrong_please_try_again), Toast.LENGTH_SHORT).show();
});
    }

    public void onSuccess()
    {
        activity.runOnUiThread(new MessageCallbackTask(this, 0, progressDialog));
    }

    /**
     * Static entry into the private openChatsTab.
     */
    static void dismissAndOpenChats(DeleteChatMessagesCallback callback, ProgressDialog progressDialog) {
        callback.openChatsTab(progressDialog);
    }
}
