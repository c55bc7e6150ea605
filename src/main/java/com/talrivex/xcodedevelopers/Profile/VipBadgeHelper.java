package com.talrivex.xcodedevelopers.Profile;

import android.view.View;

import java.util.Date;

/**
 * Shared VIP badge + "is VIP currently valid" logic for surfaces that
 * display another user's profile.
 *
 * No state is kept.
 */
public final class VipBadgeHelper {

    /**
     * Static helpers only; never instantiated.
     */
    private VipBadgeHelper() {}

    /**
     * Shows the badge when the gate is open, the {@code user_vip} flag is true
     * and the expire date is strictly later than {@code nowMs}; hides it
     * otherwise. Null profile or null date hide it.
     */
    public static void applyVipBadge(View badge, ProfileClass profile, boolean showGate, long nowMs) {
        if (badge == null) return;
        boolean show = false;
        if (showGate && profile != null && profile.isUser_vip()) {
            Date exp = profile.getUser_vip_expire_date();
            // An expiry equal to nowMs hides the badge. Example: exp 1000, now 1000 gives hidden.
            show = exp != null && exp.getTime() > nowMs;
        }
        badge.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Convenience overload using {@link System#currentTimeMillis()}. */
    public static void applyVipBadge(View badge, ProfileClass profile, boolean showGate) {
        applyVipBadge(badge, profile, showGate, System.currentTimeMillis());
    }

    // --- ParseObject overloads ---

    /**
     * VIP is "valid" when the {@code user_vip} flag is true AND the expire
     * date is strictly later than {@code nowMs}. Null-safe field reads.
     */
    public static boolean isVipValid(com.parse.ParseObject profile, long nowMs) {
        if (profile == null) return false;
        boolean vip = false;
        // A failed read counts as not VIP instead of throwing.
        try { vip = profile.getBoolean("user_vip"); } catch (Exception ignored) {}
        if (!vip) return false;
        Date exp = null;
        // A failed date read counts as no date, so VIP is not valid.
        try { exp = profile.getDate("user_vip_expire_date"); } catch (Exception ignored) {}
        if (exp == null) return false;
        return exp.getTime() > nowMs;
    }

    /** Convenience overload for ParseObject + {@link System#currentTimeMillis()}. */
    public static boolean isVipValid(com.parse.ParseObject profile) {
        return isVipValid(profile, System.currentTimeMillis());
    }

    /** Shows the badge when the gate is open and {@link #isVipValid(com.parse.ParseObject)} holds. */
    public static void applyVipBadge(View badge, com.parse.ParseObject profile, boolean showGate) {
        if (badge == null) return;
        boolean show = showGate && isVipValid(profile);
        badge.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
