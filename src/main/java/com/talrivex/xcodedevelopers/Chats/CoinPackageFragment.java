/*
 * Shows a bottom sheet where the signed-in user picks a coin package, buys it through a store
 * billing provider, and has the coins credited by the server. On view creation it observes the
 * user's coin balance, loads the package list from remote Parse config, and connects the billing
 * provider. The config is reused for up to 15 minutes, and a 4-second timeout switches the sheet
 * to an error view. A purchase runs from handlePurchase through the provider to
 * onPurchaseSucceeded, then handleServerPurchase applies it on the server and consumes the
 * product; onConsumeSucceeded closes the sheet, and onDismiss reports newAmount or a cancel to the
 * Delegate. Funnel analytics key each attempt with a random id, and a report dialog sends store,
 * package and token details of a billing problem to the server.
 */
package com.talrivex.xcodedevelopers.Chats;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivex.xcodedevelopers.Billing.BillingProvider;
import com.talrivex.xcodedevelopers.Extra.AnalyticsRepository;
import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.DialogGuards;
import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.Extra.PriceFormatter;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.StoreConfig;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.parse.FunctionCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class CoinPackageFragment extends BottomSheetDialogFragment {

    public static final String TAG = "CoinPackageFragment";
    /**
     * Epoch millis of the last config fetch callback. populateList fetches from the network only
     * when more than 900000 ms have passed since then, so the initial 0 makes the first call on
     * each fragment instance fetch.
     */
    private long lastConfigFetchAt = 0L;

    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    /**
     * Coin balance the server returned after crediting a purchase. It stays 0 otherwise, and
     * onDismiss calls onPurchased only when it is positive.
     */
    private int newAmount;
    /**
     * Wraps the server-side purchase calls used here: applyPurchase, verifyPendingDirectPayments
     * and reportBillingIssue.
     */
    private BillingViewModel billingViewModel = new BillingViewModel();
    private CoinPackageViewModel viewModel;
    private TextView currentBalanceText;

    private Delegate delegate;
    /**
     * Package list parsed from config and handed to the adapter, so adapter positions index
     * straight into it. Each populateList call replaces it with a new empty list.
     */
    private List<CoinPurchaseItem> coinPurchaseItems;
    private ProgressBar loadingProgressBar;
    private View errorLayout;
    private Button retryButton;
    private Button purchaseButton;
    private CoinPackageAdapter coinPackageAdapter;
    private String funnelSource;
    private String funnelTrigger;
    private BillingProvider billingProvider;
    /**
     * SKU of the purchase attempt in progress, used to label its cancel or fail event; cleared
     * when the attempt ends.
     */
    private String lastInitiatedSku;
    /**
     * Random id for the current purchase attempt, set in handlePurchase and cleared by the cancel
     * and fail callbacks.
     */
    private String currentFunnelAttemptKey;
    /**
     * Id of the attempt whose cancel or fail event was already sent. A second terminal callback
     * with the same id sends nothing.
     */
    private String lastTerminalFunnelAttemptKey;

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * onViewCreated reads these for the opened event, so they must be set before the view is
     * created. Otherwise that event carries nulls.
     */
    public void setFunnelSource(String funnelSource, String funnelTrigger) {
        this.funnelSource = funnelSource;
        this.funnelTrigger = funnelTrigger;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coin_package, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AnalyticsRepository.getInstance().trackMonetizationEvent(
                "coin_package_opened_v2", null, null,
                funnelSource, funnelTrigger, "unknown"
        );
        currentBalanceText = view.findViewById(R.id.current_balance_text);

        viewModel = new CoinPackageViewModel();

        // The balance is observed only for a signed-in user; without one the text keeps its layout
        // value.
        if (ParseUser.getCurrentUser() != null) {
            String userId = ParseUser.getCurrentUser().getObjectId();
            viewModel.observeUserCurrent(userId).observe(getViewLifecycleOwner(),
                    balances -> {
                        // Only the first result's user_coins field is used. A null or empty result
                        // leaves the text unchanged.
                        if (balances == null || balances.isEmpty()) return;
                        int amount = ((ParseObject) balances.get(0)).getInt("user_coins");
                        if (currentBalanceText != null && isAdded()) {
                            currentBalanceText.setText(getString(R.string.your_coins, amount));
                        }
                    });
        }

        // One shared progress dialog serves the whole purchase. The cancel, fail, consume and
        // server-error paths dismiss it, and it is not cancelable, so the user cannot back out of
        // a purchase in progress.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.loading));
        progressDialog.setCancelable(false);

        // Initialize loading/error views
        loadingProgressBar = view.findViewById(R.id.loading_progress_bar);
        errorLayout = view.findViewById(R.id.error_layout);
        retryButton = view.findViewById(R.id.retry_button);

        // Retry reloads the list through populateList, which reuses the cached config if the last
        // fetch was within 15 minutes.
        if (retryButton != null) {
            retryButton.setOnClickListener(v -> {
                AppLog.d(TAG, "Retry button clicked. Re-running populateList.");
                populateList();
            });
        }

        if (errorLayout != null) errorLayout.setVisibility(View.GONE);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(false);

        view.findViewById(R.id.purchase).setOnClickListener(v -> handlePurchase());
        // The purchase button starts disabled; updateUIWithPackages enables it once a selection
        // inside the list exists.
        purchaseButton = view.findViewById(R.id.purchase);
        if (purchaseButton != null) {
            purchaseButton.setEnabled(false);
        }
        Button reportButton = view.findViewById(R.id.report_issue);
        if (reportButton != null) {
            reportButton.setOnClickListener(v -> showBillingReportDialog());
        }

        // The package list loads before the billing provider is created, so prices from config are
        // available to resolvePriceIrr.
        populateList();

        // StoreConfig picks the provider for this build. The callbacks below drive every step
        // after the store's purchase screen.
        billingProvider = StoreConfig.getBillingProvider(this, new BillingProvider.BillingCallback() {
            @Override
            public void onConnected() {
                AppLog.d(TAG, "Billing: onConnected()");
            }

            @Override
            public void onDisconnected() {
                AppLog.w(TAG, "Billing: onDisconnected()");
            }

            @Override
            public void onConnectionFailed(String message) {
                AppLog.e(TAG, "Billing: onConnectionFailed() - " + message);
            }

            @Override
            public void onPurchaseSucceeded(BillingProvider.PurchaseItem purchaseItem) {
                // The server credit runs only while the fragment is attached. A success arriving
                // after detach shows no toast and skips the server step here.
                if (isAdded() && getContext() != null) {
                    Toast.makeText(getContext(), getString(R.string.purchase_succeeded), Toast.LENGTH_SHORT).show();
                    handleServerPurchase(purchaseItem);
                }
            }

            @Override
            public void onPurchaseCanceled() {
                AppLog.w(TAG, "Purchase canceled");
                // The cancel event is sent at most once per attempt. Example: an attempt with key
                // K cancels, so the event is sent and the terminal key becomes K. A repeated
                // cancel then finds the current key null and sends nothing.
                if (currentFunnelAttemptKey != null
                        && !currentFunnelAttemptKey.equals(lastTerminalFunnelAttemptKey)) {
                    AnalyticsRepository.getInstance().trackPurchaseFunnelEvent(
                            "purchase_cancelled",
                            lastInitiatedSku,
                            "direct",
                            "user_cancel");
                    lastTerminalFunnelAttemptKey = currentFunnelAttemptKey;
                }
                // Clearing both fields ends the attempt, so later callbacks are not counted
                // against it.
                lastInitiatedSku = null;
                currentFunnelAttemptKey = null;
                if (isAdded() && getContext() != null) {
                    Toast.makeText(getContext(), getString(R.string.purchase_cancelled), Toast.LENGTH_SHORT).show();
                    DialogGuards.dismiss(progressDialog);
                }
            }

            @Override
            public void onPurchaseFailed(String message) {
                AppLog.e(TAG, "Purchase failed: " + message);
                // Uses the same once-per-attempt rule as cancel, with the failure message sorted
                // into a reason by classifyPurchaseFailure.
                if (currentFunnelAttemptKey != null
                        && !currentFunnelAttemptKey.equals(lastTerminalFunnelAttemptKey)) {
                    AnalyticsRepository.getInstance().trackPurchaseFunnelEvent(
                            "purchase_failed",
                            lastInitiatedSku,
                            "direct",
                            AnalyticsRepository.classifyPurchaseFailure(message));
                    lastTerminalFunnelAttemptKey = currentFunnelAttemptKey;
                }
                lastInitiatedSku = null;
                currentFunnelAttemptKey = null;
                if (isAdded() && getContext() != null) {
                    Toast.makeText(getContext(), getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show();
                    DialogGuards.dismiss(progressDialog);
                }
            }

            @Override
            public void onConsumeSucceeded() {
                AppLog.d(TAG, "Consume succeeded");
                DialogGuards.dismiss(progressDialog);
                //notify the other ui components that the purchase is succeeded
                dismissAllowingStateLoss();
            }

            @Override
            public void onConsumeFailed(String message) {
                AppLog.e(TAG, "Consume failed: " + message);
                DialogGuards.dismiss(progressDialog);
            }

            @Override
            public void onPurchasesLoaded(List<BillingProvider.PurchaseItem> purchases) {
                for (BillingProvider.PurchaseItem purchaseItem : purchases) {
                    billingViewModel.applyPurchase(purchaseItem.getStore(), purchaseItem.getSku(), purchaseItem.getToken(), new BillingRepository.PurchaseCallback() {
                        @Override
                        public void onCoinPurchase(int newAmount) {
                            AnalyticsRepository.getInstance().trackPurchaseSuccess(
                                    purchaseItem.getSku(), resolvePriceIrr(purchaseItem.getSku()), purchaseItem.getStore());
                            AnalyticsRepository.getInstance().flushAsync();
                            billingProvider.consumeProduct(purchaseItem);
                        }

                        @Override
                        public void onSubscriptionPurchase(Date expiresAt) {
                        }

                        @Override
                        public void onError(ParseException e) {
                            if (e.getCode() == 409) {
                                AnalyticsRepository.getInstance().trackPurchaseFunnelEvent(
                                        "purchase_duplicate",
                                        purchaseItem.getSku(),
                                        "direct",
                                        "duplicate_suppressed");
                                billingProvider.consumeProduct(purchaseItem);
                            }
                        }
                    });
                }
            }
        });
        // The provider connects only after its callback is fully built.
        billingProvider.connect();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (billingProvider != null) {
            billingProvider.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog instanceof BottomSheetDialog) {
            BottomSheetBehavior b = ((BottomSheetDialog) dialog).getBehavior();
            if (b != null) {
                b.setSkipCollapsed(true);
                b.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (delegate != null) {
            if (newAmount > 0) {
                delegate.onPurchased(newAmount);
            } else {
                delegate.onCanceled();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (progressDialog != null && progressDialog.isShowing()) {
            DialogGuards.dismiss(progressDialog);
        }
        billingViewModel.verifyPendingDirectPayments();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (billingProvider != null) {
            billingProvider.disconnect();
        }
    }

    public interface Delegate {
        void onPurchased(int amount);

        void onCanceled();
    }

    /**
     * Returns "" for a missing list, an out-of-range position or a null id, so analytics never
     * receives null or an index error.
     */
    private String coinPurchaseItemSkuAt(int position) {
        if (coinPurchaseItems == null || position < 0 || position >= coinPurchaseItems.size()) {
            return "";
        }
        String sku = coinPurchaseItems.get(position).getId();
        return sku == null ? "" : sku;
    }

    private long resolvePriceIrr(String sku) {
        return resolvePriceIrr(sku, coinPurchaseItems);
    }

    /**
     * Static so it can price a SKU without a fragment. It takes the first config item with a
     * matching id and a positive price; otherwise it uses fixed values for three known SKUs;
     * otherwise it reports the SKU and returns 0. Example: "coin_package_5000" with an empty list
     * returns 3_490_000, while a config entry whose price_irr is 0 is skipped and falls through to
     * the same fixed value.
     */
    public static long resolvePriceIrr(String sku, List<CoinPurchaseItem> items) {
        if (sku != null && items != null) {
            for (CoinPurchaseItem i : items) {
                if (i != null && sku.equals(i.getId()) && i.getPriceIrr() > 0) {
                    return i.getPriceIrr();
                }
            }
        }
        // Hardcoded mapping as fallback just to be safe before config loads.
        if ("coin_package_1000".equals(sku)) return 890_000L;
        if ("coin_package_5000".equals(sku)) return 3_490_000L;
        if ("coin_package_10000".equals(sku)) return 5_990_000L;
        // SKU is unknown: report it and return 0.
        AnalyticsRepository.getInstance().trackPurchaseFunnelEvent(
                "purchase_unknown_sku", sku, "direct");
        return 0;
    }

    private void handlePurchase() {
        // Without an adapter the list has not loaded yet, so the click does nothing.
        if (coinPackageAdapter == null) {
            return;
        }
        final int selected = coinPackageAdapter.getSelectedPosition();
        // -1 means no package is selected.
        if (selected == -1) {
            Toast.makeText(getContext(), getString(R.string.please_select_an_item), Toast.LENGTH_SHORT).show();
            return;
        }

        AnalyticsRepository.getInstance().trackPurchaseFunnelEvent(
                "purchase_cta_clicked", coinPurchaseItemSkuAt(selected), "direct");
        // The dialog is shown only while the fragment is attached to a context.
        DialogGuards.show(progressDialog, isAdded() && getContext() != null);

        final CoinPurchaseItem item = coinPurchaseItems.get(selected);
        lastInitiatedSku = item.getId();
        // Each attempt gets a new key, and the terminal key is reset so this attempt's cancel or
        // fail can be reported once.
        currentFunnelAttemptKey = UUID.randomUUID().toString();
        lastTerminalFunnelAttemptKey = null;

        AnalyticsRepository.getInstance().trackPurchaseFunnelEvent(
                "purchase_initiated", lastInitiatedSku, "direct", "unknown");
        // Direct-store only.
        billingProvider.purchaseProduct(item.getId());
    }

    /**
     * Sends the store, SKU and token to the server, which credits the coins and returns the new
     * balance. On success the product is consumed, and onConsumeSucceeded closes the sheet. Code
     * 409 counts as already credited, so the product is consumed without a success event. Any
     * other error shows a toast and leaves the product unconsumed here. The progress dialog is
     * dismissed on error; on success it waits for the consume callbacks.
     */
    private void handleServerPurchase(BillingProvider.PurchaseItem purchaseItem) {
        billingViewModel.applyPurchase(purchaseItem.getStore(), purchaseItem.getSku(), purchaseItem.getToken(), new BillingRepository.PurchaseCallback() {
            @Override
            public void onCoinPurchase(int newAmount) {
                // If the fragment has detached, the result is dropped: newAmount is not set and
                // nothing is consumed here.
                if (!isAdded() || getContext() == null) {
                    return;
                }
                // Stored so onDismiss can tell the delegate about the purchase.
                CoinPackageFragment.this.newAmount = newAmount;
                AnalyticsRepository.getInstance().trackPurchaseSuccess(
                        purchaseItem.getSku(), resolvePriceIrr(purchaseItem.getSku()), purchaseItem.getStore());
                AnalyticsRepository.getInstance().flushAsync();
                lastInitiatedSku = null;
                if (currentBalanceText != null) {
                    currentBalanceText.setText(getString(R.string.your_coins, newAmount));
                }
                Toast.makeText(getContext(), getString(R.string.your_coins, newAmount), Toast.LENGTH_SHORT).show();
                billingProvider.consumeProduct(purchaseItem);
            }

            @Override
            public void onSubscriptionPurchase(Date expiresAt) {

            }

            @Override
            public void onError(ParseException e) {
                if (!isAdded() || getContext() == null) {
                    return;
                }
                if (e.getCode() == 409) {
                    AnalyticsRepository.getInstance().trackPurchaseFunnelEvent(
                            "purchase_duplicate", purchaseItem.getSku(), purchaseItem.getStore());
                    billingProvider.consumeProduct(purchaseItem);
                } else {
                    AnalyticsRepository.getInstance().trackPurchaseServerError(
                            purchaseItem.getSku(), purchaseItem.getStore(), e.getCode());
                    AppLog.e(TAG, "Failed to update user via Cloud Code", e);
                    Toast.makeText(getContext(), getString(R.string.error_failed_update_user), Toast.LENGTH_SHORT).show();
                }
                lastInitiatedSku = null;
                DialogGuards.dismiss(progressDialog);
            }
        });
    }

    private void updatePurchaseCta() {
        // Sets the button label to the selected package's price and amount text, or the plain buy
        // label when no valid selection exists.
        if (purchaseButton == null || !isAdded()) {
            return;
        }
        int selected = coinPackageAdapter == null ? -1 : coinPackageAdapter.getSelectedPosition();
        if (coinPurchaseItems == null || selected < 0 || selected >= coinPurchaseItems.size()) {
            purchaseButton.setText(getString(R.string.buy));
            return;
        }
        CoinPurchaseItem item = coinPurchaseItems.get(selected);
        // The display price comes from PriceFormatter, which gets both the config's display text
        // and the numeric price.
        String price = PriceFormatter.resolveDisplayPrice(item.getPriceTomanDisplay(), item.getPriceIrr());
        String amount = item.getAmountText() == null ? "" : item.getAmountText();
        purchaseButton.setText(getString(R.string.pay_for_package, price, amount));
    }

    private void updateUIWithPackages() {
        // runOnUiThread lets this be called from the Parse callback; when already on the main
        // thread it runs immediately. Nothing happens if the fragment is not attached.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                AppLog.d(TAG, "updateUIWithPackages: Setting adapter. isAdded=" + CoinPackageFragment.this.isAdded());
                if (CoinPackageFragment.this.isAdded()) {
                    // A new adapter is built on every load, so a retry never reuses stale
                    // selection state.
                    coinPackageAdapter = new CoinPackageAdapter(coinPurchaseItems);
                    // Select default item, or the first one if no default found
                    if (coinPurchaseItems != null && !coinPurchaseItems.isEmpty()) {
                        // Picks the first item whose is_default is true, or index 0 when none is.
                        // Example: defaults at positions 1 and 2 select position 1.
                        int defaultIndex = 0;
                        for (int i = 0; i < coinPurchaseItems.size(); i++) {
                            if (coinPurchaseItems.get(i).getIsDefault()) {
                                defaultIndex = i;
                                break;
                            }
                        }
                        coinPackageAdapter.setSelectedPosition(defaultIndex);
                    }

                    coinPackageAdapter.setOnSelectionChangedListener(position -> {
                        AnalyticsRepository.getInstance().trackPurchaseFunnelEvent(
                                "package_selected", coinPurchaseItemSkuAt(position), "direct");
                        updatePurchaseCta();
                    });
                    recyclerView.setAdapter(coinPackageAdapter);
                    // Purchase is enabled only when the selected index lies inside the list.
                    boolean hasSelectableItem = coinPurchaseItems != null
                            && coinPackageAdapter.getSelectedPosition() >= 0
                            && coinPackageAdapter.getSelectedPosition() < coinPurchaseItems.size();
                    if (purchaseButton != null) {
                        purchaseButton.setEnabled(hasSelectableItem);
                    }
                    updatePurchaseCta();

                    // Show recycler, hide loading/error
                    if (errorLayout != null) errorLayout.setVisibility(View.GONE);
                    if (loadingProgressBar != null) loadingProgressBar.setVisibility(View.GONE);
                    if (recyclerView != null) recyclerView.setVisibility(View.VISIBLE);

                    // Move initial focus to the purchase button.
                    if (getView() != null) {
                        View purchaseBtn = getView().findViewById(R.id.purchase);
                        if (purchaseBtn != null) purchaseBtn.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * Hides the spinner and list and shows the error layout with its retry button, on the UI
     * thread and only while attached.
     */
    private void showErrorState() {
        AppLog.w(TAG, "populateList: Config fetch failed/timed out. Showing Error UI.");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (CoinPackageFragment.this.isAdded()) {
                    if (loadingProgressBar != null) loadingProgressBar.setVisibility(View.GONE);
                    if (recyclerView != null) recyclerView.setVisibility(View.GONE);
                    if (errorLayout != null) errorLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * isCompleted is a one-element array shared with the config callback, and whichever side sets
     * it first wins. Example: the config arrives after 5 s, the timeout has already fired at 4 s
     * and shown the error, so the callback returns early.
     */
    private void handleConfigTimeout(boolean[] isCompleted) {
        // If not already completed, force error state
        if (!isCompleted[0]) {
            AppLog.w(TAG, "populateList: Config fetch timed out after 4s. Showing Error UI.");
            isCompleted[0] = true; // prevent future callbacks from affecting UI
            showErrorState();
        }
    }

    /**
     * Reads each coin_packages_list entry. A missing id, title, amount, amountText or price
     * throws, and only that entry is skipped. price_irr defaults to 0, while off, is_default and
     * hero_label tolerate absence or JSON null. A null config yields no items, which leads to the
     * error state.
     */
    private void applyCoinPackageConfig(ParseConfig config) {
        if (config != null) {
            JSONArray coinPackages = config.getJSONArray("coin_packages_list");
            if (coinPackages != null) {
                for (int i = 0; i < coinPackages.length(); i++) {
                    try {
                        JSONObject obj = coinPackages.getJSONObject(i);
                        boolean isDefault = obj.has("is_default") && !obj.isNull("is_default") && obj.optBoolean("is_default", false);
                        String heroLabel = obj.has("hero_label") && !obj.isNull("hero_label") ? obj.optString("hero_label", null) : null;
                        coinPurchaseItems.add(new CoinPurchaseItem(
                                obj.getString("id"),
                                obj.getString("title"),
                                obj.getInt("amount"),
                                obj.getString("amountText"),
                                obj.getString("price"),
                                obj.optLong("price_irr", 0L),
                                obj.has("off") && !obj.isNull("off") ? obj.getString("off") : null,
                                isDefault,
                                heroLabel
                        ));
                    } catch (Exception e) {
                        AppLog.e(TAG, "populateList: Error parsing package", e);
                    }
                }
            }
        }

        // The list is either shown or replaced by the error view, never left on the spinner.
        if (coinPurchaseItems.isEmpty()) {
            AppLog.w(TAG, "populateList: Config empty or failed. Showing Error UI.");
            showErrorState();
        } else {
            AppLog.d(TAG, "populateList: Loaded " + coinPurchaseItems.size() + " items from config.");
            updateUIWithPackages();
        }
    }

    private void populateList() {
        // Replacing the list and showing the spinner before arming the timeout keeps a retry from
        // appending to the old items.
        coinPurchaseItems = new ArrayList<>();

        // Show loading, hide others
        if (loadingProgressBar != null) loadingProgressBar.setVisibility(View.VISIBLE);
        if (recyclerView != null) recyclerView.setVisibility(View.GONE);

        // Timeout so the loading state doesn't spin forever if the config fetch hangs
        final boolean[] isCompleted = {false};
        // The handler is new on each call, so removeCallbacksAndMessages(null) cancels only this
        // call's timeout.
        Handler handler = new Handler(Looper.getMainLooper());

        // 1. Set Timeout Safety Net (4s)
        handler.postDelayed(() -> handleConfigTimeout(isCompleted), 4000);

        // 2. Fetch Config
        if (System.currentTimeMillis() - lastConfigFetchAt > 900000) {
            ParseConfig.getInBackground((config, e) -> {
                // The timestamp is set even when the result is ignored because the timeout fired
                // first. A retry within 15 minutes therefore reads the cached config instead of
                // fetching again.
                lastConfigFetchAt = System.currentTimeMillis();
                if (isCompleted[0]) return; // Already timed out or completed
                isCompleted[0] = true;
                handler.removeCallbacksAndMessages(null);

                // Log for debugging
                AppLog.d(TAG, "populateList: Config received. e=" + (e != null ? e.getMessage() : "null"));

                applyCoinPackageConfig(config);
            });
        } else {
            AppLog.d(TAG, "populateList: using cached config.");
            // The cached path finishes synchronously, so the timeout is cancelled at once.
            isCompleted[0] = true;
            handler.removeCallbacksAndMessages(null);
            applyCoinPackageConfig(ParseConfig.getCurrentConfig());
        }
    }

    private void showBillingReportDialog() {
        // Collects a store, a package and a purchase token and sends them to the server as a
        // billing report. The store defaults to direct, and the package must come from the loaded
        // list.
        if (!isAdded() || getContext() == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
        builder.setTitle(getString(R.string.billing_report_title));

        View view = getLayoutInflater().inflate(R.layout.dialog_billing_report, null);
        builder.setView(view);

        TextView editStore = view.findViewById(R.id.editTextBillingStore);
        TextView editSku = view.findViewById(R.id.editTextBillingSku);
        EditText editToken = view.findViewById(R.id.editTextBillingToken);
        EditText editDesc = view.findViewById(R.id.editTextBillingDescription);

        // One-element arrays let the picker lambdas change the selection that the submit handler
        // reads.
        final String[] selectedSkuId = new String[1];
        final String[] selectedStore = new String[]{"direct"};

        editStore.setText(getString(R.string.store_direct));
        editStore.setOnClickListener(v -> {
            final String[] stores = {"bazaar", "myket", "direct"};
            final String[] storeLabels = {
                    getString(R.string.store_bazaar),
                    getString(R.string.store_myket),
                    getString(R.string.store_direct)
            };

            // Preselects the current store in the picker, falling back to the first entry.
            int checkedItem = 0;
            for (int i = 0; i < stores.length; i++) {
                if (stores[i].equals(selectedStore[0])) {
                    checkedItem = i;
                    break;
                }
            }

            AlertDialog.Builder sb = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
            sb.setTitle(getString(R.string.select_store));
            sb.setSingleChoiceItems(storeLabels, checkedItem, (d, which) -> {
                if (which >= 0 && which < stores.length) {
                    selectedStore[0] = stores[which];
                    editStore.setText(storeLabels[which]);
                    d.dismiss();
                }
            });
            sb.setNegativeButton(getString(R.string.cancel), null);
            DialogGuards.show(sb.create(), isAdded() && getContext() != null);
        });

        editSku.setOnClickListener(v -> {
            // Without loaded packages there is nothing to pick, so a toast asks the user to select
            // an item instead.
            if (coinPurchaseItems == null || coinPurchaseItems.isEmpty()) {
                Toast.makeText(getContext(), getString(R.string.please_select_an_item), Toast.LENGTH_SHORT).show();
                return;
            }

            final String[] skuLabels = new String[coinPurchaseItems.size()];
            final String[] skuIds = new String[coinPurchaseItems.size()];
            for (int i = 0; i < coinPurchaseItems.size(); i++) {
                CoinPurchaseItem item = coinPurchaseItems.get(i);
                skuLabels[i] = item.getTitle();
                skuIds[i] = item.getId();
            }

            // No package is chosen at first, so the first entry is preselected.
            int checkedItem = 0;
            for (int i = 0; i < skuIds.length; i++) {
                if (skuIds[i].equals(selectedSkuId[0])) {
                    checkedItem = i;
                    break;
                }
            }

            AlertDialog.Builder sb = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
            sb.setTitle(getString(R.string.select_package));
            sb.setSingleChoiceItems(skuLabels, checkedItem, (d, which) -> {
                if (which >= 0 && which < skuIds.length) {
                    selectedSkuId[0] = skuIds[which];
                    editSku.setText(skuLabels[which]);
                    d.dismiss();
                }
            });
            sb.setNegativeButton(getString(R.string.cancel), null);
            DialogGuards.show(sb.create(), isAdded() && getContext() != null);
        });

        builder.setPositiveButton(getString(R.string.submit), (dialog, which) -> {
            String store = selectedStore[0];
            String skuId = selectedSkuId[0];
            String token = editToken.getText().toString().trim();
            String desc = editDesc.getText().toString().trim();

            // An empty store, package or token shows a toast and sends nothing. The dialog still
            // closes, because the positive button dismisses it.
            if (store == null || store.isEmpty()
                    || skuId == null || skuId.isEmpty()
                    || token.isEmpty()) {
                Toast.makeText(getContext(), getString(R.string.sorry_could_not_save_empty_fields), Toast.LENGTH_SHORT).show();
                return;
            }

            ProgressDialog pd = new ProgressDialog(getContext());
            pd.setTitle(getString(R.string.loading));
            pd.setCancelable(false);
            DialogGuards.show(pd, isAdded() && getContext() != null);

            billingViewModel.reportBillingIssue(store, skuId, token, desc, new FunctionCallback<Map<String, Object>>() {
                @Override
                public void done(Map<String, Object> result, ParseException e) {
                    // The progress dialog is dismissed before the attach check, so it closes even
                    // if the fragment has gone.
                    DialogGuards.dismiss(pd);
                    if (!isAdded() || getContext() == null) return;

                    if (e == null && result != null) {
                        // The server's message is shown when present; otherwise the cheers string
                        // is shown.
                        String message = (String) result.get("message");
                        if (message == null) message = getString(R.string.cheers);
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    } else {
                        // A null result with no exception is shown as an unknown server error.
                        String errMsg = e != null ? ErrorHelper.getErrorMessage(getContext(), e) : getString(R.string.error_unknown_server);
                        Toast.makeText(getContext(), errMsg, Toast.LENGTH_LONG).show();
                    }
                }
            });
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        DialogGuards.show(builder.create(), isAdded() && getContext() != null);
    }
}
