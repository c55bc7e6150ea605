/*
 * A pass-through for PremiumActivity: it returns UserRepository's live current-user data for an
 * object id and sends rating-reward claims to BillingRepository along with the caller's callback.
 */
package com.talrivex.xcodedevelopers.Premium;

import androidx.lifecycle.LiveData;

import com.talrivex.xcodedevelopers.Chats.BillingRepository;
import com.talrivex.xcodedevelopers.Profile.UserRepository;
import com.parse.FunctionCallback;

import java.util.Map;

public class PremiumViewModel {
    public LiveData observeUserCurrent(String userObjectId) {
        return UserRepository.getInstance().observeUserCurrent(userObjectId);
    }

    public void claimRatingReward(FunctionCallback<Map<String, Object>> callback) {
        BillingRepository.getInstance().claimRatingReward(callback);
    }
}
