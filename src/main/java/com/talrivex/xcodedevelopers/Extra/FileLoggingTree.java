/*
 * A Timber tree that appends every log call to logs/app_log.txt in the app's internal files
 * directory. Each line is formatted on the calling thread, with a timestamp, a one-letter
 * priority, a tag and an optional stack trace, and then handed to one background thread that
 * writes it. When the file grows past 5 MB, it is renamed to app_log_old.txt, replacing the
 * previous old file, and a fresh file is started.
 */
package com.talrivex.xcodedevelopers.Extra;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Logging tree that writes log lines to a file in the app's logs directory.
 */
public class FileLoggingTree extends Timber.Tree {

    private final File logDir;
    /**
     * SimpleDateFormat is not thread-safe, and log may run on many threads at once, so every use
     * is wrapped in synchronized (dateFormat).
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, which fits in an int before it is widened to long.
     */
    private static final long MAX_FILE_SIZE = 5 * 1024 * 1024; // 5 MB

    /**
     * A single worker thread writes the lines in the order they were submitted and keeps file I/O
     * off the caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private File currentLogFile;

    public FileLoggingTree(Context context) {
        logDir = new File(context.getFilesDir(), "logs");
        if (!logDir.exists()) {
            logDir.mkdirs(); // ✅ Create if missing
        }
        currentLogFile = new File(logDir, "app_log.txt");
    }

    @Override
    public void log(int priority, String tag, String message, Throwable t) {
        // Formatting happens before the line is queued, so the timestamp records when the call was
        // made, not when the write happens.
        final String logMessage = formatLogMessage(priority, tag, message, t);

        executor.execute(() -> logToFile(logMessage)); // ✅ Log on background thread
    }

    private String formatLogMessage(int priority, String tag, String message, Throwable t) {
        String priorityStr;
        switch (priority) {
            case Log.VERBOSE: priorityStr = "V"; break;
            case Log.DEBUG: priorityStr = "D"; break;
            case Log.INFO: priorityStr = "I"; break;
            case Log.WARN: priorityStr = "W"; break;
            case Log.ERROR: priorityStr = "E"; break;
            case Log.ASSERT: priorityStr = "A"; break;
            default: priorityStr = "?"; break;
        }

        String timestamp;
        synchronized (dateFormat) {
            timestamp = dateFormat.format(new Date());
        }
        // A null tag is written as "App", so every line has the form "timestamp P/tag: message".
        String logLine = timestamp + " " + priorityStr + "/" + (tag == null ? "App" : tag) + ": " + message;

        if (t != null) {
            logLine += "\n" + Log.getStackTraceString(t);
        }

        return logLine;
    }

    private void logToFile(String logMessage) {
        // Write synchronously on the single-threaded executor
        writeToFile(logMessage);
    }

    private synchronized void writeToFile(String logMessage) {
        try {
            // The size is checked before each write and must strictly exceed the limit. A file can
            // therefore pass 5 MB by one line, and the next write rotates it.
            if (currentLogFile.exists() && currentLogFile.length() > MAX_FILE_SIZE) {
                File oldLog = new File(logDir, "app_log_old.txt");
                if (oldLog.exists()) oldLog.delete();
                currentLogFile.renameTo(oldLog);
                currentLogFile = new File(logDir, "app_log.txt");
            }

            // Append mode adds to the existing file. The writer is opened and closed for every
            // line, so each line is on disk once the call returns.
            FileWriter fw = new FileWriter(currentLogFile, true);
            PrintWriter pw = new PrintWriter(fw);
            pw.println(logMessage);
            pw.flush();
            pw.close();
        } catch (Exception e) {
            // Write failures go only to logcat and are not rethrown, so a failing disk never
            // breaks the caller or stops the executor.
            Log.e("FileLoggingTree", "Error writing log", e);
        }
    }

}
