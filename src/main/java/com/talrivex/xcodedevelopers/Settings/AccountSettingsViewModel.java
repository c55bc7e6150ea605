/*
 * Connects the account settings screen to the user and auth repositories. It handles profile
 * edits, location updates, account deletion by emailed code, and hiding or un-hiding an account.
 * Results reach a single AccountSettingsView set through setView, and every view callback checks
 * it for null, so clearing it stops delivery without cancelling requests. Several methods instead
 * pass the caller's callback straight to a repository. Location errors are sorted into fixed codes
 * by searching the server message text, with an optional count of cooldown hours.
 */
package com.talrivex.xcodedevelopers.Settings;

import com.talrivex.xcodedevelopers.Profile.UserRepository;
import com.talrivex.xcodedevelopers.Start.AuthRepository;
import com.parse.FunctionCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unnamed.MapHelper;

public class AccountSettingsViewModel {

    public interface AccountSettingsView {
        void onProfileUpdated(String fieldKey, String fieldValue);

        void onError(Throwable t);

        void onLocationError(String errorCode, String message, int remainingHours);

        void onLocationResolved(String city, String state, String country, String fullLocation);

        void onDeletionCodeSent(String email);

        void onAccountHidden(String pendingPurgeAt);

        void onAccountDeleted();

        void onHideCanceled();
    }

    private final UserRepository userRepo;
    private final AuthRepository authRepo;
    /**
     * This field is not final and is set after construction. Until setView is called,
     * updateLocation does nothing and other results are dropped.
     */
    private AccountSettingsView view;

    public AccountSettingsViewModel() {
        userRepo = UserRepository.getInstance();
        authRepo = AuthRepository.getInstance();
    }

    public void setView(AccountSettingsView view) {
        this.view = view;
    }

    public void updateField(String objectId, String fieldKey, String fieldValue) {
        // On success, the view is told the key and value that were passed in, not values read back
        // from the saved profile.
        HashMap<String, Object> field = MapHelper.of(fieldKey, fieldValue);
        userRepo.updateProfile(objectId, field, new UserRepository.ProfileCallback() {
            @Override
            public void onProfileLoaded(ParseObject profile) {
                if (view != null) {
                    view.onProfileUpdated(fieldKey, fieldValue);
                }
            }

            @Override
            public void onError(ParseException e) {
                if (view != null) view.onError(e);
            }
        });
    }

    public void updateFields(String objectId, Map<String, Object> values, UserRepository.ProfileCallback callback) {
        userRepo.updateProfile(objectId, values, callback);
    }

    public void loadProfileById(String objectId, UserRepository.ProfileCallback callback) {
        userRepo.getProfile(objectId, callback);
    }

    public void loadProfileDirectById(String objectId, UserRepository.ProfileCallback callback) {
        userRepo.getProfileById(objectId, callback);
    }

    /**
     * This goes through the static UserRepository.addSupport, not through the userRepo instance.
     */
    public void addSupportTicket(Map<String, Object> values, UserRepository.ProfileCallback callback) {
        UserRepository.addSupport(values, callback);
    }

    public void assignPassword(String password, FunctionCallback<Object> callback) {
        authRepo.assignPassword(password, callback);
    }

