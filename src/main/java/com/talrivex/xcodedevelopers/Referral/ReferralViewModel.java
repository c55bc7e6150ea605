/*
 * Exposes two referral server calls to the UI, both made through the shared ReferralRepository
 * instance. Applying a code reports coin amounts to a View callback. Stats are parsed into a
 * ReferralStats object and pushed through one LiveData. Each completed stats load posts a value on
 * success and on failure, so observers get an emission for every load.
 */
package com.talrivex.xcodedevelopers.Referral;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.parse.FunctionCallback;
import com.parse.ParseException;

import java.util.Map;

/**
 * ViewModel for referral data. Bridges ReferralRepository to UI.
 * Follows MVVM: View calls ViewModel, ViewModel calls Repository.
 */
public class ReferralViewModel {

    public interface View {
        void onReferralApplied(boolean success, int inviterCoins, int inviteeCoins);
        void onError(Throwable t);
    }

    /**
     * A single LiveData is reused by every load, so observers keep receiving updates after
     * refreshStats without having to re-subscribe.
     */
    private MutableLiveData<ReferralStats> referralStatsLiveData = new MutableLiveData<>();

    /**
     * Fields keep their defaults (0 or null) when the server omits them. On a successful load,
     * referralCode becomes "" instead.
     */
    public static class ReferralStats {
        public int totalInvites;
        public int maxInvites;
        public int totalCoinsEarned;
        public String referralCode;
    }

    public void applyReferral(String refCode, String deviceId, View view) {
        ReferralRepository.getInstance().applyReferral(refCode, deviceId, new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> result, ParseException e) {
                // A missing or non-numeric coin field counts as 0 rather than failing the call.
                // For example, a result of {inviterCoins: 50} gives onReferralApplied(true, 50,
                // 0).
                if (e == null && result != null) {
                    int inviterCoins = 0;
                    int inviteeCoins = 0;
                    if (result.get("inviterCoins") instanceof Number) {
                        inviterCoins = ((Number) result.get("inviterCoins")).intValue();
                    }
                    if (result.get("inviteeCoins") instanceof Number) {
                        inviteeCoins = ((Number) result.get("inviteeCoins")).intValue();
                    }
                    view.onReferralApplied(true, inviterCoins, inviteeCoins);
                } else {
                    // A null result with no exception becomes a ParseException with code -1, so
                    // onError never receives null.
                    view.onError(e != null ? e : new ParseException(-1, "Unknown error"));
                }
            }
        });
    }

    /** Load and observe the current user's referral stats. */
    public LiveData<ReferralStats> observeReferralStats() {
        // Each call starts a new fetch. The result arrives asynchronously, so the returned
        // LiveData may hold no value, or an older one, until the fetch completes.
        loadReferralStats();
        return referralStatsLiveData;
    }

    private void loadReferralStats() {
        ReferralRepository.getInstance().getMyReferralStats(new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> result, ParseException e) {
                if (e == null && result != null) {
                    ReferralStats stats = new ReferralStats();
                    if (result.get("totalInvites") instanceof Number) {
                        stats.totalInvites = ((Number) result.get("totalInvites")).intValue();
                    }
                    if (result.get("maxInvites") instanceof Number) {
                        stats.maxInvites = ((Number) result.get("maxInvites")).intValue();
                    }
                    if (result.get("totalCoinsEarned") instanceof Number) {
                        stats.totalCoinsEarned = ((Number) result.get("totalCoinsEarned")).intValue();
                    }
                    if (result.get("referralCode") instanceof String) {
                        stats.referralCode = (String) result.get("referralCode");
                    } else {
                        stats.referralCode = "";
                    }
                    // postValue can be called from any thread and delivers the value to observers
                    // on the main thread.
                    referralStatsLiveData.postValue(stats);
                } else {
                    // On failure, observers get an empty stats object with zero counts and a null
                    // referralCode, unlike the "" used on success.
                    referralStatsLiveData.postValue(new ReferralStats());
                }
            }
        });
    }

    /** Refresh referral stats after an action (e.g. after applying a code). */
    public void refreshStats() {
        loadReferralStats();
    }
}
