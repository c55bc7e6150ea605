package com.talrivex.xcodedevelopers.Chats;

import androidx.lifecycle.c;

import com.talrivex.xcodedevelopers.Profile.UserRepository;

public class CoinPackageViewModel {

    /**
     * Returns whatever the shared UserRepository instance gives for this user id.
     */
    public c observeUserCurrent(String userObjectId) {
        return UserRepository.getInstance().observeUserCurrent(userObjectId);
    }
}
