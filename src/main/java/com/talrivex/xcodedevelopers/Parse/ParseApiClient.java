/*
 * Wraps Parse Cloud function calls, tagging each with a short requestId for tracing and timing it
 * with PerformanceLogger. Generic calls go through callCloudFunction or
 * callCloudFunctionForResult, while upserts and deletes go to the upsertObject and deleteObject
 * cloud functions. Each upsert or delete attempt gets a retry callback. On a retriable error it
 * schedules an ApiCallbackDispatcher on the main thread with a doubling delay and the next attempt
 * number. Otherwise it reports onSuccess or onFailure. A shared instance comes from getInstance
 * and can be replaced through setInstance.
 */
package com.talrivex.xcodedevelopers.Parse;

import android.os.Handler;
import android.os.Looper;

import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.PerformanceLogger;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.HashMap;
import java.util.Map;

public class ParseApiClient {
    /**
     * Created lazily by getInstance, or set directly through setInstance.
     */
    private static ParseApiClient sInstance;

    // retry configuration
    private static final int MAX_RETRIES = 3;
    private static final long BASE_RETRY_DELAY_MS = 1000; // 1 second initial delay

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized ParseApiClient getInstance() {
        if (sInstance == null) {
            sInstance = new ParseApiClient();
        }
        return sInstance;
    }

