/*
 * start returns the current elapsedRealtime reading in milliseconds, which callers pass back to
 * end.
 */
package com.talrivex.xcodedevelopers.Extra;

import android.os.SystemClock;

public class PerformanceLogger {

    public static long start() {
        return SystemClock.elapsedRealtime();
    }

    public static void end(long start, String screen, String action) {
    }
}
