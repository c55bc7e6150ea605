/*
 * Turns a failed Parse call into a localized, user-facing message. The exception text is first
 * searched for a JSON payload carrying a "key" field, possibly behind a "Status NNN:" prefix and
 * nested "error" strings. If found, the key chooses a string resource, and some keys fill that
 * resource with numbers or names from the same payload. If no known key is found, a few fixed
 * English phrases are matched in the lowercased message, and after that the Parse error code
 * decides. `getStructuredKey` shares the same extraction but returns the raw key, so callers can
 * branch on it instead of on localized text.
 */
package com.talrivex.xcodedevelopers.Extra;

import android.content.Context;

import com.talrivex.xcodedevelopers.R;
import com.parse.ParseException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps Parse / server errors to localized strings.
 * Order: structured "key" (strings.xml) → English substrings → numeric codes.
 */
public class ErrorHelper {

    /**
     * Log tag used by the fallback trace in getErrorMessage, so unmatched server errors can be
     * found in the logs with their code and raw text.
     */
    private static final String TAG = "ErrorHelper";

    /**
     * Walk the parsed payload looking for a {key: "..."} object, unwrapping
     * nested `error` strings up to four levels deep.
     */
    private static JSONObject extractKeyPayload(String errorMessage) {
        // Strip a leading "Status NNN:" prefix so the JSON body passes the
        // `startsWith("{")` check below.
        String trimmed = errorMessage.trim().replaceFirst("(?i)^Status\\s+\\d+\\s*:\\s*", "");
        // At most four parse-and-unwrap rounds are tried. Example: `Status 400:
        // {"error":"{\"key\":\"AUTH_RATE_LIMITED\"}"}` loses its prefix, parses with no key,
        // unwraps the inner string, and is returned on the second round.
        for (int i = 0; i < 4; i++) {
            // Plain-text messages such as "too many requests" stop here with null, which leaves
            // them to the substring and code checks in getErrorMessage.
            if (trimmed == null || !trimmed.startsWith("{")) return null;
            JSONObject obj;
            try {
                // Text that starts with "{" but is not valid JSON is not an error here; it simply
                // counts as having no structured key.
                obj = new JSONObject(trimmed);
            } catch (JSONException e) {
                return null;
            }
            // optString with an empty default means a missing, empty or null-valued "key" all mean
            // "not the payload yet" and lead to unwrapping.
            String key = obj.optString("key", "");
            if (!key.isEmpty()) return obj;
            // Not the key payload; unwrap the nested `error` and strip the
            // "Status NNN:" prefix again on each level.
            String inner = obj.optString("error", "");
            // With neither a key nor a nested error there is nothing left to unwrap, so the search
            // ends without a payload.
            if (inner.isEmpty()) return null;
            // Each nested level may carry its own status prefix, so it is stripped again before
            // the startsWith check on the next round.
            trimmed = inner.trim().replaceFirst("(?i)^Status\\s+\\d+\\s*:\\s*", "");
        }
        // Reached only when four levels were unwrapped without finding a key; deeper payloads are
        // treated as unstructured.
        return null;
    }

    /**
     * Returns the raw server key, for example "BOOST_ALREADY_ACTIVE", or null for null input,
     * unparseable text or a payload with no key. It does not check whether the key is one that
     * mapStructuredKey knows.
     */
    public static String getStructuredKey(String errorMessage) {
        if (errorMessage == null) return null;
        JSONObject payload = extractKeyPayload(errorMessage);
        if (payload == null) return null;
        String key = payload.optString("key", "");
        return key.isEmpty() ? null : key;
    }

