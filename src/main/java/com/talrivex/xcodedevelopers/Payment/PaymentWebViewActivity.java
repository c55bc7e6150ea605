package com.talrivex.xcodedevelopers.Payment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivex.xcodedevelopers.BaseActivity;
import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.R;

/**
 * In-app WebView activity for payment gateway checkout.
 * 
 * Opens the payment URL in a WebView and intercepts the callback redirect.
 * Returns RESULT_OK with Authority/Status/sku extracted from the callback URL.
 * Returns RESULT_CANCELED if the user backs out.
 */
public class PaymentWebViewActivity extends BaseActivity {

    private static final String TAG = "PaymentWebView";

    /**
     * Intent extra keys a caller sets when starting this activity: the checkout URL to load and
     * the sku to fall back on if the callback carries none.
     */
    public static final String EXTRA_PAYMENT_URL = "payment_url";
    public static final String EXTRA_SKU = "sku";

    // Parts of the callback URL the payment gateway redirects to
    private static final String CALLBACK_SCHEME = "cando";
    private static final String CALLBACK_HOST = "payment";
    private static final String CALLBACK_PATH = "/verify";

    private WebView webView;
    private ProgressBar progressBar;
    private TextView textViewDomain;
    private ImageView imageViewSslLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_webview_activity);

        webView = findViewById(R.id.webViewPayment);
        progressBar = findViewById(R.id.progressBarPayment);
        textViewDomain = findViewById(R.id.textViewPaymentDomain);
        imageViewSslLock = findViewById(R.id.imageViewSslLock);

        ImageButton buttonClose = findViewById(R.id.buttonPaymentClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelConfirmation();
            }
        });

        setupWebView();

        // A missing or empty URL finishes without calling setResult, so the caller receives
        // Android's default RESULT_CANCELED.
        String paymentUrl = getIntent().getStringExtra(EXTRA_PAYMENT_URL);
        if (paymentUrl != null && !paymentUrl.isEmpty()) {
            updateDomainFromUrl(paymentUrl);
            webView.loadUrl(paymentUrl);
        } else {
            Toast.makeText(this, "Payment URL is missing", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Blocks http subresources on https pages instead of loading them.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The label is refreshed when each page starts, and again when it finishes, so
                // that it follows redirects to other hosts.
                updateDomainFromUrl(url);
                // Reset lock icon color to safe (green)
                imageViewSslLock.setImageTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(R.color.main_green_color)));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                updateDomainFromUrl(url);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Show SSL error dialog
                new AlertDialog.Builder(PaymentWebViewActivity.this, R.style.DialogTheme)
                        .setTitle(getString(R.string.payment_ssl_error_title))
                        .setMessage(getString(R.string.payment_ssl_error_message))
                        .setPositiveButton(getString(R.string.payment_ssl_error_back), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog cannot be dismissed by tapping outside it, so the
                                // user must pick a button. This one cancels the load and closes
                                // the activity without a result, which the caller sees as
                                // RESULT_CANCELED.
                                handler.cancel();
                                finish();
                            }
                        })
                        .setNegativeButton(getString(R.string.payment_ssl_error_continue), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                // Intercept callback scheme redirect
                if (url.startsWith(CALLBACK_SCHEME + "://" + CALLBACK_HOST + CALLBACK_PATH)) {
                    handlePaymentCallback(url);
                    return true;
                }

                // Handle mobile apps / intent links
                if (url.startsWith("intent://")) {
                    try {
                        // Adding CATEGORY_BROWSABLE and clearing the component and selector mean
                        // the link can only start an activity that accepts browsable implicit
                        // intents, not a specific component named inside the URI.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            startActivity(intent);
                            return true;
                        }
                    } catch (Exception e) {
                        AppLog.w(TAG, "Failed to parse intent URI: " + e.getMessage());
                    }
                    return true;
                }

                // Any other URL, including https pages, is left to the WebView to load normally.
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is shown and updated while progress is below 100, and hidden once it
                // reaches 100.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    private void updateDomainFromUrl(String urlString) {
        try {
            Uri uri = Uri.parse(urlString);
            String host = uri.getHost();
            // A URL without a host, such as about:blank, leaves the label showing the previous
            // host. Parse errors are only logged.
            if (host != null) {
                textViewDomain.setText(host);
            }
        } catch (Exception e) {
            AppLog.w(TAG, "Failed to parse URL for domain: " + e.getMessage());
        }
    }

    /**
     * Extract payment gateway result parameters from the callback URI
     * and return them as a result intent.
     */
    private void handlePaymentCallback(String callbackUrl) {
        try {
            Uri uri = Uri.parse(callbackUrl);
            String authority = uri.getQueryParameter("Authority");
            String status = uri.getQueryParameter("Status");

            // Extract SKU from the callback URL
            String sku = uri.getQueryParameter("sku");
            // The sku is chosen in this order: the callback's query parameter, then the EXTRA_SKU
            // the activity was started with, then the fixed default.
            if (sku == null || sku.isEmpty()) {
                // Fallback to original intent extra
                sku = getIntent().getStringExtra(EXTRA_SKU);
                if (sku == null) {
                    sku = "coin_package_1000";
                }
            }

            Intent resultIntent = new Intent();
            // Authority and Status are passed on unchecked and may be null. A NOK status also
            // comes back as RESULT_OK, so the caller must read Status to tell the outcome.
            resultIntent.putExtra("Authority", authority);
            resultIntent.putExtra("Status", status);
            resultIntent.putExtra("sku", sku);
            setResult(RESULT_OK, resultIntent);
            finish();

        } catch (Exception e) {
            AppLog.e(TAG, "Failed to parse payment callback: " + e.getMessage());
            Toast.makeText(this, "Invalid payment response", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void showCancelConfirmation() {
        new AlertDialog.Builder(PaymentWebViewActivity.this, R.style.DialogTheme)
                .setTitle(getString(R.string.payment_cancel_title))
                .setMessage(getString(R.string.payment_cancel_message))
                .setPositiveButton(getString(R.string.payment_cancel_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.payment_cancel_no), null)
                .show();
    }

    @Override
    public void onBackPressed() {
        // The back press first steps back through the WebView's own page history, and only asks
        // about cancelling once there is nothing left to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            showCancelConfirmation();
        }
    }
}
