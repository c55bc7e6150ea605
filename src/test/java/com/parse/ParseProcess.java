package com.parse;

/** The host's part: each Robolectric test is a new app process, so Parse starts from nothing. */
public final class ParseProcess {
    private ParseProcess() {}

    public static void reset() {
        Parse.destroy();
        Parse.disableLocalDatastore();
    }
}
