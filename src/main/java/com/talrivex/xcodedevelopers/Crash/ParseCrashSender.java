/*
 * Sends ACRA crash reports as one JSON POST to the CrashReport class of a Parse-style REST
 * endpoint. send(Context, CrashReportData) maps the report fields into a JSON object, along with
 * the reporter identity hash and a per-call request id, then reads the base URL from the
 * server_config preferences and posts synchronously with OkHttp. A non-2xx status, or any failure
 * while building or sending, becomes a ReportSenderException, which tells ACRA the send failed.
 * The three-argument send and requiresForeground are final, so subclasses cannot change them.
 */
package com.talrivex.xcodedevelopers.Crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.CrashReporterIdentity;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.acra.ReportField;
import org.acra.data.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseCrashSender implements ReportSender {

    private static final String TAG = "ParseCrashSender";

    @Override
    public void send(Context context, CrashReportData errorContent) throws ReportSenderException {
        Response response = null;
        // Request id for log correlation is the low 32 bits of System.nanoTime() as eight hex
        // digits; for example 0x123456789 masks to 0x23456789 and formats as "23456789", so it is
        // short but not guaranteed unique.
        String reqId = String.format("%08x", System.nanoTime() & 0xffffffffL);
        try {
            JSONObject json = new JSONObject();
            
            // Map Acra fields to Parse CrashReport fields
            json.put("reportId", errorContent.getString(ReportField.REPORT_ID));
            json.put("appVersionName", errorContent.getString(ReportField.APP_VERSION_NAME));
            // A missing or blank version code is sent as 0. A non-numeric one makes parseInt throw
            // NumberFormatException, which the generic catch below wraps in a
            // ReportSenderException, so nothing is posted.
            String appVersionCodeRaw = errorContent.getString(ReportField.APP_VERSION_CODE);
            if (appVersionCodeRaw == null || appVersionCodeRaw.trim().isEmpty()) {
                json.put("appVersionCode", 0);
            } else {
                json.put("appVersionCode", Integer.parseInt(appVersionCodeRaw.trim()));
            }
            json.put("androidVersion", errorContent.getString(ReportField.ANDROID_VERSION));
            json.put("phoneModel", errorContent.getString(ReportField.PHONE_MODEL));
            json.put("stackTrace", errorContent.getString(ReportField.STACK_TRACE));
            json.put("flavor", "direct");

            // Append custom data (already JSON) and correlation id
            String customDataStr = errorContent.getString(ReportField.CUSTOM_DATA);
            JSONObject customObj;
            // Custom data is re-parsed so reqId can be added; null or unparsable custom data is
            // replaced by an empty object, dropping its content instead of failing the send.
            try {
                customObj = (customDataStr != null) ? new JSONObject(customDataStr) : new JSONObject();
            } catch (JSONException ignored) {
                customObj = new JSONObject();
            }
            // Correlation id, also written to this sender's log lines.
            customObj.put("reqId", reqId);
            // Sent as a JSON string rather than a nested object, e.g. "{\"reqId\":\"23456789\"}"
            // when the report had no custom data.
            json.put("customData", customObj.toString());

            // logcat is included only when non-blank and userCrashDate only when non-empty, so
            // absent fields are left out of the payload rather than sent as null.
            String logcat = errorContent.getString(ReportField.LOGCAT);
            if (logcat != null && !logcat.trim().isEmpty()) {
                json.put("logcat", logcat);
            }

            String userCrashDate = errorContent.getString(ReportField.USER_CRASH_DATE);
            if (userCrashDate != null && !userCrashDate.isEmpty()) {
                json.put("userCrashDate", userCrashDate);
            }

            // Reporter identity hash; omitted when unset.
            String reporterIdHash = CrashReporterIdentity.read(context);
            if (reporterIdHash != null && !reporterIdHash.isEmpty()) {
                json.put("reporterIdHash", reporterIdHash);
            }

            // Retrieve dynamic server URL from shared preferences
            SharedPreferences prefs = context.getSharedPreferences("server_config", Context.MODE_PRIVATE);
            // The CrashReport path is appended to whatever base is stored, so a stored URL ending
            // in "/" produces "//classes/CrashReport".
            String serverUrl = prefs.getString("active_server_url", "https://api.service.example/parse") + "/classes/CrashReport";
            AppLog.d(TAG, "[REQ:" + reqId + "] START sending crash report -> " + serverUrl);

            // A new client is built per report with 15-second connect and read timeouts; execute()
            // below blocks the calling thread until the server answers or a timeout throws.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());

            Request request = new Request.Builder()
                    .url(serverUrl)
                    .addHeader("X-Parse-Application-Id", "YOUR_PARSE_APP_ID")
                    .post(body)
                    .build();

            response = client.newCall(request).execute();
            int code = response.code();
            // Read the response body before close() so it can be logged.
            String responseBody = response.body() != null ? response.body().string() : "";
            response.close();
            // Nulled after the explicit close so the finally block does not close it again; if
            // string() throws first, response is still set and finally closes it.
            response = null;

            AppLog.d(TAG, "[REQ:" + reqId + "] Response HTTP " + code + " body=" + responseBody);
            // Any status outside 200 to 299 fails the send, with the response body kept in the
            // message.
            if (code < 200 || code >= 300) {
                throw new ReportSenderException("Failed to send crash report. HTTP: " + code + " body=" + responseBody);
            }
            
        } catch (ReportSenderException e) {
            // Rethrown unchanged so an HTTP failure is not logged and wrapped a second time by the
            // generic handler below.
            throw e;
        } catch (Exception e) {
            // Covers JSON, preference, URL and I/O failures, including timeouts and an invalid
            // stored URL, each wrapped with its cause.
            AppLog.e(TAG, "[REQ:" + reqId + "] Failed to construct or send telemetry payload", e);
            throw new ReportSenderException("Failed to construct or send telemetry payload", e);
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public final void send(Context context, CrashReportData errorContent, Bundle extras) throws ReportSenderException {
        // Extras are ignored; both entry points behave identically.
        send(context, errorContent);
    }

    @Override
    public final boolean requiresForeground() {
        return false; // Allows sending to proceed in the background after the app crashes
    }
}
