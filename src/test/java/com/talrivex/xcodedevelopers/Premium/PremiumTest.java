package com.talrivex.xcodedevelopers.Premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.parse.ParseCloud;
import com.parse.ParseUser;
import com.talrivex.xcodedevelopers.AppHost;
import com.talrivex.xcodedevelopers.Main.MainActivity;
import com.talrivex.xcodedevelopers.Payment.PaymentVerificationActivity;
import com.talrivex.xcodedevelopers.Payment.PaymentWebViewActivity;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.Start.SignInTest;
import com.talrivex.xcodedevelopers.SplashActivity;
import com.talrivex.xcodedevelopers.TestBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The premium hub and daily coins, the rating reward, the coin history, coin packages with the
 * direct payment checkout and its verification, the VIP sheet and invites, from the Profile tab's
 * wallet entry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.LocalServerApplication.class)
public class PremiumTest {

    private static final JSONObject COINS_1000 = json("{id:'coin_package_1000',title:'Starter',amount:1000,"
            + "amountText:'1,000',price:'89,000',price_irr:890000,is_default:true}");

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject row(String className, String id) throws Exception {
        return TestBackend.call("GET", "/classes/" + className + "/" + id, null, true);
    }

    private static int coins(String uid) throws Exception {
        return row("users", uid).optInt("user_coins");
    }

    private static boolean toasted(String text) {
        return AppHost.idleUntil(() -> ShadowToast.showedToast(text), 15000);
    }

    /** The Profile tab, from the app's start, and the premium hub its wallet entry opens. */
    private static PremiumActivity openPremium() {
        AppCompatActivity main = (AppCompatActivity) AppHost.startApp();
        main.findViewById(R.id.profile).performClick();
        AppHost.idle();
        main.findViewById(R.id.buttonProfileWallet).performClick();
        return (PremiumActivity) AppHost.follow(main);
    }

    /** Taps Pay and waits for the checkout page to be asked for (Robolectric also lists plain starts there). */
    private static void awaitCheckout(PremiumActivity premium, Button pay) {
        while (shadowOf(premium).getNextStartedActivityForResult() != null) { }
        pay.performClick();
        assertTrue(AppHost.idleUntil(() -> shadowOf(premium).peekNextStartedActivityForResult() != null, 15000));
    }

    private static View sheet(PremiumActivity premium, String tag) {
        AppHost.idle();
        return ((DialogFragment) premium.getSupportFragmentManager().findFragmentByTag(tag)).requireView();
    }

    @Test
    public void hubShowsTheBalanceAndTheDailyClaimAddsCoinsOnce() throws Exception {
        TestBackend.setConfig(new JSONObject().put("daily_coin_grant_enabled", true));
        String me = TestBackend.signInNewUser("Alice");
        JSONObject inTwoHours = new JSONObject().put("__type", "Date").put("iso", java.time.Instant.now().plusSeconds(7200).toString());
        TestBackend.call("PUT", "/classes/users/" + me, new JSONObject().put("user_coins", 20).put("boost_ends_at", inTwoHours), true);
        PremiumActivity premium = openPremium();
        TextView balance = premium.findViewById(R.id.textViewPremiumCoins);
        assertTrue(AppHost.idleUntil(() -> "20".equals(balance.getText().toString()), 15000));
        assertTrue(AppHost.idleUntil(() -> premium.findViewById(R.id.boost_status_card).isShown(), 15000));
        assertTrue(((TextView) premium.findViewById(R.id.boost_status_text)).getText().toString().startsWith("Your profile is boosted until "));

        premium.findViewById(R.id.btn_claim_daily_coins).performClick();
        assertTrue(toasted(premium.getString(R.string.claim_success_message)));
        assertEquals("25", balance.getText().toString());
        premium.findViewById(R.id.btn_claim_daily_coins).performClick();
        assertTrue(toasted(premium.getString(R.string.error_already_claimed)));
        assertEquals(25, coins(me));
    }