    /**
     * Replaces the instance later getInstance calls return; passing null makes the next
     * getInstance build a fresh one.
     */
    public static void setInstance(ParseApiClient instance) {
        sInstance = instance;
    }
    /**
     * Calls a Parse Cloud function and reports only success or failure.
     */
    public void callCloudFunction(String functionName, HashMap<String, Object> params, ParseCollectionCallback<ParseObject> callback) {
        // params must be non-null and any existing requestId must be a String, or the cast throws.
        // The caller's map is modified when an id is added.
        String requestId = (String) params.get("requestId");
        if (requestId == null) {
            // The id is the first 8 characters of a random UUID, enough to match request and
            // response lines in the log.
            requestId = java.util.UUID.randomUUID().toString().substring(0, 8);
            params.put("requestId", requestId);
        }
        String finalReqId = requestId;
        AppLog.d("Discovery_Trace", "[REQ:" + finalReqId + "] Sending request to: " + functionName);
        long perfStart = com.talrivex.xcodedevelopers.Extra.PerformanceLogger.start();

        ParseCloud.callFunctionInBackground(functionName, params, new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> result, ParseException e) {
                com.talrivex.xcodedevelopers.Extra.PerformanceLogger.end(perfStart, functionName, e == null ? "ok" : "fail");
                AppLog.d("Discovery_Trace", "[REQ:" + finalReqId + "] Response received. Error: " + (e != null ? e.getMessage() : "None"));
                // The result map is discarded; callers of this method learn only whether the call
                // failed.
                if (e == null) {
                    if (callback != null) callback.onSuccess();
                } else {
                    if (callback != null) callback.onFailure(e);
                }
            }
        });
    }

    /**
     * Calls a Parse Cloud function and passes its raw result to the callback.
     */
    public void callCloudFunctionForResult(String functionName, HashMap<String, Object> params, FunctionCallback<Map<String, Object>> callback) {
        String requestId = (String) params.get("requestId");
        if (requestId == null) {
            requestId = java.util.UUID.randomUUID().toString().substring(0, 8);
            params.put("requestId", requestId);
        }
        String finalReqId = requestId;
        AppLog.d("Discovery_Trace", "[REQ:" + finalReqId + "] Sending request to: " + functionName);
        long perfStart = com.talrivex.xcodedevelopers.Extra.PerformanceLogger.start();
        // Any exception thrown while scheduling the call is reported through the same callback, so
        // callers always get a done call.
        try {
            ParseCloud.callFunctionInBackground(functionName, params, new FunctionCallback<Map<String, Object>>() {
                @Override
                public void done(Map<String, Object> result, ParseException e) {
                    com.talrivex.xcodedevelopers.Extra.PerformanceLogger.end(perfStart, functionName, e == null ? "ok" : "fail");
                    AppLog.d("Discovery_Trace", "[REQ:" + finalReqId + "] Response received. Error: " + (e != null ? e.getMessage() : "None"));
                    if (callback != null) callback.done(result, e);
                }
            });
        } catch (Exception e) {
            AppLog.e("ParseApiClient", "[REQ:" + finalReqId + "] callCloudFunctionForResult scheduling failed function=" + functionName, e);
            // The scheduling failure is wrapped as OTHER_CAUSE with its message, and the result is
            // null.
            if (callback != null) callback.done(null, new com.parse.ParseException(com.parse.ParseException.OTHER_CAUSE, e.getMessage()));
        }
    }

    public void deleteObject(String className, String objectId, String parentClass, String parentId, ParseCollectionCallback<ParseObject> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("className", className);
        params.put("objectId", objectId);
        params.put("parentClass", parentClass);
        params.put("parentId", parentId);
        // Unlike callCloudFunction, which keeps a caller-supplied id, delete and upsert always
        // generate a fresh id.
        String rev = java.util.UUID.randomUUID().toString().substring(0, 8);
        params.put("requestId", rev);
        
        AppLog.d("Discovery_Trace", "[REQ:" + rev + "] deleteObject START className=" + className + " objectId=" + objectId);
        callDelete(params, callback);
    }

    // Upserts an object through the upsertObject cloud function, retrying transient failures
    public void upsert(String className, String objectId, Map<String, Object> data, ParseCollectionCallback<ParseObject> callback) {
        // The caller's fields travel nested under the "data" key beside the class name and object
        // id.
        HashMap<String, Object> params = new HashMap<>();
        params.put("className", className);
        params.put("objectId", objectId);
        params.put("data", data);
        String rev = java.util.UUID.randomUUID().toString().substring(0, 8);
        params.put("requestId", rev);
        
        callUpsert(params, callback);
    }

    // Upserts an object that belongs to a parent object
    public void upsertNested(String className, String objectId, String parentClass, String parentId, Map<String, Object> data, ParseCollectionCallback<ParseObject> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("className", className);
        params.put("objectId", objectId);
        params.put("parentClass", parentClass);
        params.put("parentId", parentId);
        params.put("data", data);
        String rev = java.util.UUID.randomUUID().toString().substring(0, 8);
        params.put("requestId", rev);
        
        AppLog.d("Discovery_Trace", "[REQ:" + rev + "] upsertNested START className=" + className + " parentClass=" + parentClass + " parentId=" + parentId);

        callUpsert(params, callback);
    }

    private void callUpsert(HashMap<String, Object> params, ParseCollectionCallback<ParseObject> callback) {
        callUpsertWithRetry(params, callback, 0);
    }

    /**
     * attempt is zero-based: 0 for the first call, and the retry callbacks pass attempt + 1. The
     * same params map, with its requestId, goes to the callback, so every retry built from it logs
     * the same id.
     */
    final void callUpsertWithRetry(HashMap<String, Object> params, ParseCollectionCallback<ParseObject> callback, int attempt) {
        String requestId = (String) params.get("requestId");
        String finalReqId = requestId;
        long perfStart = com.talrivex.xcodedevelopers.Extra.PerformanceLogger.start();

        // A new UpsertRetryCallback is created for each attempt, holding that attempt's number and
        // start time.
        ParseCloud.callFunctionInBackground("upsertObject", params,
                new UpsertRetryCallback(this, perfStart, attempt, finalReqId, params, callback));
    }

    private void callDelete(HashMap<String, Object> params, ParseCollectionCallback<ParseObject> callback) {
        callDeleteWithRetry(params, callback, 0);
    }

    /**
     * Same flow as callUpsertWithRetry, but for the deleteObject function and its own callback.
     */
    final void callDeleteWithRetry(HashMap<String, Object> params, ParseCollectionCallback<ParseObject> callback, int attempt) {
        String requestId = (String) params.get("requestId");
        String finalReqId = requestId;
        long perfStart = com.talrivex.xcodedevelopers.Extra.PerformanceLogger.start();

        ParseCloud.callFunctionInBackground("deleteObject", params,
                new DeleteRetryCallback(this, perfStart, attempt, finalReqId, params, callback));
    }

    /**
     * Retriable means a timeout or connection-failure code, or a message that mentions a
     * connection reset, an unresolvable host or a timeout. For example, a ParseException whose
     * message contains "Unable to resolve host" is retried whatever its code. A null exception is
     * never retriable.
     */
    final boolean isRetriable(ParseException e) {
        if (e == null) return false;
        int code = e.getCode();
        // Timeouts, failed connections, or messages that point to a transient network problem
        return code == ParseException.TIMEOUT ||
               code == ParseException.CONNECTION_FAILED ||
               code == ParseException.TIMEOUT ||
               (e.getMessage() != null && (
                   e.getMessage().contains("Connection reset") ||
                   e.getMessage().contains("Unable to resolve host") ||
                   e.getMessage().contains("timeout") ||
                   e.getMessage().contains("Timeout")));
    }

    /**
     * Handles one upsertObject attempt: it either schedules the next attempt or delivers the final
     * outcome to the caller's callback.
     */
    static class UpsertRetryCallback implements FunctionCallback<Map<String, Object>> {

        final ParseApiClient client;
        final long perfStart;
        final int attempt;
        final String finalReqId;
        final HashMap params;
        final ParseCollectionCallback callback;

        public UpsertRetryCallback(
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
            // Elapsed time is measured from this attempt's own start, not from the first attempt.
            long elapsed = System.currentTimeMillis() - perfStart;
            PerformanceLogger.end(perfStart, "upsertObject", e == null ? "ok" : "fail");

            // Attempts 0, 1 and 2 may retry, with delays of 1000 × 2^attempt: 1000, 2000 and then
            // 4000 ms. A failure on attempt 3, or any non-retriable error, falls through to
            // onFailure.
            if (e != null
                    && attempt < 3
                    && client.isRetriable(e)) {
                long base = 1000L;
                double scale = Math.pow(2.0, attempt);
                long delay = (long) (base * scale);

                StringBuilder sb = new StringBuilder();
                sb.append("[REQ:").append(finalReqId).append("] upsertObject failed (attempt ");
                // Attempt numbers are logged one-based out of four total attempts, the first try
                // plus three retries.
                sb.append(attempt + 1).append("/4, ");
                sb.append(elapsed).append("ms). Retrying in ").append(delay).append("ms. Error: ");
                sb.append(e.getMessage());
                AppLog.w("ParseApiClient", sb.toString());

                Handler handler = new Handler(Looper.getMainLooper());
                // The dispatcher gets this callback, the same params and caller callback, the next
                // attempt number and 0, where the delete path passes 1.
                handler.postDelayed(new ApiCallbackDispatcher(this, params, callback, attempt + 1, 0), delay);
                return;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("[REQ:").append(finalReqId).append("] upsertObject ");
            sb.append(e == null ? "SUCCESS" : "FAILED").append(" (").append(elapsed).append("ms, attempt ");
            sb.append(attempt + 1).append(")");
            AppLog.d("ParseApiClient", sb.toString());

            // Any upsert without an exception counts as success, whatever the result map holds.
            if (e == null) {
                if (callback != null) {
                    callback.onSuccess();
                }
            } else if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    /**
     * Handles one deleteObject attempt with the same retry schedule as the upsert callback, but a
     * stricter success test.
     */
    static class DeleteRetryCallback implements FunctionCallback<Map<String, Object>> {

        final ParseApiClient client;
        final long perfStart;
        final int attempt;
        final String finalReqId;
        final HashMap params;
        final ParseCollectionCallback callback;

        public DeleteRetryCallback(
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
                double scale = Math.pow(2.0, attempt);
                long delay = (long) (base * scale);

                StringBuilder sb = new StringBuilder();
                sb.append("[REQ:").append(finalReqId).append("] deleteObject failed (attempt ");
                sb.append(attempt + 1).append("/4, ");
                sb.append(elapsed).append("ms). Retrying in ").append(delay).append("ms. Error: ");
                sb.append(exception.getMessage());
                AppLog.w("ParseApiClient", sb.toString());

                Handler handler = new Handler(Looper.getMainLooper());
                // The same scheduling as the upsert path, except 1 is passed as the last argument.
                handler.postDelayed(new ApiCallbackDispatcher(this, params, callback, attempt + 1, 1), delay);
                return;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("[REQ:").append(finalReqId).append("] deleteObject ");
            sb.append(exception == null ? "SUCCESS" : "FAILED").append(" (").append(elapsed).append("ms, attempt ");
            sb.append(attempt + 1).append(")");
            AppLog.d("ParseApiClient", sb.toString());

            boolean success = false;
            // Success needs no exception and a result map containing a "success" key; only the
            // key's presence is checked, not its value.
            if (exception == null && result != null) {
                if (result.containsKey("success")) {
                    success = true;
                }
            }

            if (success) {
                if (callback != null) {
                    callback.onSuccess();
                }
            } else if (callback != null) {
                // When the call returned without an exception but the result lacks the key,
                // onFailure receives null.
                callback.onFailure(exception);
            }
        }
    }
}
