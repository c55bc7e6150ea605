/*
 * Shows a bottom sheet that lists subscription packages read from remote Parse config, lets the
 * user pick one and start a store checkout through a BillingProvider, and has the server apply the
 * resulting purchase. When the sheet is dismissed, it reports the new expiry date, or a cancel, to
 * a Delegate. Loading goes through populateList and applySubscriptionPackageConfig, which race a
 * four-second timeout and end either in updateUIWithPackages or in an error layout with a retry
 * button. Checkout starts in handleSubscribe, which opens a funnel attempt keyed by a random UUID;
 * billing callbacks close that attempt, and a successful purchase flows into
 * handleServerSubscribe, which stores newDate and dismisses the sheet. The shared fields
 * subscriptionItems, lastInitiatedSku and the two attempt keys tie these steps together, and a
 * separate dialog lets the user report a billing problem for a chosen store, package and token.
 */
package com.talrivex.xcodedevelopers.Profile;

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
import com.talrivex.xcodedevelopers.Chats.BillingRepository;
import com.talrivex.xcodedevelopers.Chats.BillingViewModel;
import com.talrivex.xcodedevelopers.Extra.AnalyticsRepository;
import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.DateUtils;
import com.talrivex.xcodedevelopers.Extra.DialogGuards;
import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.Extra.PriceFormatter;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.StoreConfig;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.parse.FunctionCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Bottom sheet hosting the paywall; its result is read from newDate in onDismiss, not returned
 * from any method.
 */
public class SubscriptionFragment extends BottomSheetDialogFragment {

    public static final String TAG = "SubscriptionFragment";

    /**
     * Optional receiver of the outcome; when it is null, onDismiss reports nothing.
     */
    private Delegate delegate;
    private RecyclerView recyclerView;
    private SubscriptionAdapter subscriptionAdapter;
    private List<SubscriptionItem> subscriptionItems;
    /**
     * Set only after the server confirms a subscription in handleServerSubscribe; non-null here is
     * what makes onDismiss call onSubscribed instead of onCanceled.
     */
    private Date newDate;
    /**
     * Shared progress dialog for the checkout, created in onViewCreated; it stays up from
     * handleSubscribe until a terminal billing or server callback, or onResume, dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Created and connected in onViewCreated and disconnected in onDestroyView, so each created
     * view gets its own connection.
     */
    private BillingProvider billingProvider;

    /**
     * One view model per fragment instance, used both for applying purchases and for sending
     * billing reports.
     */
    private BillingViewModel billingViewModel = new BillingViewModel();

    private ProgressBar loadingProgressBar;
    private View errorLayout;
    private Button retryButton;
    private Button purchaseButton;
    /**
     * Epoch millis of the last finished config fetch; it starts at 0, so the first populateList
     * always fetches from the network.
     */
    private long lastConfigFetchAt;
    /**
     * Read in onViewCreated for the opened event and the header text, so it must be set before the
     * view is created to have any effect there.
     */
    private String funnelSource;
    private String funnelTrigger;
    /**
     * Random id of the checkout currently in progress, or null when none is open; onPurchaseFailed
     * and onPurchaseCanceled clear it after reporting.
     */
    private String currentFunnelAttemptKey;
    /**
     * Id of the attempt whose failed or cancelled event was already sent; comparing it with
     * currentFunnelAttemptKey keeps that event to one per attempt.
     */
    private String lastTerminalFunnelAttemptKey;
    /** SKU of the in-flight checkout, used to resolve the IRR price for {@code purchase_success}. */
    private String lastInitiatedSku;

    /**
     * Must be called before the sheet is dismissed for the outcome to be delivered.
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Sets the {@code source} + {@code trigger} values carried by the funnel events
     * emitted by this fragment.
     * Funnel source = the host surface; trigger = what opened the fragment.
     */
    public void setFunnelSource(String source, String trigger) {
        // Values set after onViewCreated only reach later events that read the fields; the opened
        // event and the header keep whatever was set before.
        this.funnelSource = source;
        this.funnelTrigger = trigger;
    }