    @Test
    public void dailyCoinsAreRefusedWhileTheBalanceIsHigh() throws Exception {
        TestBackend.setConfig(new JSONObject().put("daily_coin_grant_enabled", true));
        String me = TestBackend.signInNewUser("Alice");
        TestBackend.call("PUT", "/classes/users/" + me, new JSONObject().put("user_coins", 150), true);
        PremiumActivity premium = openPremium();
        premium.findViewById(R.id.btn_claim_daily_coins).performClick();
        assertTrue(toasted(premium.getString(R.string.error_coins_above_threshold)));
        assertEquals(150, coins(me));
    }

    @Test
    public void purchaseIssueReportIsKeptOnTheServer() throws Exception {
        TestBackend.setConfig(new JSONObject().put("coin_packages_list", new JSONArray().put(COINS_1000)));
        String me = TestBackend.signInNewUser("Alice");
        PremiumActivity premium = openPremium();
        premium.findViewById(R.id.buttonBuyCoins).performClick();
        View sheet = sheet(premium, "CoinPackageFragment");
        assertTrue(AppHost.idleUntil(sheet.findViewById(R.id.purchase)::isEnabled, 15000));
        sheet.findViewById(R.id.report_issue).performClick();
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        report.findViewById(R.id.editTextBillingSku).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ((EditText) report.findViewById(R.id.editTextBillingToken)).setText("A0001");
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(toasted("Thank you. We will check this purchase and credit it if it was paid."));
        JSONObject kept = TestBackend.call("GET", "/classes/billing_reports?where=" + Uri.encode(new JSONObject().put("user", me).toString()),
                null, true).getJSONArray("results").getJSONObject(0);
        assertEquals("direct coin_package_1000 A0001", kept.getString("store") + " " + kept.getString("sku") + " " + kept.getString("token"));
    }

    @Test
    public void rateAndClaimGrantsTheRewardOnReturnFromTheRating() throws Exception {
        String me = TestBackend.signInNewUser("Alice");
        PremiumActivity premium = openPremium();
        Button rate = premium.findViewById(R.id.btnRateAndClaim);
        rate.performClick();
        Intent rating = shadowOf(premium).getNextStartedActivity();
        assertTrue(rating.getDataString().startsWith("https://www.google.com/search?q="));

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(premium);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(premium);
        assertTrue(toasted(premium.getString(R.string.rate_reward_success_toast, 15)));
        assertEquals(premium.getString(R.string.rate_reward_claimed), rate.getText().toString());
        assertFalse(rate.isEnabled());
        assertEquals(15, coins(me));
        assertTrue(row("users", me).getBoolean("rating_reward_claimed"));
    }

