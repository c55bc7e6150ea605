/*
 * Passes the user object id to the UserRepository singleton and returns its LiveData of
 * ParseObject lists, holding no state of its own.
 */
package com.talrivex.xcodedevelopers.Chats;

import androidx.lifecycle.LiveData;

import com.talrivex.xcodedevelopers.Profile.UserRepository;
import com.parse.ParseObject;

import java.util.List;

public class CoinPackageViewModel {

    public LiveData<List<ParseObject>> observeUserCurrent(String userObjectId) {
        return UserRepository.getInstance().observeUserCurrent(userObjectId);
    }
}