    /**
     * Inflates the sheet's content; all wiring happens in onViewCreated once the views exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_subscription, container, false);
    }

    /**
     * Wires the views, starts the package load and then connects billing; the purchase button
     * stays disabled until packages arrive, so checkout cannot start before the list exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        com.talrivex.xcodedevelopers.Extra.AnalyticsRepository.getInstance()
                .trackMonetizationEvent(
                        "vip_opened_v2",
                        null,
                        null,
                        funnelSource,
                        funnelTrigger,
                        "unknown");
        // Not cancelable, so the user cannot close it by tapping outside while a checkout or
        // server verification is pending.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.loading));
        progressDialog.setCancelable(false);

        // Initialize loading progress bar and error layout
        loadingProgressBar = view.findViewById(R.id.loading_progress_bar);
        // Each lookup below is null-checked because the layout may omit these optional views; the
        // recycler and purchase views are used without checks.
        errorLayout = view.findViewById(R.id.error_layout);
        retryButton = view.findViewById(R.id.retry_button);
        // Contextual paywall header, worded according to the funnel source.
        android.widget.TextView contextHeaderTitle = view.findViewById(R.id.textViewSubscriptionHeaderTitle);
        android.widget.TextView contextHeaderDesc = view.findViewById(R.id.textViewSubscriptionHeaderDesc);
        // SubscriptionHeaderPolicy picks the header string resources from funnelSource, which may
        // be null if setFunnelSource was never called.
        if (contextHeaderTitle != null) {
            contextHeaderTitle.setText(
                    com.talrivex.xcodedevelopers.Profile.SubscriptionHeaderPolicy
                            .resolveTitleRes(funnelSource));
        }
        if (contextHeaderDesc != null) {
            contextHeaderDesc.setText(
                    com.talrivex.xcodedevelopers.Profile.SubscriptionHeaderPolicy
                            .resolveDescriptionRes(funnelSource));
        }

        // Set up retry button
        if (retryButton != null) {
            // Retrying reruns the whole load, including the timeout race and the 15-minute config
            // cache check.
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLog.d(TAG, "Retry button clicked. Re-running populateList.");
                    populateList(); // Retry fetching the package list
                }
            });
        }
        // Hide error layout initially
        if (errorLayout != null) {
            // The error layout shows only after a timeout or an empty package list.
            errorLayout.setVisibility(View.GONE);
        }


        recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(horizontalLayoutManager);
        // The item count changes with each config load, so a fixed size is not assumed.
        recyclerView.setHasFixedSize(false);


        view.findViewById(R.id.purchase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSubscribe();
            }
        });
        purchaseButton = view.findViewById(R.id.purchase);
        if (purchaseButton != null) {
            // Enabled again in updateUIWithPackages only when a valid selection exists.
            purchaseButton.setEnabled(false);
        }

        Button reportIssueButton = view.findViewById(R.id.report_issue);
        if (reportIssueButton != null) {
            reportIssueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBillingReportDialog();
                }
            });
        }

        // Runs before billing is created; the load and the billing connection proceed
        // independently.
        populateList(); // Fetches the package list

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
            public void onPurchaseSucceeded(BillingProvider.PurchaseItem purchase) {
                // Billing callbacks can arrive after the fragment is detached, so toasts and
                // server work are skipped then; the progress dialog stays up until
                // handleServerSubscribe finishes.
                if (isAdded() && getContext() != null) {
                    Toast.makeText(getContext(), getString(R.string.purchase_succeeded), Toast.LENGTH_SHORT).show();
                    handleServerSubscribe(purchase);
                }
            }

            @Override
            public void onPurchaseFailed(String message) {
                AppLog.e(TAG, "Subscription failed: " + message);
                // Emit the terminal outcome only once per attempt.
                if (currentFunnelAttemptKey != null
                        && !currentFunnelAttemptKey.equals(lastTerminalFunnelAttemptKey)) {
                    // Sent only when an attempt is open and has no terminal event yet; a second
                    // failure callback for the same attempt finds currentFunnelAttemptKey already
                    // null and sends nothing.
                    com.talrivex.xcodedevelopers.Extra.AnalyticsRepository.getInstance()
                            .trackPurchaseFunnelEvent(
                                    "purchase_failed",
                                    lastInitiatedSku,
                                    "direct",
                                    com.talrivex.xcodedevelopers.Extra.AnalyticsRepository.classifyPurchaseFailure(message));
                    lastTerminalFunnelAttemptKey = currentFunnelAttemptKey;
                }
                // The SKU and attempt key are cleared even when the fragment is detached, so a
                // later attempt starts from clean state.
                lastInitiatedSku = null;
                currentFunnelAttemptKey = null;
                if (isAdded() && getContext() != null) {
                    Toast.makeText(getContext(), getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show();
                    DialogGuards.dismiss(progressDialog);
                }
            }

            @Override
            public void onPurchaseCanceled() {
                AppLog.w(TAG, "Subscription canceled");
                if (currentFunnelAttemptKey != null
                        && !currentFunnelAttemptKey.equals(lastTerminalFunnelAttemptKey)) {
                    // Same once-per-attempt rule as the failure path, with the reason fixed as a
                    // user cancel.
                    com.talrivex.xcodedevelopers.Extra.AnalyticsRepository.getInstance()
                            .trackPurchaseFunnelEvent(
                                    "purchase_cancelled",
                                    lastInitiatedSku,
                                    "direct",
                                    "user_cancel");
                    lastTerminalFunnelAttemptKey = currentFunnelAttemptKey;
                }
                lastInitiatedSku = null;
                currentFunnelAttemptKey = null;
                if (isAdded() && getContext() != null) {
                    Toast.makeText(getContext(), getString(R.string.purchase_cancelled), Toast.LENGTH_SHORT).show();
                    DialogGuards.dismiss(progressDialog);
                }
            }

            @Override
            public void onPurchasesLoaded(List<BillingProvider.PurchaseItem> purchases) {
                // Replays each purchase the provider already holds through the server, so a
                // purchase whose earlier verification did not finish can still be applied and
                // counted as a success; coin results and errors are ignored here.
                for (BillingProvider.PurchaseItem purchase : purchases) {
                    billingViewModel.applyPurchase(purchase.getStore(), purchase.getSku(), purchase.getToken(), new BillingRepository.PurchaseCallback() {
                        @Override
                        public void onSubscriptionPurchase(Date newDate) {
                            // A previously loaded purchase was verified; close the funnel with purchase_success.
                            com.talrivex.xcodedevelopers.Extra.AnalyticsRepository.getInstance()
                                    .trackPurchaseSuccess(
                                            purchase.getSku(),
                                            resolvePriceIrr(purchase.getSku()),
                                            purchase.getStore());
                            // Flushed right away so the success event is sent without waiting for
                            // the next batch.
                            com.talrivex.xcodedevelopers.Extra.AnalyticsRepository.getInstance().flushAsync();
                        }

                        @Override
                        public void onCoinPurchase(int newBalance) {
                        }

                        @Override
                        public void onError(com.parse.ParseException e) {
                        }
                    });
                }
            }

            @Override
            public void onConsumeFailed(String message) {

            }

            @Override
            public void onConsumeSucceeded() {

            }

        });
        // Connection progress is only logged; checkout relies on the provider accepting
        // subscribeProduct after this call.
        billingProvider.connect();
    }

    /**
     * Resets subscriptionItems and shows the spinner, then races a 4000 ms timeout against the
     * config fetch; whichever finishes first sets isCompleted and decides the UI, and the other
     * does nothing.
     */
    private void populateList() {
        subscriptionItems = new ArrayList<>();
        if (loadingProgressBar != null) loadingProgressBar.setVisibility(View.VISIBLE);
        if (recyclerView != null) recyclerView.setVisibility(View.GONE);
        // A one-element array so the lambdas below can flip the shared flag; each call gets its
        // own flag, so an old fetch cannot block a retry.
        final boolean[] isCompleted = {false};
        final Handler handler = new Handler(Looper.getMainLooper());

        // If the config has not arrived within four seconds the error layout is shown; a late
        // config callback then sees the flag set and is dropped.
        Runnable timeoutRunnable = () -> {
            if (!isCompleted[0]) {
                AppLog.w(TAG, "populateList: Config fetch timed out after 4s. Showing Error UI.");
                isCompleted[0] = true;
                showErrorState();
            }
        };

        handler.postDelayed(timeoutRunnable, 4000);

        // The network is used only if more than 900,000 ms (15 × 60 × 1000) have passed since the
        // last fetch; at 10 minutes after a fetch the cached branch runs instead.
        if (System.currentTimeMillis() - lastConfigFetchAt > 15 * 60 * 1000) {
            // The fetch time is recorded even when the callback lost the race, so a retry within
            // 15 minutes reads the locally cached config rather than fetching again.
            ParseConfig.getInBackground((config, e) -> {
                lastConfigFetchAt = System.currentTimeMillis();
                if (isCompleted[0]) return;
                isCompleted[0] = true;
                // This handler is new for each call, so clearing all its messages removes only
                // this call's pending timeout.
                handler.removeCallbacksAndMessages(null);
                AppLog.d(TAG, "populateList: Config received. e=" + (e != null ? e.getMessage() : "null"));
                // Called even when e is non-null; a null or empty config leaves the list empty and
                // leads to the error layout.
                applySubscriptionPackageConfig(config);
            });
        } else {
            AppLog.d(TAG, "populateList: using cached config.");
            // The cached path finishes synchronously, so the timeout is cancelled before it could
            // fire.
            isCompleted[0] = true;
            handler.removeCallbacksAndMessages(null);
            applySubscriptionPackageConfig(ParseConfig.getCurrentConfig());
        }
    }