    public void updateLocation(String userId, double latitude, double longitude) {
        // Returns before any request is made when no view is set, since its results would have
        // nowhere to go.
        if (view == null) return;
        userRepo.updateUserLocation(userId, latitude, longitude, new UserRepository.ProfileCallback() {
            @Override
            public void onProfileLoaded(ParseObject profile) {
                // After the save, the profile is reloaded so the resolved city, state, country and
                // location fields can be read. A null profile reports all four as null.
                userRepo.getProfile(userId, new UserRepository.ProfileCallback() {
                    @Override
                    public void onProfileLoaded(ParseObject profile) {
                        if (view == null) return;
                        if (profile != null) {
                            String city = profile.getString("user_city");
                            String state = profile.getString("user_state");
                            String country = profile.getString("user_country");
                            String location = profile.getString("user_location");
                            view.onLocationResolved(city, state, country, location);
                        } else {
                            view.onLocationResolved(null, null, null, null);
                        }
                    }

                    @Override
                    public void onError(ParseException e) {
                        if (view != null) {
                            // A failure in the reload step is always reported as
                            // LOCATION_GEOCODE_FAILED with 0 hours, without inspecting the
                            // message.
                            view.onLocationError("LOCATION_GEOCODE_FAILED", e != null ? e.getMessage() : null, 0);
                        }
                    }
                });
            }

            @Override
            public void onError(ParseException e) {
                if (view == null) return;
                // This default applies when the message is null or contains none of the known
                // markers.
                String errorCode = "LOCATION_GEOCODE_FAILED";
                String message = e != null ? e.getMessage() : null;
                int remainingHours = 0;
                // Markers are checked in order and the first match wins. A message containing both
                // LOCATION_COOLDOWN_ACTIVE and LOCATION_MONTHLY_CAP is reported as a cooldown.
                if (message != null && message.contains("LOCATION_COOLDOWN_ACTIVE")) {
                    errorCode = "LOCATION_COOLDOWN_ACTIVE";
                    try {
                        // First tries the whole message as JSON. For example, {"remainingHours":5,
                        // ...} gives 5.
                        JSONObject json = new JSONObject(message);
                        remainingHours = json.optInt("remainingHours", 0);
                    } catch (Exception ex) {
                        // If the message is not pure JSON, the regex finds "remainingHours": 12
                        // anywhere in the text and gives 12. If nothing matches, the value stays
                        // 0.
                        Matcher m = Pattern.compile("\"remainingHours\"\\s*:\\s*(\\d+)").matcher(message);
                        if (m.find()) {
                            try {
                                // A digit string too large for an int throws here and is ignored,
                                // leaving remainingHours at 0.
                                remainingHours = Integer.parseInt(m.group(1));
                            } catch (Exception ignored) {}
                        }
                    }
                } else if (message != null && message.contains("LOCATION_MONTHLY_CAP")) {
                    errorCode = "LOCATION_MONTHLY_CAP";
                } else if (message != null && message.contains("LOCATION_UPDATE_DISABLED")) {
                    errorCode = "LOCATION_UPDATE_DISABLED";
                } else if (message != null && message.contains("LOCATION_GEOCODE_FAILED")) {
                    errorCode = "LOCATION_GEOCODE_FAILED";
                }
                view.onLocationError(errorCode, message, remainingHours);
            }
        });
    }

    /**
     * Both config flags default to true when absent, and both must be true. For example, enabled
     * true with auto false gives false. A missing config or any exception allows the update.
     */
    public boolean isLocationUpdateAllowed() {
        try {
            ParseConfig config = ParseConfig.getCurrentConfig();
            if (config == null) return true;
            boolean enabled = config.getBoolean("location_update_enabled", true);
            boolean autoEnabled = config.getBoolean("location_auto_update_enabled", true);
            return enabled && autoEnabled;
        } catch (Exception e) {
            return true;
        }
    }

    public void requestDeletionCode(String email) {
        // Uses the general OTP request. The verified callback is ignored because the code is
        // checked later by confirmDeletion.
        authRepo.requestOtp(email, new AuthRepository.OtpCallback() {
            @Override
            public void onOtpSent(String email) {
                if (view != null) view.onDeletionCodeSent(email);
            }

            @Override public void onOtpVerified(String email, boolean success) {}

            @Override
            public void onError(ParseException e) {
                if (view != null) view.onError(e);
            }
        });
    }

    public void confirmDeletion(String code) {
        authRepo.confirmAccountDeletion(code, new AuthRepository.DeletionCallback() {
            @Override
            public void onAccountDeleted(Map<String, Object> result) {
                if (view != null) view.onAccountDeleted();
            }

            @Override
            public void onError(ParseException e) {
                if (view != null) view.onError(e);
            }
        });
    }

    public void hideAccount() {
        authRepo.requestAccountDeletion(new AuthRepository.HideCallback() {
            @Override
            public void onAccountHidden(Map<String, Object> result) {
                // A null result or a missing pendingPurgeAt is passed to the view as "". Any other
                // value is converted with String.valueOf.
                Object pendingPurgeAt = result == null ? null : result.get("pendingPurgeAt");
                if (view != null) {
                    view.onAccountHidden(pendingPurgeAt == null ? "" : String.valueOf(pendingPurgeAt));
                }
            }

            @Override
            public void onError(ParseException e) {
                if (view != null) view.onError(e);
            }
        });
    }

    public void cancelHide() {
        // The cancel call reuses HideCallback. Here its onAccountHidden signals that the
        // cancellation succeeded, and its result is ignored.
        authRepo.cancelAccountDeletion(new AuthRepository.HideCallback() {
            @Override
            public void onAccountHidden(Map<String, Object> result) {
                if (view != null) {
                    view.onHideCanceled();
                }
            }

            @Override
            public void onError(ParseException e) {
                if (view != null) view.onError(e);
            }
        });
    }

}
