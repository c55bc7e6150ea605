package com.talrivex.xcodedevelopers.Profile;

import android.app.ProgressDialog;
import android.graphics.Bitmap;

/**
 * Runs one of two callback dispatches, selected by {@code branch}, with a
 * single payload argument.
 */
public final class CallbackDispatchRunnable implements Runnable {

    public final int branch;
    public final com.talrivex.xcodedevelopers.Profile.UserRepository.ProfileCallback callback;
    public final Object payload;

    public CallbackDispatchRunnable(
            com.talrivex.xcodedevelopers.Profile.UserRepository.ProfileCallback callback,
            Object payload, int branch) {
        this.branch = branch;
        this.callback = callback;
        this.payload = payload;
    }

    @Override
    public void run() {
        // Branch 0 expects a ProfileActivity.DeleteChatCallback with a ProgressDialog payload. Any
        // other value expects ProfileEditActivity.PhotoSavedCallback with a Bitmap. A mismatched
        // pair throws ClassCastException when run.
        switch (branch) {
            case 0:
                ProfileActivity.DeleteChatCallback.dispatchChatDeleted((ProfileActivity.DeleteChatCallback) callback, (ProgressDialog) payload);
                break;
            default:
                ProfileEditActivity.PhotoSavedCallback.dispatchPhotoSaved((ProfileEditActivity.PhotoSavedCallback) callback, (Bitmap) payload);
                break;
        }
    }
}
