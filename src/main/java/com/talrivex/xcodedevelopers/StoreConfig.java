/*
 * Static helpers for store-dependent features: the referral share link, the install referrer
 * reader, the billing provider, the rate-app action and the update prompt. Each call to the
 * factory methods builds a new object.
 */
package com.talrivex.xcodedevelopers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talrivex.xcodedevelopers.Billing.BillingProvider;
import com.talrivex.xcodedevelopers.Billing.DirectBillingProvider;
import com.talrivex.xcodedevelopers.Extra.ReferrerReader;
import com.talrivex.xcodedevelopers.Extra.StoreReferrerReader;

public final class StoreConfig {

    private StoreConfig() {
    }

    /** Referral share URL built from the server config template. */
    public static String getReferralShareUrl(Context context, String referralCode) {
        com.parse.ParseConfig config = com.parse.ParseConfig.getCurrentConfig();
        // Every {CODE} in the template is replaced; for example, a template ending in ref={CODE}
        // with code AB12 ends in ref=AB12. The fallback template is used when the key is missing
        // from the cached config.
        String template = config.getString("referral_share_url_template", "https://downloads.example/download?ref={CODE}");
        return template.replace("{CODE}", referralCode);
    }

    public static ReferrerReader createReferrerReader() {
        return new StoreReferrerReader();
    }

    public static BillingProvider getBillingProvider(Fragment fragment, BillingProvider.BillingCallback callback) {
        return new DirectBillingProvider(fragment, callback);
    }

    /** Opens a web search for the app so the user can leave feedback. */
    public static void rateApp(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.google.com/search?q=" + context.getString(R.string.app_name) + " app"));
            // NEW_TASK lets a non-Activity context, such as the application context, start the
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
             Toast.makeText(context, "Please search for \"" + context.getString(R.string.app_name) + "\" on Google to leave feedback.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing in this build.
     */
    public static void openStoreForUpdate(Context context) {
        // Intentionally empty.
    }
}
