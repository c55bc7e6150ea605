package unnamed;

import com.talrivex.xcodedevelopers.Extra.AppLog;

/**
 * Logs a caught exception that the caller then answers with null. ExceptionHelper and
 * ExceptionReporter are the same helper under the names their callers use.
 */
public final class ExceptionLogger {

    private ExceptionLogger() {}

    public static void log(Throwable t) {
        AppLog.e("ExceptionLogger", String.valueOf(t), t);
    }
}
