package com.talrivex.xcodedevelopers.Profile;

import androidx.annotation.StringRes;

import com.talrivex.xcodedevelopers.R;

/**
 * Chooses the subscription header copy: purchase-oriented strings for the
 * premium upsell entry, the generic subscription header for all other sources.
 */
public final class SubscriptionHeaderPolicy {

    private SubscriptionHeaderPolicy() {
    }

    /** String constant for the premium upsell entry source. */
    public static final String SOURCE_PREMIUM_ENTRY = "premium_entry";

    /** True when the host wants purchase-oriented headline copy. */
    public static boolean isPurchaseFraming(String source) {
        // Exact, case-sensitive match. Null or any other source gets the generic copy.
        return SOURCE_PREMIUM_ENTRY.equals(source);
    }

    @StringRes
    public static int resolveTitleRes(String source) {
        return isPurchaseFraming(source)
                ? R.string.subscription_title_purchase
                : R.string.subscription_title;
    }

    @StringRes
    public static int resolveDescriptionRes(String source) {
        return isPurchaseFraming(source)
                ? R.string.subscription_description_purchase
                : R.string.subscription_description;
    }
}
