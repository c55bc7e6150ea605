/*
 * Shows the signed-in user's coin balance, VIP state, referral stats, a rate-for-coins reward and
 * boost status, and opens the purchase sheets. onCreate fills the balance and VIP views from the
 * cached profile, then keeps them current from a live user LiveData. Remote config decides which
 * cards are visible and sets the reward amounts shown. Daily-coin, rating-reward and boost calls
 * go through the view models and report back through Parse FunctionCallbacks on this activity. The
 * rating reward takes two steps: the tap sets a flag, and the next onResume clears it and sends
 * the claim.
 */
package com.talrivex.xcodedevelopers.Premium;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talrivex.xcodedevelopers.BaseActivity;
import com.talrivex.xcodedevelopers.Chats.BillingViewModel;
import com.talrivex.xcodedevelopers.Chats.BoostStatusCard;
import com.talrivex.xcodedevelopers.Chats.CoinPackageFragment;
import com.talrivex.xcodedevelopers.Chats.CoinTransactionsBottomSheetFragment;
import com.talrivex.xcodedevelopers.Extra.AnalyticsRepository;
import com.talrivex.xcodedevelopers.Extra.DateUtils;
import com.talrivex.xcodedevelopers.Extra.DialogGuards;
import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.Parse.LiveQueryLiveData;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.talrivex.xcodedevelopers.Profile.SubscriptionFragment;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.Referral.ReferralViewModel;
import com.talrivex.xcodedevelopers.StoreConfig;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.parse.FunctionCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;
import java.util.List;
import java.util.Map;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

public class PremiumActivity extends BaseActivity {

    /**
     * Optional intent extras passed to the "premium_opened" analytics event; if a caller leaves
     * them out, null is sent.
     */
    public static final String EXTRA_FUNNEL_SOURCE = "funnel_source";
    public static final String EXTRA_FUNNEL_TRIGGER = "funnel_trigger";

    private TextView textViewPremiumCoins;
    private TextView textViewVipStatus;
    private TextView textViewVipExpire;
    private View cardVipContainer;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressDialog progressDialog;
    private PremiumViewModel viewModel;
    private BillingViewModel billingViewModel;
    private ReferralViewModel referralViewModel;

    private View referralCard;
    private TextView referralCodeText;
    private TextView referralInvitesText;
    private TextView referralCoinsText;
    private android.widget.TextView textViewReferralGiftAmounts;
    private android.widget.ImageButton referralCopyCodeButton;
    private android.widget.Button referralShareButton;
    private com.google.android.material.button.MaterialButton referralCopyLinkButton;

    // Rate & Claim reward views
    private View cardRatingRewardContainer;
    private TextView textViewRateRewardDesc;
    private Button btnRateAndClaim;
    /**
     * Set by handleRateAndClaim before the store rating flow opens, then read and cleared by
     * onResume so the claim is sent once per tap.
     */
    private boolean isWaitingForRatingReturn = false;

    /**
     * Created in the constructor, before onCreate, because both the daily-claim button and
     * refreshBoostStatus in onResume use it.
     */
    public PremiumActivity() {
        billingViewModel = new BillingViewModel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium_activity);

        AnalyticsRepository.getInstance().trackMonetizationEvent(
                "premium_opened",
                null,
                null,
                getIntent().getStringExtra(EXTRA_FUNNEL_SOURCE),
                getIntent().getStringExtra(EXTRA_FUNNEL_TRIGGER),
                "unknown"
        );

