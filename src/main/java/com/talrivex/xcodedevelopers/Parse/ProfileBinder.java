package com.talrivex.xcodedevelopers.Parse;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.Users.SearchPhotoPolicy;
import com.parse.ParseObject;
import com.squareup.picasso.Picasso;

/**
 * Fills a list row from a "users" profile: the name, the photo and, where the row has them, the
 * online and offline dots. Callers reset the name to "" and the photo to the placeholder before
 * fetching, and call this only for a profile that is still bound to the row.
 */
public final class ProfileBinder {

    private ProfileBinder() {}

    /**
     * Same as the short form, plus the presence dots: online only when user_status is "online"
     * and the user has not turned show_status off. Exactly one of the two dots is shown; a null
     * dot is skipped.
     */
    public static void bind(ParseObject profile, TextView name, ImageView photo,
                            ImageView onlineDot, ImageView offlineDot, boolean fullName) {
        bind(profile, name, photo, fullName);
        if (profile == null) return;
        boolean online = !isGhost(profile)
                && "online".equals(profile.getString("user_status"))
                && !"no".equals(profile.getString("show_status"));
        if (onlineDot != null) onlineDot.setVisibility(online ? View.VISIBLE : View.GONE);
        if (offlineDot != null) offlineDot.setVisibility(online ? View.GONE : View.VISIBLE);
    }

    /**
     * fullName false shows only the first word of user_name, as the chat header does. A deleted
     * or deactivated account shows "Deleted account" and the placeholder. The photo is the thumb,
     * else the full image; the sentinels "thumb"/"image" count as no photo.
     */
    public static void bind(ParseObject profile, TextView name, ImageView photo, boolean fullName) {
        if (profile == null) return;
        if (isGhost(profile)) {
            if (name != null) name.setText(R.string.deleted_account);
            if (photo != null) {
                Picasso.get().cancelRequest(photo);
                photo.setImageResource(R.drawable.profile_image);
            }
            return;
        }
        String userName = profile.getString("user_name");
        if (name != null && userName != null) {
            name.setText(fullName ? userName : userName.trim().split(" ")[0]);
        }
        if (photo == null) return;
        String url = SearchPhotoPolicy.pickPhotoUrl(profile.getString("user_image"), profile.getString("user_thumb"));
        if (url == null) {
            Picasso.get().cancelRequest(photo);
            photo.setImageResource(R.drawable.profile_image);
        } else {
            Picasso.get().load(url).placeholder(R.drawable.profile_image).error(R.drawable.profile_image).into(photo);
        }
    }

    /** deleted_at set, or blocked with a "deactivate" action: the same rule as the chat header. */
    private static boolean isGhost(ParseObject profile) {
        return profile.getDate("deleted_at") != null
                || ("blocked".equals(profile.getString("moderation_status"))
                && "deactivate".equals(profile.getString("last_moderation_action")));
    }
}
