package com.talrivex.xcodedevelopers.Profile;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.talrivex.xcodedevelopers.Extra.DialogGuards;
import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.R;
import com.parse.ParseException;
import com.parse.ParseObject;

/**
 * Completion callback of ProfileActivity's "delete chat" (ProfileViewModel.deleteUserChat). Both
 * outcomes dismiss the progress dialog on the UI thread; success goes through
 * CallbackDispatchRunnable branch 0.
 */
class ProfileActivity$30 implements UserRepository.ProfileCallback
{
    final ProfileActivity activity;
    final ProgressDialog progressDialog;

    ProfileActivity$30(ProfileActivity profileactivity, ProgressDialog progressdialog)
    {
        activity = profileactivity;
        progressDialog = progressdialog;
    }

    /** Runs on the UI thread: the chat and its list entry are gone. */
    static void dispatchProfileLoaded(ProfileActivity$30 callback, ProgressDialog progressdialog)
    {
        DialogGuards.dismiss(progressdialog);
        if (callback.activity.isFinishing()) return;
        Toast.makeText(callback.activity, R.string.done, Toast.LENGTH_SHORT).show();
    }

    // deleteUserChat passes null here on completion.
    @Override
    public void onProfileLoaded(ParseObject profile)
    {
        activity.runOnUiThread(new CallbackDispatchRunnable(this, progressDialog, 0));
    }

    @Override
    public void onError(ParseException e)
    {
        activity.runOnUiThread(() -> {
            DialogGuards.dismiss(progressDialog);
            if (activity.isFinishing()) return;
            Toast.makeText(activity, ErrorHelper.getErrorMessage(activity, e), Toast.LENGTH_SHORT).show();
        });
    }
}