    /**
     * Appends one SubscriptionItem per valid entry of the subscription_packages_list array to the
     * list populateList has just reset, then shows the list or the error layout.
     */
    private void applySubscriptionPackageConfig(ParseConfig config) {
        if (config != null) {
            JSONArray packageList = config.getJSONArray("subscription_packages_list");
            if (packageList != null) {
                for (int i = 0; i < packageList.length(); i++) {
                    try {
                        JSONObject packageObject = packageList.getJSONObject(i);
                        // is_default counts only when present, not JSON null and true; any other
                        // value leaves it false.
                        boolean isDefault = packageObject.has("is_default") && !packageObject.isNull("is_default")
                                && packageObject.optBoolean("is_default", false);
                        // hero_label is null when absent or JSON null, otherwise its string value.
                        String heroLabel = packageObject.has("hero_label") && !packageObject.isNull("hero_label")
                                ? packageObject.optString("hero_label", null) : null;
                        // id, title, date, dateText and price are required, and a missing one
                        // throws; price_irr defaults to 0 and off becomes null when absent or JSON
                        // null.
                        subscriptionItems.add(new SubscriptionItem(
                                packageObject.getString("id"),
                                packageObject.getString("title"),
                                packageObject.getLong("date"),
                                packageObject.getString("dateText"),
                                packageObject.getString("price"),
                                packageObject.optLong("price_irr", 0L),
                                packageObject.has("off") && !packageObject.isNull("off") ? packageObject.getString("off") : null,
                                isDefault,
                                heroLabel
                        ));
                    } catch (Exception e) {
                        // A bad entry is skipped alone, so a list of three with one broken entry
                        // still shows two packages.
                        AppLog.e(TAG, "populateList: Error parsing package", e);
                    }
                }
            }
        }

        // Empty covers a null config, a missing array, an empty array and an array where every
        // entry failed to parse.
        if (subscriptionItems.isEmpty()) {
            AppLog.w(TAG, "populateList: Config empty or failed. Showing Error UI.");
            showErrorState();
        } else {
            AppLog.d(TAG, "populateList: Loaded " + subscriptionItems.size() + " items from config.");
            updateUIWithPackages();
        }
    }

