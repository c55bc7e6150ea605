/*
 * Gives the start screens one object for sign-in, geocoding and profile calls. Each method
 * forwards its arguments and callback unchanged to AuthRepository or UserRepository, adding no
 * state, checks or threading. Both repositories are fetched once when the view model is
 * constructed, so a later AuthRepository.setInstance does not reach an existing view model.
 */
package com.talrivex.xcodedevelopers.Start;

import com.talrivex.xcodedevelopers.Profile.UserRepository;
import com.parse.FunctionCallback;

import java.util.Map;

public class StartViewModel {

    /**
     * The OTP cooldown lives in this AuthRepository instance, so view models built while the same
     * instance is installed throttle requestOtp together.
     */
    private final AuthRepository authRepo = AuthRepository.getInstance();
    private final UserRepository userRepo = UserRepository.getInstance();

    // Auth

    public void requestOtp(String phone, AuthRepository.OtpCallback cb) {
        authRepo.requestOtp(phone, cb);
    }

    public void verifyOtp(String phone, String otp, AuthRepository.OtpCallback cb) {
        authRepo.verifyOtp(phone, otp, cb);
    }

    public void requestFallbackCode(String phone, AuthRepository.FallbackCodeCallback cb) {
        authRepo.requestFallbackCode(phone, cb);
    }

    public void verifyFallbackSent(String phone, String code, AuthRepository.OtpCallback cb) {
        authRepo.verifyFallbackSent(phone, code, cb);
    }

    public void loginWithPassword(String phone, String password, AuthRepository.PasswordLoginCallback cb) {
        authRepo.loginWithPassword(phone, password, cb);
    }

    public void checkPasswordLogin(String phone, AuthRepository.PasswordCheckCallback cb) {
        authRepo.checkPasswordLogin(phone, cb);
    }

    public void createInitialProfileIfAbsent(String id, Map<String, Object> defaults, UserRepository.ProfileCallback cb) {
        // Forwarded with the caller's defaults map as given; any decision about whether a profile
        // already exists is left to UserRepository.
        userRepo.createInitialProfileIfAbsent(id, defaults, cb);
    }

    public void setLoginPassword(String password, AuthRepository.PasswordSetCallback cb) {
        authRepo.setLoginPassword(password, cb);
    }

    // Geocoding

    public void forwardGeocode(String city, String province, FunctionCallback<Map<String, Object>> cb) {
        authRepo.forwardGeocode(city, province, cb);
    }

    // Profile

    public void getProfile(String phone, UserRepository.ProfileCallback cb) {
        userRepo.getProfile(phone, cb);
    }

    public void getProfileById(String objectId, UserRepository.ProfileCallback cb) {
        userRepo.getProfileById(objectId, cb);
    }

    public void updateProfile(String objectId, Map<String, Object> data, UserRepository.ProfileCallback cb) {
        userRepo.updateProfile(objectId, data, cb);
    }

    /**
     * The argument named lng here is passed on as the lon parameter.
     */
    public void reverseGeocode(double lat, double lng, FunctionCallback<Map<String, Object>> cb) {
        authRepo.reverseGeocode(lat, lng, cb);
    }

    // Online users

    public void getOnlineUsers(String city, int skip, int limit, FunctionCallback<Map<String, Object>> cb) {
        // Paging values skip and limit are passed through untouched.
        userRepo.getOnlineUsers(city, skip, limit, cb);
    }
}
