/*
 * Gives screens one object for billing actions. Each instance method passes its arguments
 * unchanged to the BillingRepository singleton captured at construction, and results come back
 * through the same callbacks. getConfigValue is static and reads the config already held locally
 * instead of fetching it.
 */
package com.talrivex.xcodedevelopers.Chats;

import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.parse.FunctionCallback;
import com.parse.ParseConfig;

import java.util.List;
import java.util.Map;

/**
 * Billing operations for the UI, delegating to the BillingRepository.
 */
public class BillingViewModel {

    private final BillingRepository billingRepo;

    public BillingViewModel() {
        // Captured once, so a later BillingRepository.setInstance does not affect a view model
        // that already exists.
        this.billingRepo = BillingRepository.getInstance();
    }

    /**
     * Read a value from Parse Config with safe fallback.
     */
    public static Object getConfigValue(String key, Object defaultValue) {
        // Returns the default when there is no config, when the key is absent or null, or when
        // reading throws; for example, a missing key with default 5 returns 5.
        try {
            ParseConfig config = ParseConfig.getCurrentConfig();
            if (config != null) {
                Object value = config.get(key);
                if (value != null) return value;
            }
        } catch (Exception e) {
            AppLog.w("BillingViewModel", "Config read failed for " + key, e);
        }
        return defaultValue;
    }

    public void applyPurchase(String store, String skuId, String token, BillingRepository.PurchaseCallback callback) {
        billingRepo.applyPurchase(store, skuId, token, callback);
    }

    public void getBoostQuote(int hours, BillingRepository.BoostQuoteCallback callback) {
        billingRepo.getBoostQuote(hours, callback);
    }

    public void activateBoost(int hours, List<String> cities, int expectedTotal, BillingRepository.BoostCallback callback) {
        billingRepo.activateProfileBoost(hours, cities, expectedTotal, callback);
    }

    public void getActiveBoost(FunctionCallback<Map<String, Object>> callback) {
        billingRepo.getActiveBoost(callback);
    }

    public void verifyPendingDirectPayments() {
        billingRepo.verifyPendingDirectPayments();
    }

    public void reportBillingIssue(String store, String skuId, String token, String description, FunctionCallback<Map<String, Object>> callback) {
        billingRepo.reportBillingIssue(store, skuId, token, description, callback);
    }

    public void claimDailyCoin(FunctionCallback<Map<String, Object>> callback) {
        billingRepo.claimDailyCoin(callback);
    }
}