    /**
     * Callable from the timeout and from config parsing, so it posts to the UI thread and changes
     * views only while the fragment is attached.
     */
    private void showErrorState() {
        AppLog.w(TAG, "populateList: Config fetch failed/timed out. Showing Error UI.");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (isAdded()) {
                    if (loadingProgressBar != null) loadingProgressBar.setVisibility(View.GONE);
                    if (recyclerView != null) recyclerView.setVisibility(View.GONE);
                    if (errorLayout != null) errorLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Builds a new adapter over the shared list, preselects a package and switches the sheet from
     * loading to the list.
     */
    private void updateUIWithPackages() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                AppLog.d(TAG, "updateUIWithPackages: Setting adapter. isAdded=" + isAdded());
                if (isAdded()) {
                    subscriptionAdapter = new SubscriptionAdapter(subscriptionItems);
                    if (subscriptionItems != null && !subscriptionItems.isEmpty()) {
                        // Selects the first package marked default, or position 0 if none is; with
                        // flags false, true, true, position 1 is chosen.
                        int initialPosition = 0;
                        for (int i = 0; i < subscriptionItems.size(); i++) {
                            if (subscriptionItems.get(i).getIsDefault()) {
                                initialPosition = i;
                                break;
                            }
                        }
                        subscriptionAdapter.setSelectedPosition(initialPosition);
                    }
                    // Each user selection emits a package_selected event and refreshes the button
                    // label with that package's price and title.
                    subscriptionAdapter.setOnSelectionChangedListener(new SubscriptionAdapter.OnSelectionChangedListener() {
                        @Override
                        public void onSelectionChanged(int position) {
                            com.talrivex.xcodedevelopers.Extra.AnalyticsRepository.getInstance()
                                    .trackPurchaseFunnelEvent(
                                            "package_selected",
                                            subscriptionItemSkuAt(position),
                                            "direct");
                            updatePurchaseCta();
                        }
                    });
                    recyclerView.setAdapter(subscriptionAdapter);
                    // True only when the adapter holds an in-range selection, which the
                    // preselection above always provides for a non-empty list.
                    boolean hasPackages = subscriptionItems != null
                            && subscriptionAdapter.getSelectedPosition() >= 0
                            && subscriptionAdapter.getSelectedPosition() < subscriptionItems.size();
                    if (purchaseButton != null) {
                        purchaseButton.setEnabled(hasPackages);
                    }
                    updatePurchaseCta();
                    if (errorLayout != null) errorLayout.setVisibility(View.GONE);
                    if (loadingProgressBar != null) loadingProgressBar.setVisibility(View.GONE);
                    if (recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
                    if (getView() != null) {
                        View purchase = getView().findViewById(R.id.purchase);
                        if (purchase != null) purchase.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * Starts a checkout for the selected package: sends the CTA event, shows progress, opens a new
     * funnel attempt and hands the SKU to the billing provider.
     */
    private void handleSubscribe() {
        // Nothing happens before the package list has loaded, since the adapter is created only in
        // updateUIWithPackages.
        if (subscriptionAdapter == null) return;
        int position = subscriptionAdapter.getSelectedPosition();
        // A position of -1 means no selection; the user is told to pick a package and no funnel
        // events are sent.
        if (position == -1) {
            Toast.makeText(getContext(), getString(R.string.please_select_an_item), Toast.LENGTH_SHORT).show();
            return;
        }
        com.talrivex.xcodedevelopers.Extra.AnalyticsRepository.getInstance()
                .trackPurchaseFunnelEvent(
                        "purchase_cta_clicked",
                        subscriptionItemSkuAt(position),
                        "direct");
        DialogGuards.show(progressDialog, isAdded() && getContext() != null);
        SubscriptionItem selectedItem = subscriptionItems.get(position);
        // Kept so terminal events and the success price lookup can name the SKU being bought.
        lastInitiatedSku = selectedItem.getId();
        // A fresh UUID per click, so events from an earlier attempt cannot be mistaken for this
        // one.
        currentFunnelAttemptKey = UUID.randomUUID().toString();
        // Cleared so this new attempt is allowed one terminal failed or cancelled event.
        lastTerminalFunnelAttemptKey = null;
        com.talrivex.xcodedevelopers.Extra.AnalyticsRepository.getInstance()
                .trackPurchaseFunnelEvent(
                        "purchase_initiated",
                        lastInitiatedSku,
                        "direct",
                        "unknown");
        // The result arrives later through the billing callbacks registered in onViewCreated.
        billingProvider.subscribeProduct(selectedItem.getId());
    }

    /**
     * Asks the server to apply a purchase reported by the store and closes the checkout from the
     * server's answer; the progress dialog stays up until one of these callbacks runs.
     */
    private void handleServerSubscribe(final BillingProvider.PurchaseItem purchaseItem) {
        billingViewModel.applyPurchase(purchaseItem.getStore(), purchaseItem.getSku(), purchaseItem.getToken(), new BillingRepository.PurchaseCallback() {
            @Override
            public void onError(ParseException e) {
                // If the fragment is gone, nothing is reported and lastInitiatedSku is kept.
                if (!isAdded() || getContext() == null) return;
                // 409 means the purchase was already applied; record it as a suppressed duplicate.
                if (e.getCode() == 409) {
                    // A duplicate gets no toast, so the user sees no error for a purchase that
                    // already counted.
                    com.talrivex.xcodedevelopers.Extra.AnalyticsRepository.getInstance()
                            .trackPurchaseFunnelEvent(
                                    "purchase_duplicate",
                                    purchaseItem.getSku(),
                                    purchaseItem.getStore(),
                                    "duplicate_suppressed");
                } else {
                    com.talrivex.xcodedevelopers.Extra.AnalyticsRepository.getInstance()
                            .trackPurchaseServerError(
                                    purchaseItem.getSku(),
                                    purchaseItem.getStore(),
                                    e.getCode());
                    AppLog.e(TAG, "Failed to update user via Cloud Code", e);
                    Toast.makeText(getContext(), getString(R.string.error_failed_verify_subscription), Toast.LENGTH_SHORT).show();
                }
                // Both error branches clear the SKU and close the progress dialog, leaving the
                // sheet open for another try.
                lastInitiatedSku = null;
                DialogGuards.dismiss(progressDialog);
            }

            @Override
            public void onCoinPurchase(int newBalance) {

            }

            @Override
            public void onSubscriptionPurchase(Date newDate) {
                // A success that arrives after detachment is not stored, so onDismiss would report
                // a cancel.
                if (!isAdded() || getContext() == null) return;
                // Stored for onDismiss, which passes it to the delegate's onSubscribed.
                SubscriptionFragment.this.newDate = newDate;
                com.talrivex.xcodedevelopers.Extra.AnalyticsRepository.getInstance()
                        .trackPurchaseSuccess(
                                purchaseItem.getSku(),
                                resolvePriceIrr(purchaseItem.getSku()),
                                purchaseItem.getStore());
                com.talrivex.xcodedevelopers.Extra.AnalyticsRepository.getInstance().flushAsync();
                lastInitiatedSku = null;
                String expireDate = DateUtils.getSubscriptionDate(getContext(), SubscriptionFragment.this.newDate);
                Toast.makeText(getContext(), getString(R.string.your_subscription_expire_date, expireDate), Toast.LENGTH_SHORT).show();
                DialogGuards.dismiss(progressDialog);
                // Closes the sheet even if the host has already saved its state; onDismiss then
                // delivers newDate.
                dismissAllowingStateLoss();
            }

        });
    }

    /** Resolves the IRR price for a SKU using the current package list. */
    private long resolvePriceIrr(String sku) {
        // Uses the package list from the last config load.
        return resolvePriceIrr(sku, subscriptionItems);
    }

    /** Canonical SKUs always resolve; unknown SKUs are reported and resolve to 0. */
    public static long resolvePriceIrr(String sku, List<SubscriptionItem> items) {
        // A config price is used only when it is positive, so an item with price_irr 0 falls
        // through to the fixed table below.
        if (sku != null && items != null) {
            for (SubscriptionItem item : items) {
                if (item != null && sku.equals(item.getId()) && item.getPriceIrr() > 0) {
                    return item.getPriceIrr();
                }
            }
        }
        // Fixed prices for known SKUs; for example "subscription_three_month" with no positive
        // config price resolves to 4,490,000.
        if ("subscription_one_month".equals(sku)) return 1_890_000L;
        if ("subscription_three_month".equals(sku)) return 4_490_000L;
        if ("subscription_six_month".equals(sku)) return 7_990_000L;
        if ("subscription_anuualy".equals(sku)) return 12_900_000L;
        // Any other SKU, including null, is reported as a purchase_unknown_sku event and priced at
        // 0.
        com.talrivex.xcodedevelopers.Extra.AnalyticsRepository.getInstance()
                .trackPurchaseFunnelEvent(
                        "purchase_unknown_sku",
                        sku,
                        "direct");
        return 0L;
    }

    /**
     * Sets the purchase button label to the selected package's price and title, or to the plain
     * subscribe label when nothing valid is selected.
     */
    private void updatePurchaseCta() {
        if (purchaseButton == null || !isAdded()) {
            return;
        }
        // Covers calls before the adapter exists, which count as no selection.
        int selectedPosition = subscriptionAdapter == null
                ? RecyclerView.NO_POSITION
                : subscriptionAdapter.getSelectedPosition();
        if (subscriptionItems == null
                || selectedPosition < 0
                || selectedPosition >= subscriptionItems.size()) {
            purchaseButton.setText(getString(R.string.subscribe));
            return;
        }
        SubscriptionItem selectedItem = subscriptionItems.get(selectedPosition);
        // PriceFormatter chooses the displayed price from the package's toman display text and its
        // IRR amount.
        String price = PriceFormatter.resolveDisplayPrice(
                selectedItem.getPriceTomanDisplay(),
                selectedItem.getPriceIrr());
        // A null title is shown as an empty string, so the format argument is never null.
        String title = selectedItem.getTitle() == null ? "" : selectedItem.getTitle();
        purchaseButton.setText(getString(R.string.pay_for_package, price, title));
    }

    /**
     * Opens a form where the user picks a store and a package, enters a token and an optional
     * description, and sends them as a billing report through the view model.
     */
    private void showBillingReportDialog() {
        if (!isAdded() || getContext() == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
        builder.setTitle(getString(R.string.billing_report_title));

        // Inflate custom layout
        View view = getLayoutInflater().inflate(R.layout.dialog_billing_report, null);
        builder.setView(view);

        // Use TextView for the dropdown trigger, NOT AutoCompleteTextView
        TextView etStore = view.findViewById(R.id.editTextBillingStore);
        TextView etSku = view.findViewById(R.id.editTextBillingSku);
        EditText etToken = view.findViewById(R.id.editTextBillingToken);
        EditText etDescription = view.findViewById(R.id.editTextBillingDescription);

        // One-element arrays hold the picks so the click lambdas can change them; the SKU starts
        // null, so a submit without picking a package is refused.
        final String[] selectedSkuId = new String[1];
        final String[] selectedStore = new String[1];
        // The store starts as "direct", matching the label set on the store field.
        selectedStore[0] = "direct"; // default

        // Setup Store Spinner (Triggered by TextView click)
        etStore.setText(getString(R.string.store_direct));
        // Each tap rebuilds the store list and checks the currently chosen key, so reopening the
        // picker shows the last choice.
        etStore.setOnClickListener(v -> {
            // Keys and labels share positions, so index which maps a tapped label back to its key.
            final String[] storeKeys = {"bazaar", "myket", "direct"};
            final String[] storeLabels = {getString(R.string.store_bazaar), getString(R.string.store_myket), getString(R.string.store_direct)};
            int checkedItem = 0;
            for (int i = 0; i < storeKeys.length; i++) {
                if (storeKeys[i].equals(selectedStore[0])) {
                    checkedItem = i;
                    break;
                }
            }
            AlertDialog.Builder b = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
            b.setTitle(getString(R.string.select_store));
            // Choosing a store updates both the stored key and the visible label, then closes the
            // picker.
            b.setSingleChoiceItems(storeLabels, checkedItem, (dialog, which) -> {
                if (which >= 0 && which < storeKeys.length) {
                    selectedStore[0] = storeKeys[which];
                    etStore.setText(storeLabels[which]);
                    dialog.dismiss();
                }
            });
            b.setNegativeButton(getString(R.string.cancel), null);
            Dialog d = b.create();
            DialogGuards.show(d, isAdded() && getContext() != null);
        });

        // Setup SKU Spinner (Triggered by TextView click)
        etSku.setOnClickListener(v -> {
            // The package picker needs the loaded list; before it loads the user gets a toast
            // instead.
            if (subscriptionItems == null || subscriptionItems.isEmpty()) {
                Toast.makeText(getContext(), getString(R.string.please_select_an_item), Toast.LENGTH_SHORT).show();
                return;
            }
            // Built from the current list on each tap, so it follows the latest config load.
            final String[] labels = new String[subscriptionItems.size()];
            final String[] ids = new String[subscriptionItems.size()];
            for (int i = 0; i < subscriptionItems.size(); i++) {
                SubscriptionItem item = subscriptionItems.get(i);
                labels[i] = item.getTitle();
                ids[i] = item.getId();
            }
            // The checked row is the previously chosen SKU, or row 0 when none has been chosen
            // yet.
            int checkedItem = 0;
            for (int i = 0; i < ids.length; i++) {
                if (ids[i].equals(selectedSkuId[0])) {
                    checkedItem = i;
                    break;
                }
            }

            AlertDialog.Builder b = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
            b.setTitle(getString(R.string.select_package));
            // Only the SKU id is kept; the label is just for display.
            b.setSingleChoiceItems(labels, checkedItem, (dialog, which) -> {
                if (which >= 0 && which < ids.length) {
                    selectedSkuId[0] = ids[which];
                    etSku.setText(labels[which]);
                    dialog.dismiss();
                }
            });
            b.setNegativeButton(getString(R.string.cancel), null);
            Dialog d = b.create();
            DialogGuards.show(d, isAdded() && getContext() != null);
        });

        // Reads the picked store and SKU and the trimmed token and description when Submit is
        // pressed.
        builder.setPositiveButton(getString(R.string.submit), (dialog, which) -> {
            final String store = selectedStore[0];
            final String sku = selectedSkuId[0];
            final String token = etToken.getText().toString().trim();
            final String description = etDescription.getText().toString().trim();

            // Store, SKU and token must be non-empty; the description may be empty.
            if (store != null && !store.isEmpty() && sku != null && !sku.isEmpty() && !token.isEmpty()) {
                // A separate progress dialog, so this report does not interfere with the checkout
                // dialog.
                ProgressDialog pd = new ProgressDialog(getContext());
                pd.setTitle(getString(R.string.loading));
                pd.setCancelable(false);
                DialogGuards.show(pd, isAdded() && getContext() != null);

                billingViewModel.reportBillingIssue(store, sku, token, description, new FunctionCallback<Map<String, Object>>() {
                    @Override
                    public void done(Map<String, Object> result, ParseException e) {
                        // Dismissed before the attached check, so it closes even if the fragment
                        // has gone.
                        DialogGuards.dismiss(pd);
                        if (!isAdded() || getContext() == null) return;

                        if (e == null && result != null) {
                            // The server's message is shown when present, otherwise a generic
                            // thank-you string.
                            String message = (String) result.get("message");
                            if (message == null) message = getString(R.string.cheers);
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        } else {
                            // Without an exception but with a null result, a generic server error
                            // text is shown.
                            String errorMessage = e != null ? ErrorHelper.getErrorMessage(getContext(), e) : getString(R.string.error_unknown_server);
                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                // Any missing required field gives one toast and nothing is sent.
                Toast.makeText(getContext(), getString(R.string.sorry_could_not_save_empty_fields), Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);

        // The dialog is shown only while the fragment is attached with a context.
        Dialog dialog = builder.create();
        DialogGuards.show(dialog, isAdded() && getContext() != null);
    }

    /** Maps a RecyclerView position to a SKU id, defaulting to "" when unknown. */
    private String subscriptionItemSkuAt(int position) {
        // Returns "" for an out-of-range position or a null id, so funnel events always get a
        // non-null SKU.
        if (subscriptionItems == null
                || position < 0
                || position >= subscriptionItems.size()) {
            return "";
        }
        String sku = subscriptionItems.get(position).getId();
        return sku == null ? "" : sku;
    }

    /**
     * Opens the sheet expanded when it starts, instead of at its collapsed height.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog instanceof BottomSheetDialog) {
            BottomSheetBehavior<?> behavior = ((BottomSheetDialog) dialog).getBehavior();
            if (behavior != null) {
                // With collapsed skipped, a downward drag from the expanded sheet hides it rather
                // than stopping at the collapsed height.
                behavior.setSkipCollapsed(true);
                behavior.setState(3);
            }
        }
    }

    /**
     * On every resume, a checkout progress dialog left showing is closed, then the view model
     * checks pending direct payments.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (progressDialog != null && progressDialog.isShowing()) {
            DialogGuards.dismiss(progressDialog);
        }
        billingViewModel.verifyPendingDirectPayments();
    }

    /**
     * Disconnects billing together with the view; onViewCreated connects a new provider if the
     * view is created again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (billingProvider != null) {
            billingProvider.disconnect();
        }
    }

    /**
     * Forwards every activity result to the provider, which needs it to finish a store flow
     * launched from this fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (billingProvider != null) {
            billingProvider.handleActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Runs for every way the sheet closes, including the dismiss after a successful purchase.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (delegate == null) {
            return;
        }
        // newDate is non-null only after a server-confirmed subscription; every other close,
        // including failures and cancels, reports onCanceled.
        if (newDate != null) {
            delegate.onSubscribed(newDate);
        } else {
            delegate.onCanceled();
        }
    }

    /**
     * Callback for the host to learn the outcome once the sheet closes.
     */
    public interface Delegate {
        void onSubscribed(Date newDate);

        void onCanceled();
    }
}
