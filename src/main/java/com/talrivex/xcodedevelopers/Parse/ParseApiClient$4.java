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
 * Completion handler for deleteObject, with the same retry rules as upsert. Success here also
 * depends on the shape of the result.
 */
class ParseApiClient$4 implements FunctionCallback<Map<String, Object>> {

    final ParseApiClient client;
    final long perfStart;
    final int attempt;
    final String finalReqId;
    final HashMap params;
    final ParseCollectionCallback callback;

    public ParseApiClient$4(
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
    public void done(Map<String, Object> result, ParseException exception) {
        long elapsed = System.currentTimeMillis() - perfStart;
        PerformanceLogger.end(perfStart, "deleteObject", exception == null ? "ok" : "fail");

        if (exception != null
                && attempt < 3
                && client.isRetriable(exception)) {
            long base = 1000L; // BASE_RETRY_DELAY_MS
            double scale = Math.pow(2.0, (double) attempt);
            // Same schedule as upsert: 1000, 2000 and 4000 ms after attempts 0, 1 and 2.
            long delay = (long) (base * scale);

            StringBuilder sb = new StringBuilder();
            sb.append("[REQ:").append(finalReqId).append("] deleteObject failed (attempt ");
            sb.append(attempt + 1).append("/4, ");
            sb.append(elapsed).append("ms). Retrying in ").append(delay).append("ms. Error: ");
            sb.append(exception.getMessage());
            AppLog.w("ParseApiClient", sb.toString());

            Handler handler = new Handler(Looper.getMainLooper());
            // Retries run on the main looper with the unchanged params map and request id.
            handler.postDelayed(new ApiCallbackDispatcher(this, params, callback, attempt + 1, 1), delay);
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("[REQ:").append(finalReqId).append("] deleteObject ");
        sb.append(exception == null ? "SUCCESS" : "FAILED").append(" (").append(elapsed).append("ms, attempt ");
        sb.append(attempt + 1).append(")");
        AppLog.d("ParseApiClient", sb.toString());

        boolean success = false;
        // Success requires no error and a non-null result containing a "success" key. Only the
        // key's presence is checked, not its value.
        if (exception == null && result != null) {
            boolean containsKey = result.containsKey("success");
            if (containsKey) {
                success = true;
            }
        }

        if (success) {
            if (callback != null) {
                callback.onSuccess();
            }
        } else if (callback != null) {
            callback.onFailure(exception);
        }
    }
}
