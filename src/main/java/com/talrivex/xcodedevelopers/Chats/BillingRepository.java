/*
 * Wraps the billing-related server calls in one process-wide object. Each method packs its
 * arguments into a parameter map and calls a named cloud function in the background. It then
 * either hands the raw reply to the caller's FunctionCallback or turns it into one of the typed
 * callbacks declared here. Some calls go straight through ParseCloud; others go through
 * ParseApiClient with a requestId that is also written to the Billing_Trace log, so a log line
 * matches one request. The only state is the singleton reference.
 */
package com.talrivex.xcodedevelopers.Chats;

import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Parse.ParseApiClient;
import com.parse.ConfigCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.MapHelper;

/**
 * Repository for billing operations.
 */
public class BillingRepository {

    /**
     * Created lazily by getInstance. setInstance can swap in any other instance, and setting it to
     * null makes the next getInstance build a fresh one. getInstance is synchronized, but
     * setInstance is not.
     */
    private static BillingRepository sInstance;

    /**
     * Synchronized so that two threads calling at once cannot each build a separate instance.
     */
    public static synchronized BillingRepository getInstance() {
        if (sInstance == null) {
            sInstance = new BillingRepository();
        }
        return sInstance;
    }

    public static void setInstance(BillingRepository instance) {
        sInstance = instance;
    }

    /**
     * Callback for purchase operations.
     */
    public interface PurchaseCallback {
        /**
         * newAmount is the balance after the purchase as the server reports it, which the success
         * log labels newBalance.
         */
        void onCoinPurchase(int newAmount);
        void onSubscriptionPurchase(Date expireDate);
        void onError(ParseException e);
    }

    /**
     * Callback for profile boost activation.
     */
    public interface BoostCallback {
        void onBoostActivated(Map<String, Object> response);
        void onError(ParseException e);
    }

    public interface BoostQuoteCallback {
        void onQuote(Map<String, Object> response);
        void onError(ParseException e);
    }

    public interface CoinPackagesCallback {
        void onPackagesLoaded(ParseConfig config);
        void onError(ParseException e);
    }

