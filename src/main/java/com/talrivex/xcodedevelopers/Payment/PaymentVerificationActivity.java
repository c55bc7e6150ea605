/*
 * Handles an incoming payment deep link by checking its scheme and host, then reading the
 * Authority and Status query parameters. Only an OK status with a non-empty authority goes on to
 * server verification through BillingRepository, together with a sku taken from the link or a
 * default. Every path ends with a toast and navigateToSplash, which also finishes this activity: a
 * rejected link, a cancelled payment, or a success or failure reply. When verification fails or
 * errors, the repository's batch check of pending direct payments is also started.
 */
package com.talrivex.xcodedevelopers.Payment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.talrivex.xcodedevelopers.Chats.BillingRepository;
import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.SplashActivity;

import java.util.Map;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Handles the deep link callback from the payment gateway
 * Expected URL format: cando://payment/...?Authority=xxx&Status=OK|NOK
 */
public class PaymentVerificationActivity extends AppCompatActivity {

    private static final String TAG = "PaymentVerification";

    /**
     * CLEAR_TOP removes any activities above an existing SplashActivity in the task, and finish()
     * makes sure this activity does not stay behind once the splash screen is started.
     */
    private void navigateToSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extract URL data
        Uri data = getIntent().getData();
        if (data == null || !"cando".equals(data.getScheme()) || !"payment".equals(data.getHost())) {
            AppLog.e(TAG, "Invalid deep link: " + data);
            Toast.makeText(this, "Invalid payment verification link", Toast.LENGTH_SHORT).show();
            navigateToSplash();
            return;
        }

        String authority = data.getQueryParameter("Authority");
        String status = data.getQueryParameter("Status");

        AppLog.d(TAG, "Payment verification deep link received — Authority: " + authority + ", Status: " + status);

        // NOK is tested before the general check so that a cancelled payment gets its own message
        // even when Authority is missing.
        if ("NOK".equals(status)) {
            Toast.makeText(this, "Payment was canceled or failed.", Toast.LENGTH_SHORT).show();
            navigateToSplash();
            return;
        }

        // The comparison is case-sensitive, so a missing Status or a value such as "ok" is treated
        // as an invalid response, the same as an absent or empty authority.
        if (!"OK".equals(status) || authority == null || authority.isEmpty()) {
            Toast.makeText(this, "Invalid payment response from gateway.", Toast.LENGTH_SHORT).show();
            navigateToSplash();
            return;
        }

        // Show progress while verifying
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Verifying payment...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Extract SKU from query parameters
        String sku = data.getQueryParameter("sku");
        // A missing or empty sku falls back to the fixed package id, so verification is still
        // attempted with that sku.
        if (sku == null || sku.isEmpty()) {
            AppLog.w(TAG, "SKU missing from deep link, falling back to default.");
            sku = "coin_package_1000";
        }

        // Call cloud function to verify payment with both authority and sku
        BillingRepository.getInstance().verifyDirectPayment(authority, sku,
            new com.parse.FunctionCallback<Map<String, Object>>() {
                @Override
                public void done(Map<String, Object> response, com.parse.ParseException e) {
                    // The success value must be a real Boolean true: a string "true" or a missing
                    // key takes the failure branch, as does any ParseException or a null response.
                    if (e == null && response != null && response.containsKey("success") && Boolean.TRUE.equals(response.get("success"))) {
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        
                        AppLog.i(TAG, "Direct payment verified successfully: " + response);
                        
                        String msg = "Payment verified successfully!";
                        // newAmount is tested before expireDate, so if the response holds both
                        // keys the coin message is the one shown.
                        if (response.containsKey("newAmount")) {
                            msg = "Payment successful! Your coins have been added.";
                        } else if (response.containsKey("expireDate")) {
                            msg = "Subscription activated successfully!";
                        }
                        
                        Toast.makeText(PaymentVerificationActivity.this, msg, Toast.LENGTH_LONG).show();
                        navigateToSplash();
                    } else {
                        AppLog.w(TAG, "Direct verify returned false or error, trying batch verification fallback...");
                        
                        // Fallback: trigger verifyPendingDirectPayments
                        BillingRepository.getInstance().verifyPendingDirectPayments();
                        
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        String err = (e != null) ? e.getMessage() : "verification returned false";
                        Toast.makeText(PaymentVerificationActivity.this, "Payment verification failed: " + err + ". We'll retry automatically.", Toast.LENGTH_LONG).show();
                        navigateToSplash();
                    }
                }
            });
    }
}
