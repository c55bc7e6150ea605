/*
 * Implements a payment flow that goes through a server-supplied web page instead of an in-app
 * store. purchaseProduct asks the requestDirectPayment cloud function for a URL and opens
 * PaymentWebViewActivity for a result with request code 1001. The hosting screen must then pass
 * its activity result to handleActivityResult, which checks the returned extras and asks
 * BillingRepository to verify the payment on the server before reporting success or failure
 * through the callback. Connecting, querying purchases and consuming do no server work here.
 */
package com.talrivex.xcodedevelopers.Billing;

import android.app.ProgressDialog;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.talrivex.xcodedevelopers.Chats.BillingRepository;
import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Payment.PaymentWebViewActivity;
import com.talrivex.xcodedevelopers.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;
import java.util.Map;

public class DirectBillingProvider implements BillingProvider {

    private static final String TAG = "DirectBilling";
    /**
     * Tags the web view launch; handleActivityResult returns false for any other request code, so
     * the host can route that result elsewhere.
     */
    private static final int DIRECT_PAYMENT_REQUEST_CODE = 1001;

    private final Fragment fragment;
    private final BillingCallback callback;
    private String pendingSku;

    /**
     * The fragment supplies the context for the intent and the dialog, and it receives the
     * activity result, so it needs a context both when the server reply arrives and when a result
     * is handled.
     */
    public DirectBillingProvider(Fragment fragment, BillingCallback callback) {
        this.fragment = fragment;
        this.callback = callback;
    }

    @Override
    public void connect() {
        // Reports onDisconnected right away; this provider opens no store connection, and
        // disconnect and queryPurchases do nothing.
        if (callback != null) {
            callback.onDisconnected();
        }
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void queryPurchases() {
    }

    @Override
    public void purchaseProduct(String sku) {
        pendingSku = sku;
        AppLog.d(TAG, "Requesting direct payment for SKU: " + sku);

        HashMap<String, Object> params = new HashMap<>();
        params.put("sku", sku);

        // The reply arrives later on a callback; an error and a reply without a url key both end
        // in onPurchaseFailed, so the web view opens only when the server supplies a URL.
        ParseCloud.callFunctionInBackground("requestDirectPayment", params, new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> result, ParseException e) {
                if (e != null) {
                    AppLog.e(TAG, "Direct payment request failed: " + e.getMessage(), e);
                    if (callback != null) {
                        callback.onPurchaseFailed(e.getMessage());
                    }
                    return;
                }

                if (result != null && result.containsKey("url")) {
                    String paymentUrl = (String) result.get("url");
                    AppLog.d(TAG, "Opening direct payment via WebView: " + paymentUrl);

                    Intent intent = new Intent(fragment.getContext(), PaymentWebViewActivity.class);
                    intent.putExtra("payment_url", paymentUrl);
                    // handleActivityResult reads the SKU from the result data and fails the
                    // purchase if it is absent, so the SKU is handed to the web view here.
                    intent.putExtra("sku", sku);
                    fragment.startActivityForResult(intent, DIRECT_PAYMENT_REQUEST_CODE);
                } else {
                    if (callback != null) {
                        callback.onPurchaseFailed("Server did not return a payment URL");
                    }
                }
            }
        });
    }

    @Override
    public void subscribeProduct(String sku) {
        // Subscriptions use exactly the same one-off payment flow as purchases.
        purchaseProduct(sku);
    }

    @Override
    public void consumeProduct(PurchaseItem purchase) {
        // Reports success without any server call; nothing is consumed here.
        if (callback != null) {
            callback.onConsumeSucceeded();
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != DIRECT_PAYMENT_REQUEST_CODE) {
            return false;
        }

        // Canceled by user
        if (resultCode == android.app.Activity.RESULT_CANCELED) {
            AppLog.d(TAG, "Direct payment canceled by user");
            if (callback != null) {
                callback.onPurchaseCanceled();
            }
            return true;
        }

        // Any result code other than OK or canceled, or OK without data, is returned as unhandled,
        // and no callback fires.
        if (resultCode != android.app.Activity.RESULT_OK || data == null) {
            return false;
        }

        String authority = data.getStringExtra("Authority");
        String status = data.getStringExtra("Status");
        String sku = data.getStringExtra("sku");

        // The SKU must be present to verify the payment
        if (sku == null) {
            AppLog.e(TAG, "SKU missing from payment callback");
            if (callback != null) {
                callback.onPurchaseFailed("Payment verification failed: missing SKU");
            }
            return true;
        }

        // Only a status exactly equal to "OK" with a non-empty authority goes on to verification;
        // for example, status "OK" with an empty authority fails here.
        if (!"OK".equals(status) || authority == null || authority.isEmpty()) {
            AppLog.w(TAG, "Payment was not successful: status=" + status + " authority=" + authority);
            if (callback != null) {
                callback.onPurchaseFailed("Payment was canceled or failed");
            }
            return true;
        }

        AppLog.d(TAG, "Verifying direct payment for authority: " + authority + " sku: " + sku);

        // Show verification progress dialog
        ProgressDialog progressDialog = new ProgressDialog(fragment.getContext());
        progressDialog.setTitle(fragment.getString(R.string.payment_verification_dialog_title));
        progressDialog.setMessage(fragment.getString(R.string.payment_verification_dialog_message));
        // The dialog cannot be canceled, so the user waits for the reply; the callback dismisses
        // it whichever way verification ends.
        progressDialog.setCancelable(false);
        progressDialog.show();

        BillingRepository.getInstance().verifyDirectPayment(authority, sku, new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> result, ParseException e) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Success needs no error and a success value equal to Boolean.TRUE; a string
                // "true" or a missing key counts as failure.
                boolean success = e == null && result != null && result.containsKey("success")
                        && Boolean.TRUE.equals(result.get("success"));

                if (success) {
                    AppLog.i(TAG, "Direct payment verified successfully: " + result);
                    // The authority becomes the purchase token, and there is no store purchase
                    // object, so rawPurchase is null.
                    PurchaseItem item = new PurchaseItem("direct", sku, authority, null);
                    if (callback != null) {
                        callback.onPurchaseSucceeded(item);
                    }
                } else {
                    String message = e != null ? e.getMessage() : "verification returned false";
                    AppLog.e(TAG, "Direct payment verification failed: " + message);
                    // Ask the server to check all pending direct payments
                    BillingRepository.getInstance().verifyPendingDirectPayments();
                    if (callback != null) {
                        callback.onPurchaseFailed("Payment verification failed: " + message);
                    }
                }
            }
        });

        // Returns true once verification has started; the outcome arrives later through the
        // callback.
        return true;
    }
}
