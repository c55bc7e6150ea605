package com.talrivex.xcodedevelopers.Extra;

import timber.log.Timber;

/**
 * Static convenience wrapper over Timber so call sites can log with just a
 * tag + message instead of acquiring a tagged instance each time. Mirrors the
 * android.util.Log signatures.
 */
public class AppLog {

    /**
     * Each call tags only the next Timber log, so the tag does not carry over to other calls.
     */
    public static void v(String tag, String message) {
        Timber.tag(tag).v(message);
    }

    public static void d(String tag, String message) {
        Timber.tag(tag).d(message);
    }

    public static void i(String tag, String message) {
        Timber.tag(tag).i(message);
    }

    public static void w(String tag, String message) {
        Timber.tag(tag).w(message);
    }

    public static void e(String tag, String message) {
        Timber.tag(tag).e(message);
    }

    /**
     * Throwable overloads keep the android.util.Log order (tag, message, throwable) and pass the
     * throwable first, as Timber expects.
     */
    public static void v(String tag, String message, Throwable t) {
        Timber.tag(tag).v(t, message);
    }

    public static void d(String tag, String message, Throwable t) {
        Timber.tag(tag).d(t, message);
    }

    public static void i(String tag, String message, Throwable t) {
        Timber.tag(tag).i(t, message);
    }

    public static void w(String tag, String message, Throwable t) {
        Timber.tag(tag).w(t, message);
    }

    public static void e(String tag, String message, Throwable t) {
        Timber.tag(tag).e(t, message);
    }
}