    /**
     * Apply a purchase on the billing server via Parse Cloud Function.
     *
     * @param store Billing store identifier
     * @param skuId Product SKU
     * @param token Purchase token
     * @param callback Callback for handling the result
     */
    public void applyPurchase(String store, String skuId, String token, final PurchaseCallback callback) {
        AppLog.i("BILLING", "=== BILLING: applyPurchase() started === store: " + store + ", sku: " + skuId);

        Map<String, Object> params = new HashMap<>();
        params.put("store", store);
        params.put("sku", skuId);
        params.put("token", token);

        // The reply decides the purchase kind: a newAmount key means coins, and otherwise an
        // expireDate key means a subscription. If both keys are present, newAmount wins.
        ParseCloud.callFunctionInBackground("applyPurchase", params, new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> info, ParseException e) {
                if (e == null && info != null) {
                    if (info.containsKey("newAmount")) {
                        // Accepts any Number, so a reply of 120 or 120.0 both give 120.
                        int newAmount = ((Number) info.get("newAmount")).intValue();
                        AppLog.i("BILLING", "=== BILLING: Coin purchase successful === newBalance: " + newAmount);
                        if (callback != null) {
                            callback.onCoinPurchase(newAmount);
                        }
                    } else if (info.containsKey("expireDate")) {
                        Object expireObj = info.get("expireDate");
                        // If expireDate is not a Date, the current time is used in its place.
                        Date expireDate = (expireObj instanceof Date) ? (Date) expireObj : new Date();
                        AppLog.i("BILLING", "=== BILLING: Subscription successful === expireDate: " + expireDate);
                        if (callback != null) {
                            callback.onSubscriptionPurchase(expireDate);
                        }
                    } else {
                        // With neither key present, no callback fires, so the caller gets neither
                        // success nor error.
                        AppLog.w("BILLING", "=== BILLING: Success but unknown payload ===");
                    }
                } else {
                    AppLog.e("BILLING", "=== BILLING: Purchase application failed === error: " + (e != null ? e.getMessage() : "unknown"), e);
                    if (callback != null) {
                        // e is null here when the reply was null without an error, so onError can
                        // receive null.
                        callback.onError(e);
                    }
                }
            }
        });
    }

    /**
     * Fetch coin packages from Parse Config.
     *
     * @param callback Callback for handling the result
     */
    public void getCoinPackages(final CoinPackagesCallback callback) {
        // Fetches the whole config; picking the package entries out of it is left to the callback.
        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(ParseConfig config, ParseException e) {
                // As in applyPurchase, onError receives null if the config comes back null with no
                // exception.
                if (e == null && config != null) {
                    if (callback != null) {
                        callback.onPackagesLoaded(config);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }
        });
    }

    /**
     * Verify a pending direct payment.
     *
     * @param authority The payment authority
     * @param sku Product SKU
     * @param callback The Parse Cloud Function callback
     */
    public void verifyDirectPayment(String authority, String sku, FunctionCallback<java.util.Map<String, Object>> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("authority", authority);
        params.put("sku", sku);
        // The caller's callback gets the raw reply unchanged; DirectBillingProvider checks its
        // success key itself.
        ParseCloud.callFunctionInBackground("verifyDirectPayment", params, callback);
    }

    /**
     * Trigger server-side verification for all pending direct payments.
     * Fire-and-forget; the result is ignored.
     */
    public void verifyPendingDirectPayments() {
        // Sends an empty parameter map, and any error is dropped along with the result.
        ParseCloud.callFunctionInBackground("verifyPendingDirectPayments", new HashMap<>(),
                new FunctionCallback<java.util.Map<String, Object>>() {
                    @Override
                    public void done(java.util.Map<String, Object> result, ParseException e) {
                        // Result is ignored
                    }
                });
    }

    /**
     * Get a quote for a profile boost.
     */
    public void getBoostQuote(int hours, final BoostQuoteCallback callback) {
        // The same id is sent as requestId and written into the log line, which ties the log to
        // this request.
        final String reqId = unnamed.MapHelper.shortId(0, 8);
        AppLog.d("Billing_Trace", "[REQ:" + reqId + "] getBoostQuote START hours=" + hours);
        HashMap<String, Object> params = new HashMap<>();
        params.put("hours", hours);
        params.put("requestId", reqId);
        ParseApiClient.getInstance().callCloudFunctionForResult("getBoostQuote", params, new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> result, ParseException e) {
                // With a null callback, the reply is simply dropped.
                if (callback == null) {
                    return;
                }
                // Only a success value equal to Boolean.TRUE counts. A reply without it, or a null
                // reply with no error, becomes an OTHER_CAUSE ParseException, so onError never
                // receives null.
                if (e == null && result != null && Boolean.TRUE.equals(result.get("success"))) {
                    callback.onQuote(result);
                } else {
                    callback.onError(e != null ? e : new ParseException(ParseException.OTHER_CAUSE, "Empty boost quote response"));
                }
            }
        });
    }

    /**
     * Activate profile boost.
     */
    public void activateProfileBoost(int hours, List<String> cities, int expectedTotal, final BoostCallback callback) {
        final String reqId = unnamed.MapHelper.shortId(0, 8);
        AppLog.d("Billing_Trace", "[REQ:" + reqId + "] activateProfileBoost START hours=" + hours);
        HashMap<String, Object> params = new HashMap<>();
        params.put("hours", hours);
        // Copies the list, so later changes to the caller's list do not alter the parameters sent;
        // a null list becomes an empty list.
        params.put("cities", cities != null ? new ArrayList<>(cities) : new ArrayList<>());
        params.put("expectedTotal", expectedTotal);
        params.put("requestId", reqId);

        ParseApiClient.getInstance().callCloudFunctionForResult("activateProfileBoost", params, new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> result, ParseException e) {
                if (callback == null) {
                    return;
                }
                // Uses the same success rule as getBoostQuote, with its own fallback message.
                if (e == null && result != null && Boolean.TRUE.equals(result.get("success"))) {
                    callback.onBoostActivated(result);
                } else {
                    callback.onError(e != null ? e : new ParseException(ParseException.OTHER_CAUSE, "Empty boost response"));
                }
            }
        });
    }

    /**
     * Get the current active boost status.
     */
    public void getActiveBoost(final com.parse.FunctionCallback<Map<String, Object>> callback) {
        final String reqId = unnamed.MapHelper.shortId(0, 8);
        AppLog.d("Billing_Trace", "[REQ:" + reqId + "] getActiveBoost START");
        HashMap<String, Object> params = new HashMap<>();
        params.put("requestId", reqId);
        // Passes the reply and the error straight through with no success check; a null callback
        // drops them.
        ParseApiClient.getInstance().callCloudFunctionForResult("getActiveBoost", params, new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> result, ParseException e) {
                if (callback != null) {
                    callback.done(result, e);
                }
            }
        });
    }

    /**
     * Claim the daily coin
     */
    public void claimDailyCoin(final com.parse.FunctionCallback<Map<String, Object>> callback) {
        Map<String, Object> params = new HashMap<>();
        // Sends no parameters and hands the callback directly to the cloud call, with no requestId
        // or log line.
        ParseCloud.callFunctionInBackground("claimDailyCoin", params, callback);
    }

    /**
     * Claim reward for rating the app
     */
    public void claimRatingReward(final com.parse.FunctionCallback<Map<String, Object>> callback) {
        Map<String, Object> params = new HashMap<>();
        // As in claimDailyCoin, the callback goes straight to the cloud call unchanged.
        ParseCloud.callFunctionInBackground("claimRatingReward", params, callback);
    }

    /**
     * Fetch paginated coin transactions.
     */
    public void getCoinTransactions(int skip, int limit, final com.parse.FunctionCallback<Map<String, Object>> callback) {
        final String reqId = unnamed.MapHelper.shortId(0, 8);
        AppLog.d("Billing_Trace", "[REQ:" + reqId + "] getCoinTransactions START");
        HashMap<String, Object> params = new HashMap<>();
        // skip and limit are sent unchecked, and paging is left to the caller and server; for
        // example, the third page of 20 needs skip 40 and limit 20.
        params.put("skip", skip);
        params.put("limit", limit);
        params.put("requestId", reqId);
        ParseApiClient.getInstance().callCloudFunctionForResult("getCoinTransactions", params, new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> result, ParseException e) {
                if (callback != null) {
                    callback.done(result, e);
                }
            }
        });
    }

    /**
     * Report a billing issue with a purchase.
     *
     * @param store Store identifier
     * @param skuId Product SKU
     * @param token Purchase token
     * @param description Description of the issue
     * @param callback Callback for handling the result
     */
    public void reportBillingIssue(String store, String skuId, String token, String description, FunctionCallback<Map<String, Object>> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("store", store);
        params.put("sku", skuId);
        params.put("token", token);
        params.put("description", description);
        // The reply goes straight to the caller's callback, and every argument is sent as given,
        // including nulls.
        ParseCloud.callFunctionInBackground("reportBillingIssue", params, callback);
    }
}