    @Test
    public void historySheetListsTheCoinChanges() throws Exception {
        TestBackend.setConfig(new JSONObject().put("daily_coin_grant_enabled", true));
        TestBackend.signInNewUser("Alice");
        ParseCloud.callFunction("claimDailyCoin", new HashMap<String, Object>());
        PremiumActivity premium = openPremium();
        premium.findViewById(R.id.btn_transactions_history).performClick();
        sheet(premium, "CoinTransactionsSheet");
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(premium).containsAll(List.of("Balance: 5 coins", "Daily coins", "+5")), 15000));
    }

    private ShadowActivity.IntentForResult checkout;
    private PaymentWebViewActivity checkoutPage;

    /** Buy coins, Pay for the 1,000 coins package: the checkout page opens. Returns the payment's Authority. */
    private String payForCoins(PremiumActivity premium, String me) throws Exception {
        premium.findViewById(R.id.buttonBuyCoins).performClick();
        Button pay = sheet(premium, "CoinPackageFragment").findViewById(R.id.purchase);
        assertTrue(AppHost.idleUntil(pay::isEnabled, 15000));
        assertEquals("Pay 89,000 for 1,000", pay.getText().toString());
        assertTrue(AppHost.idleUntil(() -> AppHost.screen(premium).containsAll(List.of("Starter", "Your coins: 0")), 10000));
        awaitCheckout(premium, pay);
        checkout = shadowOf(premium).getNextStartedActivityForResult();
        checkoutPage = AppHost.launch(checkout.intent, PaymentWebViewActivity.class);
        return TestBackend.call("GET", "/classes/direct_payments?where=" + Uri.encode(new JSONObject().put("user", me).toString()),
                null, true).getJSONArray("results").getJSONObject(0).getString("objectId");
    }

    /** The gateway sends the payer back to the app, telling it the payment is OK; the checkout page hands that to the sheet. */
    private void returnFromCheckout(PremiumActivity premium, String authority) {
        WebView page = checkoutPage.findViewById(R.id.webViewPayment);
        Uri back = Uri.parse("cando://payment/verify?Authority=" + authority + "&Status=OK&sku=coin_package_1000");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> back));
        assertTrue(checkoutPage.isFinishing());
        shadowOf(premium).receiveResult(checkout.intent, shadowOf(checkoutPage).getResultCode(), shadowOf(checkoutPage).getResultIntent());
    }

    @Test
    public void coinPackageOpensTheCheckoutAndAnUnpaidPaymentIsRefused() throws Exception {
        TestBackend.setConfig(new JSONObject().put("coin_packages_list", new JSONArray().put(COINS_1000)));
        String me = TestBackend.signInNewUser("Alice");
        PremiumActivity premium = openPremium();
        String authority = payForCoins(premium, me);
        assertTrue(shadowOf((WebView) checkoutPage.findViewById(R.id.webViewPayment)).getLastLoadedUrl().contains("/checkout/" + authority));
        assertEquals("127.0.0.1", ((TextView) checkoutPage.findViewById(R.id.textViewPaymentDomain)).getText().toString());

        returnFromCheckout(premium, authority);
        assertTrue(toasted(premium.getString(R.string.purchase_failed)));
        assertEquals("pending", row("direct_payments", authority).getString("status"));
        assertEquals(0, coins(me));
    }

    @Test
    public void paidCheckoutIsCreditedOnceAndShowsTheNewBalance() throws Exception {
        TestBackend.setConfig(new JSONObject().put("coin_packages_list", new JSONArray().put(COINS_1000)));
        String me = TestBackend.signInNewUser("Alice");
        PremiumActivity premium = openPremium();
        String authority = payForCoins(premium, me);
        // The gateway is not rebuilt: the test marks the payment paid.
        TestBackend.call("PUT", "/classes/direct_payments/" + authority, new JSONObject().put("gateway_status", "paid"), true);

        returnFromCheckout(premium, authority);
        assertTrue(toasted("Your coins: 1000"));
        assertTrue(AppHost.idleUntil(() -> premium.getSupportFragmentManager().findFragmentByTag("CoinPackageFragment") == null, 10000));
        assertEquals(1000, coins(me));
        assertEquals(1, TestBackend.call("GET", "/classes/coin_transactions?where=" + Uri.encode(new JSONObject().put("user", me)
                .put("type", "purchase").toString()), null, true).getJSONArray("results").length());
    }

    @Test
    public void paidPaymentVerifiedFromTheDeepLinkAddsTheCoins() throws Exception {
        TestBackend.setConfig(new JSONObject().put("coin_packages_list", new JSONArray().put(COINS_1000)));
        String me = TestBackend.signInNewUser("Alice");
        Map<String, Object> params = new HashMap<>();
        params.put("sku", "coin_package_1000");
        String authority = (String) ParseCloud.<Map<String, Object>>callFunction("requestDirectPayment", params).get("authority");
        // The gateway is not rebuilt: the test marks the payment paid.
        TestBackend.call("PUT", "/classes/direct_payments/" + authority, new JSONObject().put("gateway_status", "paid"), true);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cando://payment/verify?Authority=" + authority + "&Status=OK&sku=coin_package_1000"));
        assertEquals(PaymentVerificationActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity verify = AppHost.launch(link, PaymentVerificationActivity.class);
        assertTrue(toasted("Payment successful! Your coins have been added."));
        assertEquals(SplashActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1000, coins(me));
    }

    @Test
    public void anAppSessionCannotPayItsOwnPaymentNorGrantItselfVipOrCoins() throws Exception {
        TestBackend.setConfig(new JSONObject().put("coin_packages_list", new JSONArray().put(COINS_1000)));
        String me = TestBackend.signInNewUser("Alice");
        Map<String, Object> params = new HashMap<>();
        params.put("sku", "coin_package_1000");
        String authority = (String) ParseCloud.<Map<String, Object>>callFunction("requestDirectPayment", params).get("authority");

        // The app's own session (no master key) writes its payment paid and its own VIP and coins.
        Map<String, Object> paid = new HashMap<>();
        paid.put("gateway_status", "paid");
        Map<String, Object> write = new HashMap<>();
        write.put("className", "direct_payments");
        write.put("objectId", authority);
        write.put("data", paid);
        try {
            ParseCloud.callFunction("upsertObject", write);
            throw new AssertionError("the payment row was written");
        } catch (com.parse.ParseException e) {
            assertEquals(com.parse.ParseException.OPERATION_FORBIDDEN, e.getCode());
        }
        Map<String, Object> vip = new HashMap<>();
        vip.put("user_vip", true);
        vip.put("user_vip_expire_date", new java.util.Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        vip.put("user_coins", 1000);
        write.put("className", "users");
        write.put("objectId", me);
        write.put("data", vip);
        ParseCloud.callFunction("upsertObject", write);

        params.put("authority", authority);
        Map<String, Object> answer = ParseCloud.callFunction("verifyDirectPayment", params);
        assertEquals(false, answer.get("success"));
        assertEquals("unpaid", answer.get("status"));
        assertEquals(0, coins(me));
        assertFalse(row("users", me).has("user_vip"));
    }

    @Test
    public void subscriptionSheetListsThePlansAndOpensTheCheckout() throws Exception {
        TestBackend.setConfig(new JSONObject().put("vip_system_enabled", true).put("subscription_packages_list", new JSONArray()
                .put(json("{id:'subscription_one_month',title:'1 month',date:30,dateText:'30 days',price:'199,000',is_default:true}"))));
        TestBackend.signInNewUser("Alice");
        PremiumActivity premium = openPremium();
        assertTrue(AppHost.screen(premium).contains(premium.getString(R.string.vip_inactive)));
        premium.findViewById(R.id.buttonSubscribe).performClick();
        Button pay = sheet(premium, "SubscriptionFragment").findViewById(R.id.purchase);
        assertTrue(AppHost.idleUntil(pay::isEnabled, 15000));
        assertEquals("Pay 199,000 for 1 month", pay.getText().toString());
        assertTrue(AppHost.screen(premium).containsAll(List.of("Become a VIP member", "1 month", "30 days")));

        awaitCheckout(premium, pay);
        assertEquals("subscription_one_month", shadowOf(premium).getNextStartedActivityForResult().intent.getStringExtra("sku"));
    }

    @Test
    public void inviteCodeFromTheHubGivenAtSignUpCreditsBothUsers() throws Exception {
        TestBackend.setConfig(new JSONObject().put("password_login_enabled", false));
        String inviter = TestBackend.signInNewUser("Alice");
        PremiumActivity premium = openPremium();
        TextView codeView = premium.findViewById(R.id.textViewReferralCode);
        assertTrue(AppHost.idleUntil(() -> premium.findViewById(R.id.referralStatsCard).isShown(), 15000));
        String code = codeView.getText().toString();
        assertEquals(code, row("users", inviter).getString("referral_code"));
        premium.findViewById(R.id.buttonReferralShare).performClick();
        Intent share = shadowOf(premium).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://downloads.example/download?ref=" + code));

        // A friend signs up with the code.
        ParseUser.logOut();
        ParseUser.become(TestBackend.signUp(TestBackend.newPhone(), null));
        String friend = ParseUser.getCurrentUser().getObjectId();
        Activity register = AppHost.startApp();
        ((EditText) register.findViewById(R.id.editTextRegisterName)).setText("Sara");
        SignInTest.fillRegistration(register);
        ((EditText) register.findViewById(R.id.editTextRegisterReferral)).setText(code.toLowerCase());
        register.findViewById(R.id.checkBoxRegisterTOS).performClick();
        register.findViewById(R.id.btnRegisterPageRegister).performClick();

        assertTrue(toasted(register.getString(R.string.referral_applied_success)));
        assertTrue(AppHost.idleUntil(() -> shadowOf(register).peekNextStartedActivity() != null, 10000));
        assertEquals(MainActivity.class.getName(), shadowOf(register).peekNextStartedActivity().getComponent().getClassName());
        assertEquals(10, coins(inviter));
        assertEquals(5, coins(friend));
    }
}