    /**
     * Parse-specific error mapper.
     */
    public static String getErrorMessage(Context context, Throwable t) {
        // Only Parse exceptions are inspected. Any other Throwable, and null, since instanceof is
        // false for null, falls through to the generic server message at the end.
        if (t instanceof com.parse.ParseException) {
            com.parse.ParseException parseEx = (com.parse.ParseException) t;
            String message = parseEx.getMessage();
            // Locale.ROOT keeps the lowercasing independent of the device language, so the English
            // substring checks below match the same way on every locale.
            String raw = (message != null) ? message.toLowerCase(Locale.ROOT) : "";
            if (!raw.isEmpty()) {
                // The original message, not the lowercased copy, is passed on, because the key
                // values are matched case-sensitively in mapStructuredKey.
                String structured = mapStructuredKey(context, message);
                if (structured != null) {
                    return structured;
                }
                AppLog.d(TAG, "[ERRMAP] no structured key; falling back to legacy/code mapping (code=" + parseEx.getCode() + " raw=" + message + ")");
            }
            if (!raw.isEmpty()) {
                // Checked in this order and the first match wins. The texts are compared in
                // lowercase, so the server's capitalisation does not matter. A message with a
                // structured key that mapStructuredKey does not know can still end up here.
                if (raw.contains("invalid or expired verification code")) return context.getString(R.string.error_incorrect_otp);
                if (raw.contains("too many requests") || raw.contains("too many verification attempts")) return context.getString(R.string.error_too_many_requests);
                if (raw.contains("invalid iranian phone number")) return context.getString(R.string.error_invalid_phone_format);
                if (raw.contains("verification code must be exactly 4 digits")) return context.getString(R.string.error_otp_length);
                if (raw.contains("phone number and verification code are required")) return context.getString(R.string.please_fill_in_all_the_details_to_proceed);
                if (raw.contains("we have not received your sms yet")) return context.getString(R.string.error_sms_not_received_yet);
            }

            // Last resort when no key and no phrase matched. Several codes, and every code not
            // listed, share the generic server string. The rate-limit text and code 429 both lead
            // to the same resource.
            switch (parseEx.getCode()) {
                case ParseException.TIMEOUT:
                    return context.getString(R.string.error_timeout);

                case ParseException.CONNECTION_FAILED:
                    return context.getString(R.string.error_network);

                case ParseException.SCRIPT_ERROR:
                case 403:
                    return context.getString(R.string.error_unknown_server);

                case 429:
                    return context.getString(R.string.error_too_many_requests);

                case 400:
                    return context.getString(R.string.error_unknown_server);

                // A bare 401 is shown as a wrong verification code, the same text as the "invalid
                // or expired verification code" phrase match above.
                case 401:
                    return context.getString(R.string.error_incorrect_otp);

                case ParseException.OBJECT_NOT_FOUND:
                    return context.getString(R.string.error_invalid_credentials);

                default:
                    return context.getString(R.string.error_unknown_server);
            }
        }

        // Also returned for a null throwable, so callers always get a non-null string.
        return context.getString(R.string.error_unknown_server);
    }

