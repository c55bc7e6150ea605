/*
 * Holds an optional SettingsView and tells it when logout has finished. logout asks SessionManager
 * to clear the session, and its completion callback goes through dispatchLogout to notifyLogout.
 * The update and upload methods pass their arguments unchanged to the FeedRepository and
 * UserRepository singletons.
 */
package com.talrivex.xcodedevelopers.Settings;

import com.talrivex.xcodedevelopers.Feeds.FeedRepository;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;
import com.talrivex.xcodedevelopers.Parse.SessionManager;
import com.talrivex.xcodedevelopers.Profile.UserRepository;
import com.parse.Parse;
import com.parse.ParseObject;

import java.util.Map;

public class SettingsViewModel {

    /**
     * Null until setView is called, and notifyLogout skips a null view, so a logout that finishes
     * with no view attached notifies no one.
     */
    private SettingsView view;

    public interface SettingsView {
        void onLogout();
    }

    public void setView(SettingsView view) {
        this.view = view;
    }

    public void logout() {
        // dispatchLogout runs only from the completion callback, after SessionManager has finished
        // clearing state.
        SessionManager.logoutAndClearAll(Parse.getApplicationContext(),
                () -> dispatchLogout(this));
    }

    public static void dispatchLogout(SettingsViewModel viewModel) {
        viewModel.notifyLogout();
    }

    private void notifyLogout() {
        if (view != null) {
            view.onLogout();
        }
    }

    // Repository proxies
    public void updateFeed(String feedId, Map<String, Object> newData, ParseCollectionCallback<ParseObject> callback) {
        // Returns nothing; the result or error reaches the caller only through the callback.
        FeedRepository.getInstance().updateFeed(feedId, newData, callback);
    }

    public void updateProfile(String userId, Map<String, Object> newData, UserRepository.ProfileCallback callback) {
        UserRepository.getInstance().updateProfile(userId, newData, callback);
    }

    public void uploadDiagnosticLogs(byte[] logData, String userId, ParseCollectionCallback<ParseObject> callback) {
        UserRepository.getInstance().uploadDiagnosticLogs(logData, userId, callback);
    }
}
