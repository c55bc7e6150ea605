/*
 * Defines shared literal values as public static final constants: action strings, collection
 * names, configuration keys, field names, a channel id with an int id, and endpoint addresses.
 * Constants are grouped by name prefix and listed in name order, and the class holds no methods or
 * state. Each value is a compile-time constant, so the compiler copies it into every class that
 * references it, and a changed value takes effect only after those classes are recompiled. Values
 * are exact, case-sensitive strings, so two constants stay distinct even when they differ by one
 * letter.
 */
package com.talrivex.xcodedevelopers;

/**
 * All members are static, so callers read them as Constants.NAME without any instance.
 */
public class Constants {
   /**
    * Each action value is the application id, then .action., then an upper-case suffix; the prefix
    * is a literal copy of BuildConfig.APPLICATION_ID, not a reference to it, so changing one does
    * not change the other.
    */
   public static final String ACTION_UPDATE_CANCEL = "com.talrivex.xcodedevelopers.action.UPDATE_CANCEL";
   public static final String ACTION_UPDATE_DOWNLOAD = "com.talrivex.xcodedevelopers.action.UPDATE_DOWNLOAD";
   public static final String ACTION_UPDATE_PAUSE = "com.talrivex.xcodedevelopers.action.UPDATE_PAUSE";
   public static final String ACTION_UPDATE_RESUME = "com.talrivex.xcodedevelopers.action.UPDATE_RESUME";
   /**
    * The first two collection values are CamelCase while every later one is lower snake case; a
    * name written with other casing is a different string.
    */
   public static final String COLLECTION_ANALYTICS_EVENTS = "AnalyticsEvents";
   public static final String COLLECTION_DIAGNOSTIC_LOGS = "DiagnosticLogs";
   public static final String COLLECTION_FEEDS = "feeds";
   public static final String COLLECTION_FEED_COMMENTS = "feed_comments";
   public static final String COLLECTION_FEED_COMMENT_REPORTS = "feed_comment_reports";
   public static final String COLLECTION_FEED_LIKES = "feed_likes";
   public static final String COLLECTION_MESSAGES = "messages";
   public static final String COLLECTION_REPORTS = "reports";
   public static final String COLLECTION_SUPPORTS = "supports";
   public static final String COLLECTION_USERS = "users";
   public static final String COLLECTION_USER_BLOCKS = "user_blocks";
   public static final String COLLECTION_USER_CHATS = "user_chats";
   /**
    * Collection and field values can differ by plurality alone: user_favorites here against
    * user_favorite in FIELD_USER_FAVORITE, and user_blocks above against user_block in
    * FIELD_USER_BLOCK.
    */
   public static final String COLLECTION_USER_FAVORITES = "user_favorites";
   /**
    * Some collection values equal a field value exactly: user_likes, user_loves, user_matches and
    * user_nopes each appear both here and in the matching FIELD_USER_ constant, so one string
    * serves two constants.
    */
   public static final String COLLECTION_USER_LIKES = "user_likes";
   public static final String COLLECTION_USER_LOVES = "user_loves";
   public static final String COLLECTION_USER_MATCHES = "user_matches";
   public static final String COLLECTION_USER_NOPES = "user_nopes";
   public static final String COLLECTION_USER_REFERRALS = "user_referrals";
   public static final String COLLECTION_USER_VISITS = "user_visits";
   /**
    * Most configuration values repeat the constant name in lower case without CONFIG_, so
    * CONFIG_REVIEW_MODE holds review_mode; the exceptions are the two funnel keys and the update
    * group.
    */
   public static final String CONFIG_ANALYTICS_ENABLED = "analytics_enabled";
   /**
    * The value adds an _enabled suffix that the constant name lacks; the gift funnel key below
    * does the same.
    */
   public static final String CONFIG_ANALYTICS_ENGAGEMENT_FUNNEL = "analytics_engagement_funnel_enabled";
   public static final String CONFIG_ANALYTICS_GIFT_FUNNEL = "analytics_gift_funnel_enabled";
   public static final String CONFIG_ANALYTICS_SAMPLE_RATE = "analytics_sample_rate";
   public static final String CONFIG_FALLBACK_AUTH_ENABLED = "fallback_auth_enabled";
   public static final String CONFIG_FALLBACK_PHONE_NUMBER = "fallback_phone_number";
   /**
    * Units and windows live only in the key text (_km, _hours, _30d); the constants hold no
    * numbers, so nothing in this class fixes the unit of a stored value.
    */
   public static final String CONFIG_LOCATION_AUTO_PROMPT_THRESHOLD_KM = "location_auto_prompt_threshold_km";
   public static final String CONFIG_LOCATION_AUTO_UPDATE_ENABLED = "location_auto_update_enabled";
   public static final String CONFIG_LOCATION_CHANGE_COOLDOWN_HOURS = "location_change_cooldown_hours";
   public static final String CONFIG_LOCATION_CHANGE_MAX_PER_30D = "location_change_max_per_30d";
   /**
    * These two keys differ only in their last word, _settings against _signup, so each can hold
    * its own setting.
    */
   public static final String CONFIG_LOCATION_MANUAL_PICKER_ENABLED_SETTINGS = "location_manual_picker_enabled_settings";
   public static final String CONFIG_LOCATION_MANUAL_PICKER_ENABLED_SIGNUP = "location_manual_picker_enabled_signup";
   public static final String CONFIG_LOCATION_UPDATE_ENABLED = "location_update_enabled";
   public static final String CONFIG_PASSWORD_LOGIN_ENABLED = "password_login_enabled";
   public static final String CONFIG_RATING_REWARD_COINS = "rating_reward_coins";
   public static final String CONFIG_RATING_REWARD_ENABLED = "rating_reward_enabled";
   public static final String CONFIG_REFERRAL_AUTO_REDEEM_ENABLED = "referral_auto_redeem_enabled";
   public static final String CONFIG_REFERRAL_FORCE_SHARE_URL = "referral_force_share_url";
   public static final String CONFIG_REFERRAL_INVITEE_COINS = "referral_invitee_coins";
   public static final String CONFIG_REFERRAL_INVITER_COINS = "referral_inviter_coins";
   public static final String CONFIG_REFERRAL_SHARE_URL_TEMPLATE = "referral_share_url_template";
   public static final String CONFIG_RETENTION_ENABLED = "retention_enabled";
   public static final String CONFIG_RETENTION_INTERVAL_HOURS = "retention_interval_hours";
   public static final String CONFIG_RETENTION_SUPPRESS_IF_ACTIVE_HOURS = "retention_suppress_if_active_hours";
   public static final String CONFIG_REVIEW_MODE = "review_mode";
   public static final String CONFIG_START_IMAGE = "start_image";
   /**
    * Every CONFIG_UPDATE_ value begins with app_update_, a prefix the constant names do not show;
    * CONFIG_UPDATE_ENABLED, for example, holds app_update_enabled.
    */
   public static final String CONFIG_UPDATE_APK_URL = "app_update_apk_url";
   public static final String CONFIG_UPDATE_ENABLED = "app_update_enabled";
   public static final String CONFIG_UPDATE_FORCE_UPDATE = "app_update_force_update";
   public static final String CONFIG_UPDATE_RELEASE_NOTES = "app_update_release_notes";
   public static final String CONFIG_UPDATE_STORE_URL = "app_update_store_url";
   public static final String CONFIG_UPDATE_TITLE = "app_update_title";
   public static final String CONFIG_UPDATE_VERSION_CODE = "app_update_version_code";
   public static final String CONFIG_UPDATE_VERSION_NAME = "app_update_version_name";
   /**
    * Unlike the other strings, this value has capitals and a space; comparison is exact, so a
    * channel id of app_updates would be a different one.
    */
   public static final String DOWNLOAD_CHANNEL_ID = "App Updates";
   /**
    * The only int constant in the class; like the strings it is inlined into referencing classes,
    * and nothing here derives its value.
    */
   public static final int DOWNLOAD_NOTIFICATION_ID = 1001;
   /**
    * Three address constants: one ends in a .txt file name and two end in /parse, one on a debug
    * host and one on the production host; nothing in this class chooses among them.
    */
   public static final String ENDPOINT_CONFIG_URL = "https://files.example/sample-owner/sample-app/main/server_url.txt";
   public static final String ENDPOINT_DEBUG = "https://debug.api.example/parse";
   public static final String ENDPOINT_PRODUCTION = "https://api.example/parse";
   /**
    * Field values are lower snake case except createdAt, objectId and parentObject, which are
    * camel case; that casing is part of the value.
    */
   public static final String FIELD_ALERT_CHATS = "alert_chats";
   public static final String FIELD_ALERT_COMMENTS = "alert_comments";
   public static final String FIELD_ALERT_LIKES = "alert_likes";
   public static final String FIELD_ALERT_MATCH = "alert_match";
   public static final String FIELD_ALERT_SUPER = "alert_super";
   public static final String FIELD_ALERT_VISITS = "alert_visits";
   public static final String FIELD_ALLOW_COUNTRY = "allow_country";
   public static final String FIELD_ALLOW_PREMIUM = "allow_premium";
   public static final String FIELD_ALLOW_VERIFIED = "allow_verified";
   public static final String FIELD_BLOCK_GENDERS = "block_genders";
   public static final String FIELD_BLOCK_PHOTOS = "block_photos";
   public static final String FIELD_BLOCK_STRANGER = "block_stranger";
   /**
    * All chat_ values share one prefix; chat_dateseen and chat_seenchat are separate strings, and
    * chat_duration_sec carries a _sec suffix in the key itself.
    */
   public static final String FIELD_CHAT_DATESEEN = "chat_dateseen";
   public static final String FIELD_CHAT_DATESENT = "chat_datesent";
   public static final String FIELD_CHAT_DURATION_SEC = "chat_duration_sec";
   public static final String FIELD_CHAT_IMAGE = "chat_image";
   public static final String FIELD_CHAT_MEDIA = "chat_media";
   public static final String FIELD_CHAT_MESSAGE = "chat_message";
   public static final String FIELD_CHAT_RECEIVER = "chat_receiver";
   public static final String FIELD_CHAT_SEENCHAT = "chat_seenchat";
   public static final String FIELD_CHAT_SENDER = "chat_sender";
   public static final String FIELD_CHAT_VOICE = "chat_voice";
   public static final String FIELD_CHAT_WAVEFORM = "chat_waveform";
   public static final String FIELD_COMMENT_DATE = "comment_date";
   public static final String FIELD_COMMENT_TEXT = "comment_text";
   public static final String FIELD_COMMENT_USER = "comment_user";
   public static final String FIELD_CONTACT_SHARE_LAST_VIOLATION_AT = "contact_share_last_violation_at";
   public static final String FIELD_CONTACT_SHARE_STRIKE_COUNT = "contact_share_strike_count";
   public static final String FIELD_CREATED_AT = "createdAt";
   public static final String FIELD_DELETE_RECEIVER = "delete_receiver";
   public static final String FIELD_DELETE_SENDER = "delete_sender";
   /**
    * The name ends in COUNT but the value is feed_comment, with no count in it; lookups use the
    * value, so renaming the constant alone changes nothing stored.
    */
   public static final String FIELD_FEED_COMMENT_COUNT = "feed_comment";
   public static final String FIELD_FEED_COVER = "feed_cover";
   public static final String FIELD_FEED_DATE = "feed_date";
   public static final String FIELD_FEED_LIKE = "feed_like";
   public static final String FIELD_FEED_LIKE_DATE = "feed_like_date";
   public static final String FIELD_FEED_LIKE_USER = "feed_like_user";
   public static final String FIELD_FEED_SHOW = "feed_show";
   public static final String FIELD_FEED_UID = "feed_uid";
   public static final String FIELD_FEED_USER = "feed_user";
   /**
    * hidden_fields and the three hidden_user_ values are four separate strings; the latter put
    * hidden_ in front of user_marital, user_seeking and user_sexual, the values of the matching
    * FIELD_USER_ constants.
    */
   public static final String FIELD_HIDDEN_FIELDS = "hidden_fields";
   public static final String FIELD_HIDDEN_USER_MARITAL = "hidden_user_marital";
   public static final String FIELD_HIDDEN_USER_SEEKING = "hidden_user_seeking";
   public static final String FIELD_HIDDEN_USER_SEXUAL = "hidden_user_sexual";
   public static final String FIELD_LAST_LOCATION_CHANGE_AT = "last_location_change_at";
   public static final String FIELD_LOCATION_CHANGE_COUNT = "location_change_count";
   public static final String FIELD_LOCATION_CHANGE_WINDOW_START = "location_change_window_start";
   public static final String FIELD_MESSAGE_COST_RATE = "message_cost_rate";
   public static final String FIELD_OBJECT_ID = "objectId";
   public static final String FIELD_PARENT_OBJECT = "parentObject";
   public static final String FIELD_RATING_REWARD_CLAIMED = "rating_reward_claimed";
   /**
    * Report values drop the REPORT_ word from their names, giving comment_id, reported_at, feed_id
    * and reason; only report_userby keeps it.
    */
   public static final String FIELD_REPORT_COMMENT_ID = "comment_id";
   public static final String FIELD_REPORT_DATE = "reported_at";
   public static final String FIELD_REPORT_FEED_ID = "feed_id";
   public static final String FIELD_REPORT_REASON = "reason";
   public static final String FIELD_REPORT_USERBY = "report_userby";
   public static final String FIELD_SHARE_BIRTHAGE = "share_birthage";
   /**
    * share_location here and show_location in FIELD_SHOW_LOCATION are different values, as are
    * share_birthage and user_birthage.
    */
   public static final String FIELD_SHARE_LOCATION = "share_location";
   public static final String FIELD_SHARE_VISITS = "share_visits";
   public static final String FIELD_SHOW_AGES = "show_ages";
   public static final String FIELD_SHOW_FEEDS = "show_feeds";
   public static final String FIELD_SHOW_GENDER = "show_gender";
   public static final String FIELD_SHOW_LOCATION = "show_location";
   public static final String FIELD_SHOW_MARITAL = "show_marital";
   public static final String FIELD_SHOW_MATCH = "show_match";
   public static final String FIELD_SHOW_PROFILE = "show_profile";
   public static final String FIELD_SHOW_SEEKING = "show_seeking";
   public static final String FIELD_SHOW_SEXUAL = "show_sexual";
   public static final String FIELD_SHOW_STATUS = "show_status";
   /**
    * ui_language is a separate value from user_language in FIELD_USER_LANGUAGE.
    */
   public static final String FIELD_UI_LANGUAGE = "ui_language";
   public static final String FIELD_USER_ABOUT = "user_about";
   public static final String FIELD_USER_ACTIVITIES = "user_activities";
   public static final String FIELD_USER_APPEARANCE = "user_appearance";
   public static final String FIELD_USER_BIRTHAGE = "user_birthage";
   public static final String FIELD_USER_BIRTHDAY = "user_birthday";
   public static final String FIELD_USER_BLOCK = "user_block";
   public static final String FIELD_USER_BODYART = "user_bodyart";
   public static final String FIELD_USER_BODYTYPE = "user_bodytype";
   public static final String FIELD_USER_BOOKS = "user_books";
   public static final String FIELD_USER_CHILDREN = "user_children";
   public static final String FIELD_USER_CITY = "user_city";
   public static final String FIELD_USER_COINS = "user_coins";
   public static final String FIELD_USER_COMPANY = "user_company";
   public static final String FIELD_USER_COUNTRY = "user_country";
   /**
    * Nine cover values exist: user_cover with no digit, then user_cover1 to user_cover8; there is
    * no constant for digit 0 or 9.
    */
   public static final String FIELD_USER_COVER = "user_cover";
   public static final String FIELD_USER_COVER1 = "user_cover1";
   public static final String FIELD_USER_COVER2 = "user_cover2";
   public static final String FIELD_USER_COVER3 = "user_cover3";
   public static final String FIELD_USER_COVER4 = "user_cover4";
   public static final String FIELD_USER_COVER5 = "user_cover5";
   public static final String FIELD_USER_COVER6 = "user_cover6";
   public static final String FIELD_USER_COVER7 = "user_cover7";
   public static final String FIELD_USER_COVER8 = "user_cover8";
   public static final String FIELD_USER_DATESENT = "user_datesent";
   /**
    * The value is deleted_at, without the user_ prefix; among FIELD_USER_ constants only this one,
    * last_moderation_action and moderation_status lack it.
    */
   public static final String FIELD_USER_DELETED_AT = "deleted_at";
   public static final String FIELD_USER_DRINKING = "user_drinking";
   public static final String FIELD_USER_DUMMY = "user_dummy";
   public static final String FIELD_USER_EDUCATION = "user_education";
   public static final String FIELD_USER_EMAIL = "user_email";
   public static final String FIELD_USER_EPASS = "user_epass";
   public static final String FIELD_USER_ETHNICITY = "user_ethnicity";
   public static final String FIELD_USER_EYECOLOR = "user_eyecolor";
   public static final String FIELD_USER_EYEWEAR = "user_eyewear";
   public static final String FIELD_USER_FACEBOOK = "user_facebook";
   /**
    * Several values differ only in their ending: user_favorite and user_favorited, user_liked and
    * user_likes, user_loved and user_loves, user_matched and user_matches, user_noped and
    * user_nopes.
    */
   public static final String FIELD_USER_FAVORITE = "user_favorite";
   public static final String FIELD_USER_FAVORITED = "user_favorited";
   public static final String FIELD_USER_FEATURE = "user_feature";
   public static final String FIELD_USER_GENDER = "user_gender";
   public static final String FIELD_USER_HAIRCOLOR = "user_haircolor";
   public static final String FIELD_USER_HEIGHT = "user_height";
   public static final String FIELD_USER_IMAGE = "user_image";
   public static final String FIELD_USER_INCOME = "user_income";
   public static final String FIELD_USER_INTERESTS = "user_interests";
   public static final String FIELD_USER_JOBTITLE = "user_jobtitle";
   public static final String FIELD_USER_JOINED = "user_joined";
   public static final String FIELD_USER_LANGUAGE = "user_language";
   public static final String FIELD_USER_LAST_MODERATION_ACTION = "last_moderation_action";
   public static final String FIELD_USER_LATITUDE = "user_latitude";
   public static final String FIELD_USER_LIKED = "user_liked";
   public static final String FIELD_USER_LIKES = "user_likes";
   public static final String FIELD_USER_LIVING = "user_living";
   public static final String FIELD_USER_LOCATION = "user_location";
   public static final String FIELD_USER_LONGITUDE = "user_longitude";
   public static final String FIELD_USER_LOOKING = "user_looking";
   public static final String FIELD_USER_LOVED = "user_loved";
   public static final String FIELD_USER_LOVES = "user_loves";
   public static final String FIELD_USER_MARITAL = "user_marital";
   public static final String FIELD_USER_MATCHED = "user_matched";
   public static final String FIELD_USER_MATCHES = "user_matches";
   public static final String FIELD_USER_MESSAGE = "user_message";
   public static final String FIELD_USER_MOBILE = "user_mobile";
   public static final String FIELD_USER_MODERATION_STATUS = "moderation_status";
   public static final String FIELD_USER_MOVIES = "user_movies";
   public static final String FIELD_USER_MUSICS = "user_musics";
   public static final String FIELD_USER_NAME = "user_name";
   public static final String FIELD_USER_NOPED = "user_noped";
   public static final String FIELD_USER_NOPES = "user_nopes";
   public static final String FIELD_USER_ONLINE = "user_online";
   public static final String FIELD_USER_PETS = "user_pets";
   public static final String FIELD_USER_PREMIUM = "user_premium";
   public static final String FIELD_USER_PROMPTS = "user_prompts";
   /**
    * user_receiver and user_sender are distinct from chat_receiver and chat_sender in the chat
    * group.
    */
   public static final String FIELD_USER_RECEIVER = "user_receiver";
   public static final String FIELD_USER_RELIGION = "user_religion";
   public static final String FIELD_USER_RELOCATION = "user_relocation";
   public static final String FIELD_USER_SEEKING = "user_seeking";
   public static final String FIELD_USER_SENDER = "user_sender";
   public static final String FIELD_USER_SEXUAL = "user_sexual";
   public static final String FIELD_USER_SMOKING = "user_smoking";
   public static final String FIELD_USER_SPORTS = "user_sports";
   public static final String FIELD_USER_STARSIGN = "user_starsign";
   public static final String FIELD_USER_STATE = "user_state";
   public static final String FIELD_USER_STATUS = "user_status";
   public static final String FIELD_USER_SUPER = "user_super";
   public static final String FIELD_USER_THUMB = "user_thumb";
   public static final String FIELD_USER_TVSHOWS = "user_tvshows";
   public static final String FIELD_USER_UID = "user_uid";
   public static final String FIELD_USER_UNREAD = "user_unread";
   public static final String FIELD_USER_USERNAME = "user_username";
   public static final String FIELD_USER_VERIFIED = "user_verified";
   public static final String FIELD_USER_VIP = "user_vip";
   public static final String FIELD_USER_VISITED = "user_visited";
   public static final String FIELD_USER_VISITOR = "user_visitor";
   public static final String FIELD_USER_WEIGHT = "user_weight";
   /**
    * The value extends user_vip, the value of FIELD_USER_VIP, with _expire_date; the two are
    * separate strings.
    */
   public static final String FILED_VIP_EXPIRE_DATE = "user_vip_expire_date";
}
