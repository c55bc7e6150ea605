package com.talrivex.xcodedevelopers.Message;

import com.talrivex.xcodedevelopers.Profile.VipBadgeHelper;
import com.talrivex.xcodedevelopers.R;
import com.parse.ParseObject;

import java.util.Date;
import java.util.List;

import com.squareup.picasso.Picasso;

/**
 * {@link Runnable} that applies the partner {@link ParseObject} to the chat screen:
 * presence, VIP badge, privacy / match-mode restrictions, toolbar name/photo, and
 * {@link MessageActivity#ChatControl()} re-evaluation.
 */
class PartnerProfileApplier
    implements Runnable
{
    final MessageActivity activity;
    final ParseObject object;

    public PartnerProfileApplier(final MessageActivity activity, final ParseObject object) {
        this.object   = object;
        this.activity = activity;
    }

    /**
     * Touches toolbar views and the menu, so it must run on the UI thread.
     */
    public void run() {
        // "Ghost" partner: either deleted_at is set or the account is blocked with a deactivate action.
        final String moderationStatus = object.getString("moderation_status");
        final boolean hasDeletedAt = object.getDate("deleted_at") != null;
        final boolean softDeactivated = "blocked".equals(moderationStatus)
            && "deactivate".equals(object.getString("last_moderation_action"));
        // A blocked partner whose last action was anything other than "deactivate" is not a ghost
        // and keeps the real name and photo.
        final boolean isGhostPartner = hasDeletedAt || softDeactivated;

        // Mark the ghost partner and evict its cached profile.
        if (isGhostPartner) {
            com.talrivex.xcodedevelopers.Parse.ParseUtilities.markGhost(activity.profileUser);
            com.talrivex.xcodedevelopers.Parse.ParseUtilities.evictProfile(activity.profileUser);
        }

        final String userName    = object.getString("user_name");
        final String userStatus  = object.getString("user_status");
        final String userGender  = object.getString("user_gender");
        final String userThumb   = object.getString("user_thumb");
        final String userAbout   = object.getString("user_about");
        activity.chatPartnerName  = userName;
        activity.chatPartnerThumb = userThumb;
        activity.chatPartnerImage = object.getString("user_image");
        activity.chatPartnerAbout = userAbout;

        // Partner country, compared below with the current user's country.
        final String userCountry  = object.getString("user_country");
        final Date   userOnline   = object.getDate("user_online");
        // Message cost rate; negative values are clamped to 0.
        activity.messageCost   = object.getInt("message_cost_rate");
        // Example: a stored rate of -5 becomes 0; 10 stays 10.
        if (activity.messageCost < 0) activity.messageCost = 0;
        // Partner coin balance.
        activity.partnerCoins  = object.getInt("user_coins");
        // Dummy profile: block and report menu items are hidden.
        activity.isPartnerDummy = "yes".equals(object.getString("user_dummy"));
        // Runs only if the options menu already exists; otherwise the block and report items are
        // left as they are.
        if ("yes".equals(object.getString("user_dummy")) && activity.menuMessage != null) {
            activity.menuMessage.findItem(R.id.menuUserBlockUser).setVisible(false);
            activity.menuMessage.findItem(R.id.menuUserReportUser).setVisible(false);
        }

        // Partner's privacy settings, compared with the current user's.
        final String blockGender   = object.getString("block_genders");
        final String blockImage    = object.getString("block_photos");
        final String allowVeri     = object.getString("allow_verified");
        final String allowPremium  = object.getString("allow_premium");
        final String allowCountry  = object.getString("allow_country");
        final String showMatch  = object.getString("show_match");

		// Match mode: chat is locked until the observed match list is non-empty.
		if (showMatch != null && showMatch.equals("yes")) {
			// The observer may fire after run() returns, so its result can replace the privacy
			// reason set further down.
			activity.messageViewModel.observeUserMatches().observe(activity,
				swipesObj -> {
					List<?> swipes = (List<?>) swipesObj;
					// Has match → clear restriction reason and unlock.
					if (swipes != null && !swipes.isEmpty()) {
						if (activity.getString(R.string.match_mode_restriction_hint)
								.equals(activity.chatRestrictionReason)) {
							activity.chatRestrictionReason = null;
							activity.ChatControl();
						}
						return;
					}
					// No match → lock with restriction reason.
					activity.chatRestrictionReason = activity.getString(R.string.match_mode_restriction_hint);
					activity.ChatControl();
				});
		} else {
			// Partner not in match mode and reason is a stale match-mode one → clear + re-evaluate.
			if (activity.getString(R.string.match_mode_restriction_hint)
					.equals(activity.chatRestrictionReason)) {
				activity.chatRestrictionReason = null;
				activity.ChatControl();
			}
		}

        // Each clause applies only when the partner's flag is exactly "yes". A null current-user
        // value never restricts; for example, verifiedCurrent null is not "no". The country rule
        // restricts only when both countries are known to differ, or the partner's country is
        // null.
        final boolean restricted =
               (blockGender  != null && blockGender.equals("yes")   && activity.genderCurrent != null && activity.genderCurrent.equals(userGender))
            || (blockImage   != null && blockImage.equals("yes")    && "image".equals(activity.imageCurrent))
            || (allowVeri    != null && allowVeri.equals("yes")    && "no".equals(activity.verifiedCurrent))
            || (allowPremium != null && allowPremium.equals("yes") && "no".equals(activity.premiumCurrent))
            || (allowCountry != null && allowCountry.equals("yes")
                && activity.countryCurrent != null
                && !activity.countryCurrent.equals(userCountry));
        // A privacy hit replaces any reason already set, including a match-mode one. When there is
        // no hit, only the privacy hint is cleared.
        if (restricted) {
            activity.chatRestrictionReason = activity.getString(R.string.privacy_restriction_hint);
            activity.ChatControl();
        } else if (activity.getString(R.string.privacy_restriction_hint).equals(activity.chatRestrictionReason)) {
            activity.chatRestrictionReason = null;
            activity.ChatControl();
        }

        // Ghost partners show "Deleted account" in the toolbar; others show their first name.
        if (isGhostPartner) {
            com.talrivex.xcodedevelopers.Extra.AppLog.d("Moderation",
                "[Task 708/867/1089/1087] chat partner uid=" + activity.profileUser
                + " ghost UI (deleted or deactivated)");
            activity.toolbarTextViewUserName.setText(activity.getString(R.string.deleted_account));
        } else {
            if (userName != null) {
                if ("blocked".equals(moderationStatus)) {
                    com.talrivex.xcodedevelopers.Extra.AppLog.d("Moderation",
                        "[Task 1089] chat partner uid=" + activity.profileUser
                        + " real UI (blocked, warning via send gate)");
                }
                // Only the first word is shown: "first last" gives "first". A name starting with a
                // space gives empty text.
                String[] nameSplit = userName.split(" ");
                activity.toolbarTextViewUserName.setText(nameSplit[0]);
            }
        }

        // VIP badge, shown only when the VIP system is enabled in the config.
        final com.parse.ParseConfig vipConfig = com.parse.ParseConfig.getCurrentConfig();
        // Falls back to false when there is no cached config or the key is unset.
        final boolean vipSystemEnabled = vipConfig != null && vipConfig.getBoolean("vip_system_enabled", false);
        VipBadgeHelper.applyVipBadge(activity.buttonVipBadge, object, vipSystemEnabled);

        // Partner presence indicator.
        activity.renderPartnerPresence(object);

        // Photo: ghost partners always get the default profile image.
        if (isGhostPartner) {
            Picasso.get()
                .load(R.drawable.profile_image)
                .into(activity.toolbarImageViewUserImage);
        } else if (userThumb == null || userThumb.equals("thumb") || userThumb.isEmpty()) {
            Picasso.get()
                .load(R.drawable.profile_image)
                .into(activity.toolbarImageViewUserImage);
        } else {
            Picasso.get()
                .load(userThumb)
                .into(activity.toolbarImageViewUserImage);
        }
    }
}