        Toolbar toolbar = findViewById(R.id.toolbarPremium);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.premium_and_coins));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finishScreen(v));

        textViewPremiumCoins = findViewById(R.id.textViewPremiumCoins);
        textViewVipStatus = findViewById(R.id.textViewVipStatus);
        textViewVipExpire = findViewById(R.id.textViewVipExpire);
        cardVipContainer = findViewById(R.id.cardVipContainer);
        btnRateAndClaim = findViewById(R.id.btnRateAndClaim);

        // The view model and the coin/VIP text views must exist before setupUserDataObservers
        // runs, since it writes to those views and calls viewModel.observeUserCurrent.
        viewModel = new PremiumViewModel();
        setupUserDataObservers();

        // Not cancelable, so the user cannot dismiss it while a daily claim is running;
        // handleClaimDailyCoins shows and dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.loading));
        progressDialog.setCancelable(false);

        // Buy Coins button -> CoinPackageFragment
        Button buttonBuyCoins = findViewById(R.id.buttonBuyCoins);
        buttonBuyCoins.setOnClickListener(v -> {
            CoinPackageFragment f = new CoinPackageFragment();
            f.setFunnelSource("premium_entry", "button_tap");
            f.show(getSupportFragmentManager(), "CoinPackageFragment");
        });

        View btnHistory = findViewById(R.id.btn_transactions_history);
        // The history button is optional in the layout, so its listener is attached only when the
        // view exists.
        if (btnHistory != null) {
            btnHistory.setOnClickListener(v ->
                    new CoinTransactionsBottomSheetFragment()
                            .show(getSupportFragmentManager(), "CoinTransactionsSheet")
            );
        }

        Button btnClaimDaily = findViewById(R.id.btn_claim_daily_coins);
        btnClaimDaily.setOnClickListener(this::handleClaimDailyCoins);

        // Subscribe button -> SubscriptionFragment
        Button buttonSubscribe = findViewById(R.id.buttonSubscribe);
        buttonSubscribe.setOnClickListener(v -> {
            SubscriptionFragment f = new SubscriptionFragment();
            f.setFunnelSource("premium_entry", "button_tap");
            f.show(getSupportFragmentManager(), "SubscriptionFragment");
        });

        // Restore purchases button
        Button buttonRestore = findViewById(R.id.buttonRestore);
        // Restore opens the same SubscriptionFragment as Subscribe; only the funnel trigger
        // "restore_tap" is different.
        buttonRestore.setOnClickListener(v -> {
            Toast.makeText(this, getString(R.string.restoring_purchases), Toast.LENGTH_SHORT).show();
            SubscriptionFragment f = new SubscriptionFragment();
            f.setFunnelSource("premium_entry", "restore_tap");
            f.show(getSupportFragmentManager(), "SubscriptionFragment");
        });

        // Gate VIP UI by Remote Config
        ParseConfig cfg = ParseConfig.getCurrentConfig();
        // Both flags are false when there is no config or the key is missing, so the VIP card and
        // the daily-claim button stay hidden unless config turns them on.
        boolean vipEnabled = cfg != null && cfg.getBoolean("vip_system_enabled", false);
        cardVipContainer.setVisibility(vipEnabled ? View.VISIBLE : View.GONE);
        // Show/hide Claim Daily button based on Remote Config
        boolean dailyEnabled = cfg != null && cfg.getBoolean("daily_coin_grant_enabled", false);
        btnClaimDaily.setVisibility(dailyEnabled ? View.VISIBLE : View.GONE);

        // Referral views
        referralViewModel = new ReferralViewModel();
        referralCard = findViewById(R.id.referralStatsCard);
        referralCodeText = findViewById(R.id.textViewReferralCode);
        referralInvitesText = findViewById(R.id.textViewReferralInvites);
        referralCoinsText = findViewById(R.id.textViewReferralCoins);
        textViewReferralGiftAmounts = findViewById(R.id.textViewReferralGiftAmounts);
        referralCopyCodeButton = findViewById(R.id.referralCopyCodeButton);
        referralShareButton = findViewById(R.id.buttonReferralShare);
        referralCopyLinkButton = findViewById(R.id.referralCopyLinkButton);

        // Rate & Claim reward views
        cardRatingRewardContainer = findViewById(R.id.cardRatingRewardContainer);
        textViewRateRewardDesc = findViewById(R.id.textViewRateRewardDesc);

        // Gate Rate & Claim section by Remote Config (default ON).
        // Also resolve config values once for description and gift-amount copy.
        boolean ratingEnabled = false;
        // Fallback amounts. They are kept when there is no config, and also when a read throws:
        // for example, if reading "rating_reward_coins" fails, ratingEnabled keeps the value it
        // already read and the three amounts stay 15, 10 and 5.
        int rateCoins = 15;
        int inviterCoins = 10;
        int inviteeCoins = 5;
        if (cfg != null) {
            ratingEnabled = true;
            try {
                ratingEnabled = cfg.getBoolean("rating_reward_enabled", true);
                rateCoins = cfg.getInt("rating_reward_coins", 15);
                inviterCoins = cfg.getInt("referral_inviter_coins", 10);
                inviteeCoins = cfg.getInt("referral_invitee_coins", 5);
            } catch (Exception ignore) {}
        } else {
            // Unlike the VIP and daily flags, the rating card is shown when config is missing.
            ratingEnabled = true; // default ON when config unavailable
        }
        if (cardRatingRewardContainer != null) {
            cardRatingRewardContainer.setVisibility(ratingEnabled ? View.VISIBLE : View.GONE);
        }
        if (textViewRateRewardDesc != null) {
            try {
                // The description is built from rateCoins; with no config it reads as 15 coins.
                textViewRateRewardDesc.setText(getString(R.string.rate_reward_desc, rateCoins));
            } catch (Exception ignore) {}
        }
        if (textViewReferralGiftAmounts != null) {
            try {
                textViewReferralGiftAmounts.setText(
                        getString(R.string.referral_gift_subtitle, inviterCoins, inviteeCoins));
            } catch (Exception ignore) {}
        }

        // Rate & Claim button
        if (btnRateAndClaim != null) {
            btnRateAndClaim.setOnClickListener(v -> handleRateAndClaim(v));
        }

        // Each new stats value goes to showReferralStats, which ignores values that have no
        // referral code.
        referralViewModel.observeReferralStats().observe(this, this::showReferralStats);

        referralCopyCodeButton.setOnClickListener(v -> {
            // Reads the latest loaded stats directly; if none have arrived yet, an empty string is
            // copied.
            ReferralViewModel.ReferralStats s = referralViewModel.observeReferralStats().getValue();
            String code = s != null ? s.referralCode : "";
            copyToClipboard(getString(R.string.copy_code), code);
        });

        referralCopyLinkButton.setOnClickListener(v -> {
            ReferralViewModel.ReferralStats s = referralViewModel.observeReferralStats().getValue();
            String code = s != null ? s.referralCode : "";
            // The share URL is built from the code even when the code is still empty.
            String shareUrl = StoreConfig.getReferralShareUrl(this, code);
            copyToClipboard(getString(R.string.copy_link), shareUrl);
        });

        referralShareButton.setOnClickListener(v -> {
            ReferralViewModel.ReferralStats stats = referralViewModel.observeReferralStats().getValue();
            String code = stats != null ? stats.referralCode : "";
            String shareUrl = StoreConfig.getReferralShareUrl(this, code);
            String message = getString(R.string.referral_invite_message, code, shareUrl);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(intent, getString(R.string.share_invite_link)));
        });

        // Swipe to refresh
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Trigger a real-time user profile reload
                ParseObject cu = ParseUser.getCurrentUser();
                if (cu != null && viewModel != null) {
                    // A reload happens only when the returned LiveData is a LiveQueryLiveData; for
                    // any other type the user data is not refreshed.
                    LiveData userData = viewModel.observeUserCurrent(cu.getObjectId());
                    if (userData instanceof LiveQueryLiveData) {
                        ((LiveQueryLiveData) userData).forceRefresh();
                    }
                }
                // Also refresh referral stats
                if (referralViewModel != null) {
                    referralViewModel.refreshStats();
                }
                // Neither refresh reports when it is done, so the spinner is always stopped after
                // 2000 ms.
                swipeRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }, 2000);
            }
        });
    }

    @Override
    public void onResume() {
        // Runs after onCreate and on every return to the screen, so referral stats and boost
        // status reload each time.
        super.onResume();
        // Keep referral stats fresh when returning to this screen
        if (referralViewModel != null) {
            referralViewModel.refreshStats();
        }
        // Rate & Claim: if we just returned from the rating flow, try to claim the reward.
        if (isWaitingForRatingReturn) {
            // The flag is cleared before the claim is sent, so a later resume, for example after a
            // configuration change, does not send a second claim.
            isWaitingForRatingReturn = false;
            claimRatingRewardOnReturn();
        }
        refreshBoostStatus();
    }

    private void claimRatingRewardOnReturn() {
        if (isFinishing() || btnRateAndClaim == null) return;
        // The button stays disabled while the request runs. It is enabled again only on an
        // ordinary failure; success and "already claimed" leave it in the greyed claimed state.
        btnRateAndClaim.setEnabled(false);
        viewModel.claimRatingReward(new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> result, ParseException e) {
                // Once the activity is finishing, the result is dropped and the button stays as it
                // is.
                if (isFinishing()) return;
                if (e == null && result != null) {
                    Object g = result.get("coinsGranted");
                    // The toast amount falls back to 15 when the response has no numeric
                    // "coinsGranted"; a reply of 20 shows 20.
                    int granted = (g instanceof Number) ? ((Number) g).intValue() : 15;
                    Object nb = result.get("newBalance");
                    if (nb instanceof Number) {
                        // The balance is written straight from the response, so the new total
                        // shows before the live user update arrives.
                        textViewPremiumCoins.setText(String.valueOf(((Number) nb).intValue()));
                    }
                    Toast.makeText(PremiumActivity.this,
                            getString(R.string.rate_reward_success_toast, granted),
                            Toast.LENGTH_SHORT).show();
                    updateRateRewardButtonState(true);
                } else {
                    String msg = (e != null) ? e.getMessage() : "";
                    // An "already claimed" error is treated as the claimed state and shows no
                    // error toast.
                    if (msg != null && msg.contains("already claimed")) {
                        updateRateRewardButtonState(true);
                    } else {
                        btnRateAndClaim.setEnabled(true);
                        String err = (e != null)
                                ? ErrorHelper.getErrorMessage(PremiumActivity.this, e)
                                : getString(R.string.something_went_wrong_please_try_again);
                        Toast.makeText(PremiumActivity.this, err, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    // Claim daily coins
    private void handleClaimDailyCoins(View button) {
        if (isFinishing()) return;
        // The button is disabled and the dialog shown before the request, which blocks repeated
        // taps; the dialog is shown only while the activity is still alive.
        button.setEnabled(false);
        DialogGuards.show(progressDialog, !isFinishing() && !isDestroyed());
        billingViewModel.claimDailyCoin(new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> result, ParseException e) {
                // If the activity is finishing, this returns before the dialog is dismissed or the
                // button enabled again.
                if (isFinishing()) return;
                DialogGuards.dismiss(progressDialog);
                button.setEnabled(true);
                if (e == null && result != null) {
                    Object newAmountObj = result.get("newAmount");
                    if (newAmountObj instanceof Number) {
                        int newAmount = ((Number) newAmountObj).intValue();
                        textViewPremiumCoins.setText(String.valueOf(newAmount));
                    }
                    Toast.makeText(PremiumActivity.this, getString(R.string.claim_success_message), Toast.LENGTH_SHORT).show();
                } else {
                    // With no exception and no result, msg becomes the generic retry text and ends
                    // up in the last branch. Otherwise the error message is matched by substring
                    // in a fixed order, and the first match wins: a message containing both
                    // "already claimed" and "disabled" shows the already-claimed text.
                    String msg = (e != null) ? e.getMessage() : getString(R.string.something_went_wrong_please_try_again);
                    if (msg != null) {
                        if (msg.contains("already claimed")) {
                            Toast.makeText(PremiumActivity.this, getString(R.string.error_already_claimed), Toast.LENGTH_SHORT).show();
                        } else if (msg.contains("enough coins")) {
                            Toast.makeText(PremiumActivity.this, getString(R.string.error_coins_above_threshold), Toast.LENGTH_SHORT).show();
                        } else if (msg.contains("disabled")) {
                            Toast.makeText(PremiumActivity.this, getString(R.string.error_claims_disabled), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PremiumActivity.this,
                                (e != null) ? ErrorHelper.getErrorMessage(PremiumActivity.this, e) : msg,
                                Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Handle the "Rate & Claim" tap: opens the store rating flow and flags
     * isWaitingForRatingReturn so onResume calls the claim endpoint.
     */
    private void handleRateAndClaim(View button) {
        // Only the flag is set here; the claim itself is sent from onResume after the user comes
        // back from the store.
        if (isFinishing() || button == null) return;
        isWaitingForRatingReturn = true;
        StoreConfig.rateApp(this);
    }

    private void finishScreen(final View view) {
        finish();
    }

    private void showReferralStats(ReferralViewModel.ReferralStats stats) {
        // Stats without a code are ignored, so the card keeps whatever visibility the layout gives
        // it until a real code arrives.
        if (stats == null || stats.referralCode == null || stats.referralCode.isEmpty()) {
            return;
        }

        referralCard.setVisibility(View.VISIBLE);
        referralCodeText.setText(stats.referralCode);
        // Each label is the localized title followed by ": " and the raw count, for example "Total
        // invites: 3".
        referralInvitesText.setText(getString(R.string.total_invites) + ": " + stats.totalInvites);
        referralCoinsText.setText(getString(R.string.coins_earned) + ": " + stats.totalCoinsEarned);
    }

    private void refreshBoostStatus() {
        // The views are looked up on every call, and the method does nothing if the layout lacks
        // either one.
        View card = findViewById(R.id.boost_status_card);
        TextView statusText = findViewById(R.id.boost_status_text);
        if (card == null || statusText == null) return;
        // The listener is set again on each call; tapping the card runs refreshBoostStatus again
        // through BoostStatusCard's retry action.
        card.setOnClickListener(v -> BoostStatusCard.buildRetryAction(() -> refreshBoostStatus()).run());
        billingViewModel.getActiveBoost(new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> result, ParseException e) {
                // Also checks isDestroyed, because the callback can arrive after the views are
                // gone.
                if (isFinishing() || isDestroyed()) return;
                // BoostStatusCard.resolveVisibility turns the response or error into one of three
                // outcomes: keep the last known state, hide the card, or show the active boost.
                switch (BoostStatusCard.resolveVisibility(result, e)) {
                    case KEEP_LAST_KNOWN:
                        if (e != null) {
                            Toast.makeText(PremiumActivity.this,
                                    ErrorHelper.getErrorMessage(PremiumActivity.this, e),
                                    Toast.LENGTH_SHORT).show();
                        }
                        // If the card is already visible, its previous text is left as it is;
                        // otherwise it is shown with an "unknown" status.
                        if (card.getVisibility() != View.VISIBLE) {
                            statusText.setText(getString(R.string.boost_status_unknown));
                            card.setVisibility(View.VISIBLE);
                        }
                        break;
                    case HIDE_CONFIRMED_INACTIVE:
                        card.setVisibility(View.GONE);
                        break;
                    // The active case expects a result holding "endsAt". The value is parsed as an
                    // ISO date and formatted; if formatting gives an empty string but a raw value
                    // exists, the raw text is shown instead.
                    default:
                        Object endsAt = result.get("endsAt");
                        String endText = DateUtils.formatDateTime(PremiumActivity.this,
                                DateUtils.parseIsoOrNull(endsAt != null ? String.valueOf(endsAt) : null));
                        if (endText.isEmpty() && endsAt != null) endText = String.valueOf(endsAt);
                        statusText.setText(getString(R.string.boost_status_active, endText));
                        card.setVisibility(View.VISIBLE);
                        // Logged every time an active boost is shown, which includes each resume.
                        AnalyticsRepository.getInstance().trackMonetizationEvent("boost_view", "", "");
                        break;
                }
            }
        });
    }

    private void copyToClipboard(String label, String value) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // If there is no clipboard service, nothing is copied and no confirmation appears.
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
        // A duration of -1 is Snackbar.LENGTH_SHORT; the colours come from app resources so the
        // bar matches the app theme.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.copied_to_clipboard), -1);
        int bgColor = ContextCompat.getColor(this, R.color.snackbar_background);
        snackbar.setBackgroundTint(bgColor);
        int textColor = ContextCompat.getColor(this, R.color.snackbar_text);
        snackbar.setTextColor(textColor);
        int actionColor = ContextCompat.getColor(this, R.color.snackbar_action);
        snackbar.setActionTextColor(actionColor);
        snackbar.show();
    }

    private void setupUserDataObservers() {
        ParseObject currentUser = ParseUser.getCurrentUser();
        // With no signed-in user, no values are shown and no live observer is attached.
        if (currentUser == null) return;

        String objectId = currentUser.getObjectId();
        // Show cached immediately
        ParseObject cached = ParseUtilities.getCachedProfile(objectId);
        if (cached != null) {
            int coins = cached.getInt("user_coins");
            textViewPremiumCoins.setText(String.valueOf(coins));

            boolean vip = cached.getBoolean("user_vip");
            Date exp = cached.getDate("user_vip_expire_date");
            // VIP counts as active only when the flag is set and the expiry date is strictly later
            // than now; a true flag with yesterday's expiry shows as inactive.
            boolean active = vip && exp != null && exp.getTime() > new Date().getTime();
            if (active) {
                textViewVipStatus.setText(getString(R.string.vip_active));
                textViewVipExpire.setText(DateUtils.getSubscriptionDate(this, exp));
            } else {
                textViewVipStatus.setText(getString(R.string.vip_inactive));
                textViewVipExpire.setText(getString(R.string.vip_na));
            }
            // Rate & Claim: apply claimed state from cache before live updates arrive.
            boolean ratingClaimed = cached.getBoolean("rating_reward_claimed");
            // The claimed state from the cache is applied before live data arrives, so an
            // already-claimed button does not briefly look tappable.
            updateRateRewardButtonState(ratingClaimed);
        }
        // Observe live user updates
        LiveData userData = viewModel.observeUserCurrent(objectId);
        if (userData != null) {
            // The Observer is raw, so the Object overload below is the real callback; it casts the
            // value to a List and hands it to the typed onChanged.
            userData.observe(this, new Observer() {
                public void onChanged(List<ParseObject> objects) {
                    // A null or empty list leaves the values already shown in place; otherwise
                    // only the first object is used.
                    if (objects == null || objects.isEmpty()) return;
                    ParseObject u = objects.get(0);
                    int coins = u.getInt("user_coins");
                    textViewPremiumCoins.setText(String.valueOf(coins));

                    boolean vip = u.getBoolean("user_vip");
                    Date exp = u.getDate("user_vip_expire_date");
                    boolean active = vip && exp != null && exp.getTime() > new Date().getTime();
                    if (active) {
                        textViewVipStatus.setText(getString(R.string.vip_active));
                        textViewVipExpire.setText(DateUtils.getSubscriptionDate(PremiumActivity.this, exp));
                    } else {
                        textViewVipStatus.setText(getString(R.string.vip_inactive));
                        textViewVipExpire.setText(getString(R.string.vip_na));
                    }

                    // Rate & Claim button state: disable + grey once claimed.
                    boolean ratingClaimed = u.getBoolean("rating_reward_claimed");
                    // Follows the server value both ways, so a live value of false enables the
                    // button again with the primary tint.
                    updateRateRewardButtonState(ratingClaimed);
                }

                @Override
                public void onChanged(Object value) {
                    onChanged((List) value);
                }
            });
        }
    }

    /**
     * Update the Rate & Claim CTA state and visual appearance.
     * When already claimed: grey tint and disabled.
     */
    private void updateRateRewardButtonState(boolean alreadyClaimed) {
        // The button may not be in the layout; without it there is nothing to update.
        if (btnRateAndClaim == null) return;
        if (alreadyClaimed) {
            btnRateAndClaim.setText(getString(R.string.rate_reward_claimed));
            btnRateAndClaim.setEnabled(false);
            btnRateAndClaim.setBackgroundTintList(
                    ColorStateList.valueOf(getResources().getColor(R.color.colorGrey)));
        } else {
            btnRateAndClaim.setText(getString(R.string.rate_reward_button));
            btnRateAndClaim.setEnabled(true);
            btnRateAndClaim.setBackgroundTintList(
                    ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        }
    }

}
