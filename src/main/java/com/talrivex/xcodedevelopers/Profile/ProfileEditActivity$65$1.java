package com.talrivex.xcodedevelopers.Profile;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.Toast;

import com.talrivex.xcodedevelopers.Extra.DialogGuards;
import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.R;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.Map;

/**
 * Completion callback of storing an uploaded photo's URL (ProfileViewModel.setProfile) in
 * ProfileEditActivity. Both outcomes dismiss the progress dialog on the UI thread; success goes
 * through CallbackDispatchRunnable branch 1 with the picked bitmap.
 */
class ProfileEditActivity$65$1 implements UserRepository.ProfileCallback
{
    final ProfileEditActivity activity;
    final Map<String, Object> updates;
    final ImageView target;
    final Bitmap bitmap;
    final ProgressDialog progressDialog;

    ProfileEditActivity$65$1(ProfileEditActivity profileeditactivity, Map<String, Object> map,
                             ImageView imageview, Bitmap picked, ProgressDialog progressdialog)
    {
        activity = profileeditactivity;
        updates = map;
        target = imageview;
        bitmap = picked;
        progressDialog = progressdialog;
    }

    /** Runs on the UI thread: the photo is stored, so the slot shows the picked bitmap. */
    static void dispatchBitmapLoaded(ProfileEditActivity$65$1 callback, Bitmap bitmap)
    {
        DialogGuards.dismiss(callback.progressDialog);
        if (callback.activity.isFinishing() || callback.activity.isDestroyed()) return;
        callback.target.setImageBitmap(bitmap);
        callback.activity.onPhotoSaved(callback.updates);
        Toast.makeText(callback.activity, R.string.photo_uploaded_successfully, Toast.LENGTH_SHORT).show();
    }

    // setProfile passes null here on success.
    @Override
    public void onProfileLoaded(ParseObject profile)
    {
        activity.runOnUiThread(new CallbackDispatchRunnable(this, bitmap, 1));
    }

    @Override
    public void onError(ParseException e)
    {
        activity.runOnUiThread(() -> {
            DialogGuards.dismiss(progressDialog);
            if (activity.isFinishing() || activity.isDestroyed()) return;
            Toast.makeText(activity, ErrorHelper.getErrorMessage(activity, e), Toast.LENGTH_SHORT).show();
        });
    }
}
