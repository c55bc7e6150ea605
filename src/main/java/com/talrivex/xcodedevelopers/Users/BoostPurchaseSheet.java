/*
 * Bottom sheet that lets the user buy a timed boost at a price set by the backend. onViewCreated
 * seeds the fallback per-hour price, the maximum hours and the city-targeting switch from config,
 * then wires the radios and asks for a quote. Each quote may overwrite those three values and
 * re-sync the radios, and it records a total for the hours it was requested for. The buy button
 * sends that total only while it still matches the selected duration. A successful activation
 * notifies the listener and dismisses the sheet. A price-changed error drops the held quote and
 * fetches a new one.
 */
package com.talrivex.xcodedevelopers.Users;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivex.xcodedevelopers.Chats.BillingRepository;
import com.talrivex.xcodedevelopers.Chats.BillingViewModel;
import com.talrivex.xcodedevelopers.Extra.AnalyticsRepository;
import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.DateUtils;
import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.R;
import com.parse.ParseException;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Sheet that lets the user buy a timed Boost. Fallback pricing and max
 * duration are read from the app config and refreshed from the backend
 * quote, which is the amount the purchase sends. It talks only to
 * BillingViewModel, never to Parse directly.
 */
public class BoostPurchaseSheet extends BottomSheetDialogFragment {

    public static final String TAG = "BoostPurchaseSheet";
    private static final String ARG_CITY = "city";
    private static final String ARG_USERNAME = "username";
    private static final String ARG_PHOTO_URL = "photo_url";

    /**
     * Receives the raw result map of a successful activation, after the toast is shown and before
     * the sheet dismisses itself.
     */
    public interface OnBoostActivatedListener {
        void onBoostActivated(Map<String, Object> result);
    }

    /**
     * Each sheet instance creates its own view model; quote and purchase calls both go through it.
     */
    private final BillingViewModel billingViewModel = new BillingViewModel();
    private OnBoostActivatedListener listener;

    // Fallback pricing, replaced by the backend quote when it arrives.
    private int pricePerHour = 20;
    private int maxHours = 12;
    /**
     * Guards against double taps. It is set just before activateBoost and cleared in both
     * callbacks.
     */
    private boolean buying = false;

    /** Switch for city targeting from the config or the quote; only an explicit false turns it off. */
    private boolean citiesTargetingEnabled = true;

    /**
     * -1 means no quote is held. A quote counts only for the hours it was fetched for, so both
     * fields are checked together before buying and when choosing the displayed price.
     */
    private int quotedTotal = -1;
    private int quotedHours = -1;

    private RadioGroup durationGroup;
    private RadioButton citiesAllOption;
    private RadioButton citiesCurrentOption;
    private TextView priceLine;
    private TextView previewName;
    private CircleImageView previewAvatar;
    private Button buyButton;

    /** The city argument, trimmed; empty when missing. */
    private String argCity() {
        Bundle args = getArguments();
        String city = args != null ? args.getString(ARG_CITY, "") : "";
        return city != null ? city.trim() : "";
    }

    /** Whether the placement toggle should be offered for this city and config. */
    public static boolean isCityOptionAvailable(String city, Boolean citiesEnabled) {
        if (city == null) return false;
        String c = city.trim();
        if (c.isEmpty() || "ANY".equalsIgnoreCase(c) || "ANYWHERE".equalsIgnoreCase(c)) return false;
        return !Boolean.FALSE.equals(citiesEnabled);
    }

    /**
     * Keeps a length among the offered durations (1, 3, 6, 12) and within {@code maxHours};
     * anything else falls back to the default for that max.
     */
    public static int coerceDurationForMax(int requested, int maxHoursConfig) {
        // Examples: (6, 12) gives 6; (6, 4) gives 3 because 6 exceeds the cap; (2, 12) gives 3
        // because 2 is not offered; (12, 2) gives 1.
        boolean offered = requested == 1 || requested == 3 || requested == 6 || requested == 12;
        if (!offered || requested > maxHoursConfig) {
            return defaultHoursForMax(maxHoursConfig);
        }
        return requested;
    }

    /**
     * A cap of 1 or 2 gives 1; any cap of 3 or more gives 3.
     */
    public static int defaultHoursForMax(int maxHoursConfig) {
        // 3 hours when allowed; otherwise the shortest option.
        return maxHoursConfig >= 3 ? 3 : 1;
    }

