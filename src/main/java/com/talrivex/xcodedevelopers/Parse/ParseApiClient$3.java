package com.talrivex.xcodedevelopers.Parse;

import android.os.Handler;
import android.os.Looper;

import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.PerformanceLogger;
import com.parse.FunctionCallback;
import com.parse.ParseException;

import java.util.HashMap;
import java.util.Map;

/**
 * Completion handler for upsertObject. A retriable error with attempt < 3 schedules another
 * attempt; otherwise the final outcome is reported to the callback.
 */
class ParseApiClient$3 implements FunctionCallback<Map<String, Object>> {

    final ParseApiClient client;
    final long perfStart;
    final int attempt;
    final String finalReqId;
    final HashMap params;
    final ParseCollectionCallback callback;

    public ParseApiClient$3(
            ParseApiClient client,
            long perfStart,
            int attempt,
            String finalReqId,
            HashMap params,
            ParseCollectionCallback callback) {
        this.client = client;
        this.perfStart = perfStart;
        this.attempt = attempt;
        this.finalReqId = finalReqId;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void done(Map<String, Object> result, ParseException e) {
        // perfStart is taken per call, so elapsed covers only this attempt.
        long elapsed = System.currentTimeMillis() - perfStart;
        PerformanceLogger.end(perfStart, "upsertObject", e == null ? "ok" : "fail");

        if (e != null
                && attempt < 3
                && client.isRetriable(e)) {
            long base = 1000L;
            double scale = Math.pow(2.0, (double) attempt);
            // delay = 1000 * 2^attempt, giving 1000, 2000 and 4000 ms after attempts 0, 1 and 2.
            // That is up to 7 s of waiting in total.
            long delay = (long) (base * scale);

            StringBuilder sb = new StringBuilder();
            sb.append("[REQ:").append(finalReqId).append("] upsertObject failed (attempt ");
            sb.append(attempt + 1).append("/4, ");
            sb.append(elapsed).append("ms). Retrying in ").append(delay).append("ms. Error: ");
            sb.append(e.getMessage());
            AppLog.w("ParseApiClient", sb.toString());

            // The next attempt is posted on the main looper, so it starts from the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new ApiCallbackDispatcher(this, params, callback, attempt + 1, 0), delay);
            // Returning here means the callback fires only once, after the final attempt.
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("[REQ:").append(finalReqId).append("] upsertObject ");
        sb.append(e == null ? "SUCCESS" : "FAILED").append(" (").append(elapsed).append("ms, attempt ");
        sb.append(attempt + 1).append(")");
        AppLog.d("ParseApiClient", sb.toString());

        if (e == null) {
            if (callback != null) {
                callback.onSuccess();
            }
        } else if (callback != null) {
            callback.onFailure(e);
        }
    }
}
