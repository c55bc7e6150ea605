/*
 * Bottom sheet that explains boosting and, from its button, hands off to a BoostPurchaseSheet.
 * City, username and photo URL travel in the fragment arguments set by newInstance. Opening the
 * view logs a monetization event. A click either shows a toast when the photo URL is blank, or
 * builds and shows the purchase sheet and then dismisses this one. The listener given to
 * setOnBoostActivatedListener is passed on through createPurchaseSheet, so an activation reported
 * by the purchase sheet reaches it.
 */
package com.talrivex.xcodedevelopers.Users;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.talrivex.xcodedevelopers.Extra.AnalyticsRepository;
import com.talrivex.xcodedevelopers.R;

import java.util.Map;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class BoostExplainerSheet extends BottomSheetDialogFragment {

    public static final String TAG = "BoostExplainerSheet";
    private static final String ARG_CITY = "city";
    private static final String ARG_USERNAME = "username";
    private static final String ARG_PHOTO_URL = "photo_url";

    public interface OnBoostActivatedListener {
        void onBoostActivated(Map<String, Object> metadata);
    }

    /**
     * Kept in a field, not in the arguments bundle.
     */
    private OnBoostActivatedListener activatedListener;

    public static BoostExplainerSheet newInstance(String city, String username, String photoUrl) {
        BoostExplainerSheet sheet = new BoostExplainerSheet();
        Bundle args = new Bundle();
        args.putString(ARG_CITY, city);
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_PHOTO_URL, photoUrl);
        sheet.setArguments(args);
        return sheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.boost_explainer_sheet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Logged each time the view is created.
        AnalyticsRepository.getInstance().trackMonetizationEvent(
                "boost_explainer_opened", "", "", "boost_sheet", "search_upsell", "search");

        Button ctaButton = view.findViewById(R.id.boostExplainerCta);

        ctaButton.setOnClickListener(v -> {
            Bundle args = getArguments();
            // Null arguments and missing keys both give an empty string.
            String city = args != null ? args.getString(ARG_CITY, "") : "";
            String username = args != null ? args.getString(ARG_USERNAME, "") : "";
            String photoUrl = args != null ? args.getString(ARG_PHOTO_URL, "") : "";

            // A blank URL such as "  " shows a toast and leaves this sheet open.
            if (photoUrl == null || photoUrl.trim().isEmpty()) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), getString(R.string.boost_needs_photo), Toast.LENGTH_LONG).show();
                }
                return;
            }

            // The listener is read at click time, so one set after the sheet is shown still takes
            // effect.
            BoostPurchaseSheet purchaseSheet = createPurchaseSheet(
                    city,
                    username,
                    photoUrl,
                    activatedListener);
            if (getParentFragmentManager() != null) {
                purchaseSheet.show(getParentFragmentManager(), "BoostPurchaseSheet");
            }
            // Dismissing with state loss allowed avoids an exception if the click comes after
            // state has been saved.
            dismissAllowingStateLoss();
        });
    }

    public void setOnBoostActivatedListener(OnBoostActivatedListener listener) {
        this.activatedListener = listener;
    }

    /**
     * Wraps the listener in a lambda that checks for null only when activation happens, so the
     * purchase sheet always gets a non-null listener and a null one makes activation do nothing.
     */
    public static BoostPurchaseSheet createPurchaseSheet(
            String city, String username, String photoUrl, OnBoostActivatedListener listener) {
        BoostPurchaseSheet sheet = BoostPurchaseSheet.newInstance(city, username, photoUrl);
        sheet.setOnBoostActivatedListener(metadata -> {
            if (listener != null) {
                listener.onBoostActivated(metadata);
            }
        });
        return sheet;
    }
}