    /**
     * Inverse of selectedHours. Any value other than 3, 6 or 12 maps to the one-hour radio,
     * matching selectedHours' default.
     */
    private static int durationOptionId(int hours) {
        if (hours == 3) return R.id.boostHours3;
        if (hours == 6) return R.id.boostHours6;
        if (hours == 12) return R.id.boostHours12;
        return R.id.boostHours1;
    }

    /**
     * Values are kept in the fragment arguments so they survive recreation. Null values are
     * allowed; argCity and onViewCreated read missing or null entries as empty.
     */
    public static BoostPurchaseSheet newInstance(String city,
                                                 String username,
                                                 String photoUrl) {
        BoostPurchaseSheet sheet = new BoostPurchaseSheet();
        Bundle args = new Bundle();
        args.putString(ARG_CITY, city);
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_PHOTO_URL, photoUrl);
        sheet.setArguments(args);
        return sheet;
    }

    /**
     * A plain field that is not in the arguments. After the system recreates the sheet it is null
     * until a caller sets it again, and the success path then skips the callback.
     */
    public void setOnBoostActivatedListener(OnBoostActivatedListener listener) {
        this.listener = listener;
    }

    /** The listener currently wired, if any. */
    public OnBoostActivatedListener getOnBoostActivatedListener() {
        return listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.boost_purchase_sheet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Seed fallback pricing from the config.
        try {
            // Only Number values are taken, and maxHours only when at least 1. Any exception
            // leaves the defaults of 20 coins per hour and 12 hours.
            Object perHour = BillingViewModel.getConfigValue("boost_price_coins_per_hour", 20);
            if (perHour instanceof Number) pricePerHour = ((Number) perHour).intValue();
            Object maxCfg = BillingViewModel.getConfigValue("boost_max_hours", 12);
            if (maxCfg instanceof Number && ((Number) maxCfg).intValue() >= 1) {
                maxHours = ((Number) maxCfg).intValue();
            }
        } catch (Exception e) {
            AppLog.w(TAG, "Falling back to default boost pricing", e);
        }

        durationGroup = view.findViewById(R.id.boostDurationGroup);
        citiesAllOption = view.findViewById(R.id.boostCitiesAll);
        citiesCurrentOption = view.findViewById(R.id.boostCitiesCurrent);
        priceLine = view.findViewById(R.id.boostPriceLine);
        previewName = view.findViewById(R.id.boostPreviewName);
        previewAvatar = view.findViewById(R.id.boostPreviewAvatar);
        buyButton = view.findViewById(R.id.boostBuyButton);

        String city = argCity();
        // A missing or non-Boolean config value leaves targeting on. The visibility sync must run
        // after the radio views are looked up.
        Object citiesFlag = null;
        try {
            citiesFlag = BillingViewModel.getConfigValue("boost_cities_enabled", null);
        } catch (Exception ignored) {
        }
        if (citiesFlag instanceof Boolean) citiesTargetingEnabled = (Boolean) citiesFlag;
        syncCityVisibility(city);

        Bundle args = getArguments();
        String username = args != null ? args.getString(ARG_USERNAME, "") : "";
        String photoUrl = args != null ? args.getString(ARG_PHOTO_URL, "") : "";
        previewName.setText(username != null ? username : "");
        // Without a photo URL the layout's own avatar stays; with one, Picasso shows the
        // placeholder until the image loads.
        if (photoUrl != null && !photoUrl.isEmpty()) {
            try {
                RequestCreator request = Picasso.get().load(photoUrl);
                request.placeholder(R.drawable.profile_image);
                request.into(previewAvatar);
            } catch (Exception e) {
                AppLog.w(TAG, "Preview photo load failed", e);
            }
        }

        // Hides durations above the configured cap and checks a permitted one before the change
        // listener is attached, so this initial check triggers no quote request.
        syncDurationVisibility();

        // Any later change of the checked radio, including a programmatic check from
        // syncDurationVisibility after a quote lowers the cap, requests a quote for the new hours.
        // The price line updates only when that quote returns.
        durationGroup.setOnCheckedChangeListener((group, checkedId) -> fetchQuote(selectedHours()));

        // No quote is held yet, so this shows the estimate, e.g. 20 coins × 3 hours = 60.
        refreshPrice();
        // Refresh with the backend quote right away so the visible price is the
        // quoted price, not just the local fallback.
        fetchQuote(selectedHours());

        AnalyticsRepository.getInstance().trackEngagementFunnelEvent(
                "boost_sheet_opened",
                "boost_sheet",
                "search_upsell",
                "search");

        buyButton.setOnClickListener(v -> {
            if (buying) return;
            final int hours = selectedHours();
            final List<String> cities = selectedCities();
            // Refuse to purchase until we hold a backend quote for the CURRENT
            // selection — never send a client-computed amount.
            if (quotedTotal < 0 || quotedHours != hours) {
                fetchQuote(hours);
                if (getContext() != null) {
                    Toast.makeText(getContext(), getString(R.string.boost_price_refreshing), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // The quoted total is captured here, so a quote arriving during the purchase does not
            // change the amount sent.
            final int total = quotedTotal;
            buying = true;
            buyButton.setEnabled(false);

            // An empty cities list means all cities. A single entry targets the current city.
            billingViewModel.activateBoost(hours, cities, total, new BillingRepository.BoostCallback() {
                @Override
                public void onBoostActivated(Map<String, Object> result) {
                    buying = false;
                    AnalyticsRepository.getInstance().trackMonetizationEvent(
                            "boost_activated",
                            "",
                            "",
                            "boost_sheet",
                            "search_upsell",
                            "search");
                    // The ISO endsAt is formatted for the locale. If that yields an empty string,
                    // the raw value is shown instead.
                    String endsAt = "";
                    if (result != null && result.get("endsAt") != null && getContext() != null) {
                        endsAt = DateUtils.formatDateTime(getContext(),
                                DateUtils.parseIsoOrNull(String.valueOf(result.get("endsAt"))));
                    }
                    if (endsAt.isEmpty() && result != null && result.get("endsAt") != null) {
                        endsAt = String.valueOf(result.get("endsAt"));
                    }

                    // Only an explicit TRUE selects the "already active until" message; otherwise
                    // the success message is used.
                    boolean alreadyActive = result != null && Boolean.TRUE.equals(result.get("alreadyActive"));
                    if (getContext() != null) {
                        int message = alreadyActive
                                ? R.string.boost_already_active_until
                                : R.string.boost_success;
                        Toast.makeText(getContext(), getString(message, endsAt), Toast.LENGTH_LONG).show();
                    }
                    if (listener != null) {
                        listener.onBoostActivated(result);
                    }
                    // The button is not re-enabled on success because the sheet closes. The
                    // state-loss variant avoids an exception if the callback arrives after state
                    // was saved.
                    dismissAllowingStateLoss();
                }

                @Override
                public void onError(ParseException e) {
                    buying = false;
                    buyButton.setEnabled(true);
                    // A null exception message becomes the string "null" here, which simply fails
                    // the check below.
                    String message = e != null ? String.valueOf(e.getMessage()) : "";
                    // Stale price: drop the quote and fetch a new one.
                    if (message.contains("BOOST_PRICE_CHANGED")) {
                        // Clearing the total blocks another tap from resending the stale amount
                        // until the new quote lands.
                        quotedTotal = -1;
                        fetchQuote(hours);
                    }
                    if (getContext() != null) {
                        Toast.makeText(getContext(), ErrorHelper.getErrorMessage(getContext(), e), Toast.LENGTH_LONG).show();
                    }
                }
            });
        });
    }

    /**
     * No checked radio (-1) or an unknown id counts as one hour.
     */
    private int selectedHours() {
        int id = durationGroup.getCheckedRadioButtonId();
        if (id == R.id.boostHours3) return 3;
        if (id == R.id.boostHours6) return 6;
        if (id == R.id.boostHours12) return 12;
        return 1;
    }

    /**
     * Empty unless the current-city radio is checked and the city is neither empty nor "ANY".
     */
    private List<String> selectedCities() {
        ArrayList<String> cities = new ArrayList<>();
        if (citiesCurrentOption != null && citiesCurrentOption.isChecked()) {
            String city = argCity();
            if (!city.isEmpty() && !"ANY".equalsIgnoreCase(city)) {
                cities.add(city);
            }
        }
        return cities;
    }

    private void syncCityVisibility(String city) {
        if (citiesCurrentOption == null || citiesAllOption == null) return;
        // When the option is unavailable, "all cities" is checked so a previously checked
        // current-city radio cannot leak into selectedCities().
        if (!isCityOptionAvailable(city, citiesTargetingEnabled)) {
            citiesCurrentOption.setVisibility(View.GONE);
            // “All cities” is implied; keep it selected so selectedCities() is empty.
            citiesAllOption.setChecked(true);
            return;
        }
        citiesCurrentOption.setVisibility(View.VISIBLE);
        citiesCurrentOption.setText(getString(R.string.boost_placement_my_city, city));
    }

    /** Hides duration radios above the live {@code maxHours} so the UI cannot request a forbidden length. */
    private void syncDurationVisibility() {
        if (durationGroup == null) return;
        View root = getView();
        if (root == null) return;
        // Example: cap 4 with 12 checked gives 3. The 12- and 6-hour radios are hidden and 3 is
        // checked, which fires the change listener and a new quote.
        int current = coerceDurationForMax(selectedHours(), maxHours);
        // Offer only hours the cap allows.
        if (maxHours >= 12) {
            root.findViewById(R.id.boostHours12).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.boostHours12).setVisibility(View.GONE);
        }
        if (maxHours >= 6) {
            root.findViewById(R.id.boostHours6).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.boostHours6).setVisibility(View.GONE);
        }
        if (maxHours >= 3) {
            root.findViewById(R.id.boostHours3).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.boostHours3).setVisibility(View.GONE);
        }
        int want = coerceDurationForMax(current, maxHours);
        if (durationGroup.getCheckedRadioButtonId() != durationOptionId(want)) {
            durationGroup.check(durationOptionId(want));
        }
    }

    /** Shows a locally‑computed estimate, replaced by the backend quote when available. */
    private void refreshPrice() {
        int hours = selectedHours();
        // The quote is used only when it was fetched for the current hours. Otherwise the estimate
        // is shown, e.g. 20 × 6 = 120.
        int shown = (quotedTotal >= 0 && quotedHours == hours) ? quotedTotal : pricePerHour * hours;
        priceLine.setText(getString(R.string.boost_price_line, shown, hours));
        buyButton.setText(getString(R.string.boost_buy_button, shown));
    }

    /** Asks the backend for the price; the purchase must match it. */
    private void fetchQuote(int hours) {
        // Responses can arrive out of order. Each one stores the hours it was requested for, so a
        // late quote for another duration is shown only as an estimate and is never bought with.
        billingViewModel.getBoostQuote(hours, new BillingRepository.BoostQuoteCallback() {
            @Override
            public void onQuote(Map<String, Object> quote) {
                // A quote arriving after the sheet is detached is dropped, since the views and
                // getString need an attached fragment.
                if (!isAdded() || quote == null) return;
                try {
                    Object perHour = quote.get("pricePerHour");
                    if (perHour instanceof Number) pricePerHour = ((Number) perHour).intValue();
                    // The cap is applied before the total. If the cap moves the selection, the
                    // total stored below no longer matches and buying waits for the next quote.
                    Object maxCfg = quote.get("maxHours");
                    if (maxCfg instanceof Number && ((Number) maxCfg).intValue() >= 1) {
                        maxHours = ((Number) maxCfg).intValue();
                        syncDurationVisibility();
                    }
                    Object citiesFlag = quote.get("citiesEnabled");
                    if (citiesFlag instanceof Boolean) {
                        citiesTargetingEnabled = (Boolean) citiesFlag;
                        syncCityVisibility(argCity());
                    }
                    Object total = quote.get("total");
                    if (total instanceof Number) {
                        quotedTotal = ((Number) total).intValue();
                        quotedHours = hours;
                    }
                } catch (Exception e) {
                    AppLog.w(TAG, "Quote parse failed, keeping cached price", e);
                }
                refreshPrice();
            }

            @Override
            public void onError(ParseException e) {
                // Keep the cached/fallback price; buying is gated on a fresh quote.
                AppLog.w(TAG, "Quote fetch failed, keeping cached price", e);
            }
        });
    }
}
