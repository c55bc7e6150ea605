/*
 * Stand-in for com.parse.fcm.ParseFCM of the Parse FCM Android module, which no registry serves.
 * Written from the app's callers (Main/Application.kt, and ParseFirebaseMessagingService here):
 * register(token) puts the FCM registration token on the current ParseInstallation
 * (deviceToken, pushType "gcm", the type Parse Server's push adapter sends through FCM for
 * Android) and saves the installation in the background.
 */
package com.parse.fcm;

import com.parse.ParseInstallation;

public class ParseFCM {

    static final String PUSH_TYPE = "gcm";

    private ParseFCM() {}

    public static void register(String token) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.setDeviceToken(token);
        installation.setPushType(PUSH_TYPE);
        installation.saveInBackground();
    }
}