    /**
     * Returns null for null input, for text with no payload, and for any key not listed in the
     * switch. A null result tells getErrorMessage to go on to its phrase and code checks.
     */
    private static String mapStructuredKey(Context context, String errorMessage) {
        if (errorMessage == null) return null;
        JSONObject payload = extractKeyPayload(errorMessage);
        if (payload == null) return null;
        String key = payload.optString("key", "");
        if (key.isEmpty()) return null;

        // Keys are compared exactly and with their case. Payload values are read with optString or
        // optInt, so a missing field becomes "" or the given default instead of throwing.
        switch (key) {
            case "INSUFFICIENT_COINS":
                return context.getString(R.string.coin_error_insufficient);
            case "PROFILE_INVALID_ENUM":
                // The offending field name from the payload fills the resource's placeholder, and
                // it is empty when the server sent none.
                return context.getString(R.string.profile_error_invalid_enum, payload.optString("field", ""));
            case "PROFILE_DUPLICATE_ENUM":
                return context.getString(R.string.profile_error_duplicate_enum, payload.optString("field", ""));
            case "PROFILE_MIN_AGE":
                // The minimum age is passed first and the actual age second; this order must match
                // the positional placeholders in the resource.
                return context.getString(R.string.profile_error_min_age,
                        payload.optInt("minAge", 0),
                        payload.optInt("age", 0));
            case "PROFILE_PHONE_REQUIRED":
                return context.getString(R.string.profile_error_phone_required);
            case "PROFILE_INVALID_HEIGHT":
                return context.getString(R.string.profile_error_invalid_height);
            case "PROFILE_INVALID_WEIGHT":
                return context.getString(R.string.profile_error_invalid_weight);
            case "PROFILE_INVALID_TOGGLE":
                return context.getString(R.string.profile_error_invalid_toggle, payload.optString("field", ""));
            case "PROFILE_INVALID_HIDDEN_FIELD":
                return context.getString(R.string.profile_error_invalid_hidden_field, payload.optString("value", ""));
            case "PROFILE_FIELD_MAX_LENGTH":
                // The field name comes first, then the numeric limit; a missing maxLen prints as
                // 0.
                return context.getString(R.string.profile_error_field_max_length,
                        payload.optString("field", ""),
                        payload.optInt("maxLen", 0));

            case "AUTH_MISSING_PARAMS":
                return context.getString(R.string.please_fill_in_all_the_details_to_proceed);
            case "AUTH_INVALID_PHONE":
                return context.getString(R.string.auth_error_invalid_phone);
            case "AUTH_OTP_LENGTH":
                return context.getString(R.string.auth_error_otp_length);
            case "AUTH_FALLBACK_DISABLED":
                return context.getString(R.string.auth_error_fallback_disabled);
            case "AUTH_RATE_LIMITED":
                return context.getString(R.string.auth_error_rate_limited);
            case "AUTH_SMS_FAILED":
                return context.getString(R.string.auth_error_sms_failed);
            case "AUTH_ACCOUNT_DEACTIVATED":
                return context.getString(R.string.auth_error_account_deactivated);

            case "AUTH_NO_OTP":
                return context.getString(R.string.auth_error_no_otp);
            case "AUTH_INVALID_OTP":
                return context.getString(R.string.error_incorrect_otp);
            case "AUTH_OTP_EXPIRED":
                return context.getString(R.string.auth_error_otp_expired);

            case "AUTH_FALLBACK_NOT_RECEIVED":
                return context.getString(R.string.auth_error_fallback_not_received);
            case "AUTH_FALLBACK_INVALID":
                return context.getString(R.string.error_incorrect_otp);

            case "AUTH_PASSWORD_LENGTH":
                return context.getString(R.string.auth_error_password_length);
            case "AUTH_WRONG_PASSWORD":
                return context.getString(R.string.auth_error_wrong_password);
            case "AUTH_PASSWORD_LOGIN_DISABLED":
                return context.getString(R.string.auth_error_password_login_disabled);
            case "AUTH_PASSWORD_LOGIN_RATE_LIMITED":
                return context.getString(R.string.auth_error_password_login_rate_limited);

            case "ALREADY_REDEEMED":
                return context.getString(R.string.referral_error_already_redeemed);
            case "INVALID_REFERRAL_CODE":
                return context.getString(R.string.error_applying_referral);
            case "SELF_REFERRAL":
                return context.getString(R.string.referral_error_self);
            case "DEVICE_ALREADY_USED":
                return context.getString(R.string.referral_error_device_used);
            case "INVITER_CAP_REACHED":
                return context.getString(R.string.referral_error_inviter_cap);
            case "REFERRAL_DEVICE_REQUIRED":
                return context.getString(R.string.referral_error_device_required);
            case "REFERRAL_DISABLED":
                return context.getString(R.string.referral_error_disabled);
            case "REF_CODE_REQUIRED":
                return context.getString(R.string.error_applying_referral);
            case "DUMMY_ACCOUNT":
                return context.getString(R.string.referral_error_dummy);

            case "REPORT_PARAMS_REQUIRED":
                return context.getString(R.string.report_error_params_required);
            case "REPORT_DUPLICATE":
                return context.getString(R.string.report_error_duplicate);
            case "REPORT_SELF":
                return context.getString(R.string.report_error_self);
            case "REPORT_AI_PERSONA":
                return context.getString(R.string.report_error_ai_persona);

            case "COMMENT_DISABLED":
                return context.getString(R.string.comment_error_disabled);
            case "COMMENT_TEXT_REQUIRED":
                return context.getString(R.string.comment_error_text_required);
            case "COMMENT_FEED_NOT_FOUND":
                return context.getString(R.string.comment_error_feed_not_found);
            case "COMMENT_FEED_HIDDEN":
                return context.getString(R.string.comment_error_feed_hidden);
            case "COMMENT_NOT_FOUND":
                return context.getString(R.string.comment_error_not_found);
            case "COMMENT_REPORT_PARAMS_REQUIRED":
                return context.getString(R.string.comment_error_report_params_required);
            case "COMMENT_TOO_LONG":
                // Unlike the other numeric fields, a missing maxLen defaults to 500 rather than 0.
                return context.getString(R.string.comment_error_too_long, payload.optInt("maxLen", 500));
            case "COMMENT_RATE_LIMITED":
                return context.getString(R.string.comment_error_rate_limited);
            case "COMMENT_PROFANITY_BLOCKED":
                return context.getString(R.string.comment_error_profanity_blocked);
            case "COMMENT_REPORT_DUPLICATE":
                return context.getString(R.string.comment_error_report_duplicate);

            case "BILLING_TOKEN_REQUIRED":
                return context.getString(R.string.billing_error_token_required);
            case "BILLING_TOKEN_INVALID":
                return context.getString(R.string.billing_error_token_invalid);
            case "BILLING_USER_NOT_FOUND":
                return context.getString(R.string.billing_error_user_not_found);
            case "BILLING_UNSUPPORTED_STORE":
                return context.getString(R.string.error_unknown_server);
            case "BILLING_DIRECT_NOT_FOUND":
                return context.getString(R.string.error_unknown_server);
            case "BILLING_SKU_REQUIRED":
                return context.getString(R.string.billing_error_sku_required);
            case "BILLING_ALREADY_VERIFIED":
                return context.getString(R.string.billing_error_already_verified);
            case "BILLING_PAYMENT_FAILED":
                return context.getString(R.string.billing_error_payment_failed);
            case "BILLING_PRICING_MISSING":
                return context.getString(R.string.billing_error_pricing_missing);

            case "TRANSFER_DISABLED":
                return context.getString(R.string.coin_error_disabled);
            case "TRANSFER_BLOCKED_USER":
                return context.getString(R.string.coin_error_blocked_user);
            case "TRANSFER_SELF_BLOCKED":
                return context.getString(R.string.coin_error_self_transfer);
            case "TRANSFER_ACCOUNT_TOO_NEW":
                return context.getString(R.string.coin_error_account_too_new);
            case "TRANSFER_MIN_AMOUNT":
                // The minimum comes from the payload's "min" field. If it is missing, 0 is
                // formatted into the message instead of failing.
                return context.getString(R.string.coin_error_min_amount, payload.optInt("min", 0));
            case "TRANSFER_MAX_AMOUNT":
                return context.getString(R.string.coin_error_max_amount, payload.optInt("max", 0));
            case "TRANSFER_DAILY_TOTAL_LIMIT":
                return context.getString(R.string.coin_error_daily_total_limit, payload.optInt("count", 0));
            case "TRANSFER_DAILY_TOTAL_AMOUNT_LIMIT":
                return context.getString(R.string.coin_error_daily_total_amount_limit, payload.optInt("max", 0));
            case "TRANSFER_REQUEST_RATE_LIMIT":
                return context.getString(R.string.coin_error_request_rate_limit, payload.optInt("count", 0));
            case "TRANSFER_DAILY_RECIPIENT_LIMIT_REQUEST":
                // count is passed before limit, so a payload of count 5 and limit 5 fills the
                // first and second placeholders in that order.
                return context.getString(R.string.coin_error_daily_recipient_limit_request,
                        payload.optInt("count", 0),
                        payload.optInt("limit", 0));
            case "TRANSFER_DAILY_RECIPIENT_LIMIT_ENVELOPE":
                return context.getString(R.string.coin_error_daily_recipient_limit_envelope,
                        payload.optInt("count", 0),
                        payload.optInt("limit", 0));
            case "TRANSFER_MISSING_PARAMS":
                return context.getString(R.string.error_unknown_server);

            case "CLAIMS_DISABLED":
                return context.getString(R.string.claim_error_disabled);
            case "CLAIMS_ABOVE_THRESHOLD":
                return context.getString(R.string.claim_error_above_threshold);
            case "CLAIMS_ALREADY_CLAIMED":
                return context.getString(R.string.claim_error_already_claimed);

            case "BOOST_DISABLED":
                return context.getString(R.string.boost_disabled);
            case "BOOST_CITIES_DISABLED":
                return context.getString(R.string.boost_cities_disabled);
            case "BOOST_ALREADY_ACTIVE":
                return context.getString(R.string.boost_already_active);
            case "BOOST_INSUFFICIENT_COINS":
                return context.getString(R.string.boost_insufficient_coins);
            case "BOOST_PRICE_CHANGED":
                return context.getString(R.string.boost_price_changed);
            // The detailed message is used only when the cap is positive and the reset time
            // parsed. Otherwise the plain message is returned, so a missing or malformed resetsAt
            // still gives useful text.
            case "BOOST_DAILY_CAP_REACHED": {
                int dailyCap = payload.optInt("dailyCap", 0);
                String resetsAt = payload.optString("resetsAt", "");
                String timeStr = "";
                if (!resetsAt.isEmpty()) {
                    try {
                        // A new formatter per call, not a shared field, so no synchronization is
                        // needed. The pattern requires milliseconds and a literal Z, so a
                        // timestamp without the ".SSS" part fails to parse.
                        DateFormat iso = new SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                        // The literal 'Z' in the pattern is not read as a zone, so UTC must be set
                        // explicitly, or the time would be taken as local.
                        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date d = iso.parse(resetsAt);
                        if (d != null) {
                            // The second formatter uses the device's default time zone, so a reset
                            // at 18:00:00.000Z shows as 21:30 on a device set to UTC+3:30.
                            timeStr = new SimpleDateFormat("HH:mm", Locale.getDefault())
                                .format(d);
                        }
                    } catch (Exception ignored) {}
                }
                if (dailyCap > 0 && !timeStr.isEmpty()) {
                    return context.getString(R.string.boost_daily_cap_reached_at, dailyCap, timeStr);
                }
                return context.getString(R.string.boost_daily_cap_reached);
            }
            case "BOOST_STILL_PROCESSING":
                return context.getString(R.string.boost_still_processing);
            case "BOOST_INVALID_DURATION":
                // A missing maxHours prints as 12, not 0.
                return context.getString(R.string.boost_invalid_duration,
                        payload.optInt("maxHours", 12));
            case "BOOST_INVALID_CITIES":
                return context.getString(R.string.boost_invalid_cities);
            case "BOOST_INELIGIBLE_PROFILE":
                return context.getString(R.string.boost_ineligible_profile);

            case "LOCATION_UPDATE_DISABLED":
                return context.getString(R.string.location_update_disabled);
            case "LOCATION_COOLDOWN_ACTIVE":
                // The remaining cooldown hours from the payload fill the message, and 0 is shown
                // when the field is absent.
                return context.getString(R.string.location_cooldown_active,
                        payload.optInt("remainingHours", 0));
            case "LOCATION_MONTHLY_CAP":
                return context.getString(R.string.location_monthly_cap);
            case "LOCATION_GEOCODE_FAILED":
                return context.getString(R.string.location_geocode_failed);

            case "MESSAGE_VOICE_TOO_LARGE":
                return context.getString(R.string.message_error_voice_too_large);
            case "MESSAGE_VOICE_TOO_LONG":
                return context.getString(R.string.message_error_voice_too_long);
            case "MESSAGE_INSUFFICIENT_COINS":
                return context.getString(R.string.message_error_insufficient_coins);
            case "MESSAGE_VOICE_DISABLED":
                return context.getString(R.string.message_error_voice_disabled);
            case "MESSAGE_VOICE_DAILY_LIMIT":
                return context.getString(R.string.message_error_voice_daily_limit);
            case "MESSAGE_MAX_LENGTH":
                return context.getString(R.string.msg_error_max_length, payload.optInt("limit", 0));
            case "MESSAGE_SENDER_RECEIVER_REQUIRED":
                return context.getString(R.string.msg_error_sender_receiver_required);
            case "MESSAGE_BLOCKED_USER":
                return context.getString(R.string.msg_error_blocked_user);
            case "MESSAGE_MODERATION_BLOCKED":
                return context.getString(R.string.msg_error_moderation_blocked);
            case "CONTACT_SHARE_BLOCKED":
                return context.getString(R.string.msg_error_contact_share_blocked);

            case "REQUEST_NOT_FOUND":
                return context.getString(R.string.coin_error_request_not_found);
            case "REQUEST_NOT_ADDRESSED":
                return context.getString(R.string.coin_error_request_not_addressed);
            case "REQUEST_PROCESSING":
                return context.getString(R.string.coin_error_request_processing);
            case "REQUEST_CANCELLED":
                return context.getString(R.string.coin_error_request_cancelled);
            case "REQUEST_MIN_AMOUNT":
                return context.getString(R.string.coin_error_request_min_amount, payload.optInt("min", 0));
            case "REQUEST_MAX_AMOUNT":
                return context.getString(R.string.coin_error_request_max_amount, payload.optInt("max", 0));
            case "REQUEST_AMOUNT_NOT_INTEGER":
                return context.getString(R.string.coin_error_amount_not_integer);
            case "REQUEST_NOTE_TOO_LONG":
                return context.getString(R.string.coin_error_note_too_long);
            case "REQUEST_ALREADY_FULFILLED":
                return context.getString(R.string.coin_error_request_already_fulfilled);

            case "ENVELOPE_NOT_RECIPIENT":
                return context.getString(R.string.coin_error_not_recipient);
            case "ENVELOPE_NOT_FOUND":
                return context.getString(R.string.coin_error_envelope_not_found);
            case "ENVELOPE_ALREADY_CLAIMED":
                return context.getString(R.string.coin_error_envelope_already_claimed);
            case "ENVELOPE_CONCURRENT_MODIFICATION":
                return context.getString(R.string.coin_error_envelope_concurrent);

            case "FREE_TEMPLATE_LIMIT_GLOBAL":
                // Used count first, then limit, as in the pair variant below.
                return context.getString(R.string.free_template_limit_global,
                        payload.optInt("used", 0), payload.optInt("limit", 0));
            case "FREE_TEMPLATE_LIMIT_PAIR":
                return context.getString(R.string.free_template_limit_pair,
                        payload.optInt("used", 0), payload.optInt("limit", 0));

            case "CANNOT_BLOCK_SYSTEM":
                return context.getString(R.string.error_system_block);

            case "AI_SYSTEM_DISABLED":
                return context.getString(R.string.error_ai_system_disabled);
        }
        // Reached for keys not listed above. getErrorMessage then logs the miss and tries its
        // phrase and code mappings.
        return null;
    }
}
