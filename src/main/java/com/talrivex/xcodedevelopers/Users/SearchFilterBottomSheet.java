/*
 * Edits the search filters (city, age range, gender, photos-only, sort) and keeps them in the
 * "pref" SharedPreferences file under the PREF_* keys. When the view is created, the widgets are
 * filled from the stored values. Apply writes all values plus the customized and explicit-sort
 * flags, while Reset removes them. Both buttons then dismiss the sheet and notify the listener so
 * the caller can reload. The static getHasPhoto and getSortBy let other code read the same keys
 * without showing the sheet.
 */
package com.talrivex.xcodedevelopers.Users;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrivex.xcodedevelopers.Extra.AnalyticsRepository;
import com.talrivex.xcodedevelopers.R;

import java.util.HashMap;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Search sorting / filtering.
 * Stored in {@code pref}.
 */
public class SearchFilterBottomSheet extends BottomSheetDialogFragment {

    public static final String TAG = "SearchFilterBottomSheet";

    /**
     * City and both ages are stored as the trimmed text typed by the user, with no validation, so
     * they may be empty or non-numeric.
     */
    public static final String PREF_CITY = "search_filter_city";
    public static final String PREF_MIN_AGE = "search_filter_min_age";
    public static final String PREF_MAX_AGE = "search_filter_max_age";
    /** ANY, MALE, FEMALE */
    public static final String PREF_GENDER = "search_filter_gender";
    public static final String PREF_PHOTOS_ONLY = "search_filter_photos_only";
    /** "online" | "recent" */
    public static final String PREF_SORT = "search_filter_sort";
    /**
     * Written true by Apply and false by Reset, which leaves the key present instead of removing
     * it.
     */
    public static final String PREF_CUSTOMIZED = "search_filter_customized";
    /**
     * True only after the user has explicitly picked a sort by tapping "Apply"
     * in this sheet. Without this flag a stored {@code "online"} falls back to
     * {@code "recent"}.
     */
    public static final String PREF_SORT_EXPLICIT = "search_filter_sort_explicit";

    public static final String HAS_PHOTO_ANY = "ANY";
    public static final String HAS_PHOTO_YES = "yes";

    public static final String SORT_ONLINE = "online";
    public static final String SORT_RECENT = "recent";

    public interface OnFiltersAppliedListener {
        void onFiltersApplied();
    }

    private EditText editTextCity;
    private EditText editTextMinAge;
    private EditText editTextMaxAge;
    private Spinner spinnerGender;
    private CheckBox checkBoxPhotosOnly;
    private Spinner spinnerSort;

    /**
     * Called after dismiss on both Apply and Reset; null means nobody is told.
     */
    private OnFiltersAppliedListener listener;

    public void setOnFiltersAppliedListener(OnFiltersAppliedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_filter_bottom_sheet, container, false);

        editTextCity = view.findViewById(R.id.editTextFilterCity);
        editTextMinAge = view.findViewById(R.id.editTextFilterMinAge);
        editTextMaxAge = view.findViewById(R.id.editTextFilterMaxAge);
        spinnerGender = view.findViewById(R.id.spinnerFilterGender);
        checkBoxPhotosOnly = view.findViewById(R.id.checkBoxFilterPhotosOnly);
        spinnerSort = view.findViewById(R.id.spinnerFilterSort);
        Button buttonApply = view.findViewById(R.id.buttonFilterApply);
        TextView textViewReset = view.findViewById(R.id.textViewFilterReset);

        // Item order fixes the indexes 0 = any, 1 = male, 2 = female. loadCurrentValues and
        // saveValues depend on that mapping.
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item,
                new String[]{
                        getString(R.string.search_filter_gender_any),
                        getString(R.string.search_filter_gender_male),
                        getString(R.string.search_filter_gender_female)
                });
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGender.setAdapter(genderAdapter);

        // Index 0 is online and 1 is recent, which saveValues and loadCurrentValues rely on.
        ArrayAdapter<String> sortAdapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item,
                new String[]{
                        getString(R.string.search_filter_sort_online),
                        getString(R.string.search_filter_sort_recent)
                });
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSort.setAdapter(sortAdapter);

        // Runs after both adapters are set, because setSelection needs the spinner items to exist.
        loadCurrentValues();

        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving comes before dismiss, while the fragment is still attached. prefs()
                // returns null without a context, and the save would then be skipped silently.
                saveValues();
                HashMap<String, Object> params = new HashMap<>();
                params.put("source", "search");
                AnalyticsRepository.getInstance().trackEvent("search_filter_applied", params);
                dismiss();
                // Notified after dismissing so the caller reloads with the values just written.
                if (listener != null) {
                    listener.onFiltersApplied();
                }
            }
        });

        textViewReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset also fires onFiltersApplied, so the caller reloads with the default
                // filters.
                resetValues();
                dismiss();
                if (listener != null) {
                    listener.onFiltersApplied();
                }
            }
        });

        return view;
    }

    /**
     * Returns null when the fragment has no context, and every caller then returns without reading
     * or writing.
     */
    private SharedPreferences prefs() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    private void loadCurrentValues() {
        SharedPreferences p = prefs();
        if (p == null) {
            return;
        }

        String city = p.getString(PREF_CITY, "");
        editTextCity.setText(city != null ? city : "");

        String minAge = p.getString(PREF_MIN_AGE, "");
        String maxAge = p.getString(PREF_MAX_AGE, "");
        editTextMinAge.setText(minAge != null ? minAge : "");
        editTextMaxAge.setText(maxAge != null ? maxAge : "");

        // Any stored value other than MALE or FEMALE, including a missing one, selects index 0
        // (any).
        String gender = p.getString(PREF_GENDER, "ANY");
        if ("MALE".equals(gender)) {
            spinnerGender.setSelection(1);
        } else if ("FEMALE".equals(gender)) {
            spinnerGender.setSelection(2);
        } else {
            spinnerGender.setSelection(0);
        }

        checkBoxPhotosOnly.setChecked(p.getBoolean(PREF_PHOTOS_ONLY, false));

        // Goes through getSortBy, so a stored "online" without the explicit flag is shown as
        // recent (index 1).
        String sort = getSortBy(p);
        spinnerSort.setSelection(SORT_RECENT.equals(sort) ? 1 : 0);
    }

    private void saveValues() {
        SharedPreferences p = prefs();
        if (p == null) {
            return;
        }

        String gender;
        // The default branch also covers INVALID_POSITION (-1) when nothing is selected, and saves
        // "ANY".
        switch (spinnerGender.getSelectedItemPosition()) {
            case 1:
                gender = "MALE";
                break;
            case 2:
                gender = "FEMALE";
                break;
            case 0:
            default:
                gender = "ANY";
                break;
        }

        // One editor commits every key together; apply() updates memory at once and writes to disk
        // later. PREF_SORT_EXPLICIT is set to true so getSortBy will honour a saved "online".
        p.edit()
                .putBoolean(PREF_CUSTOMIZED, true)
                .putString(PREF_CITY, editTextCity.getText().toString().trim())
                .putString(PREF_MIN_AGE, editTextMinAge.getText().toString().trim())
                .putString(PREF_MAX_AGE, editTextMaxAge.getText().toString().trim())
                .putString(PREF_GENDER, gender)
                .putBoolean(PREF_PHOTOS_ONLY, checkBoxPhotosOnly.isChecked())
                .putString(PREF_SORT, spinnerSort.getSelectedItemPosition() == 1 ? SORT_RECENT : SORT_ONLINE)
                .putBoolean(PREF_SORT_EXPLICIT, true)
                .apply();
    }

    private void resetValues() {
        SharedPreferences p = prefs();
        if (p == null) {
            return;
        }
        // After removal every getter falls back to its default: empty city and ages, ANY gender,
        // photos-only off and recent sort.
        p.edit()
                .putBoolean(PREF_CUSTOMIZED, false)
                .remove(PREF_CITY)
                .remove(PREF_MIN_AGE)
                .remove(PREF_MAX_AGE)
                .remove(PREF_GENDER)
                .remove(PREF_PHOTOS_ONLY)
                .remove(PREF_SORT)
                .remove(PREF_SORT_EXPLICIT)
                .apply();
    }

    /**
     * Returns {@link #HAS_PHOTO_YES} when the photos-only filter is set, else {@link #HAS_PHOTO_ANY}.
     */
    public static String getHasPhoto(SharedPreferences preferences) {
        // Null preferences, or a missing key, give HAS_PHOTO_ANY.
        if (preferences != null && preferences.getBoolean(PREF_PHOTOS_ONLY, false)) {
            return HAS_PHOTO_YES;
        }
        return HAS_PHOTO_ANY;
    }

    /**
     * Returns the sort value for the persisted search preferences, honouring
     * {@link #SORT_ONLINE} only once it was picked explicitly (see {@link #PREF_SORT_EXPLICIT}).
     */
    public static String getSortBy(SharedPreferences preferences) {
        if (preferences == null) {
            return SORT_RECENT;
        }
        // With no stored sort, the default is recent.
        String stored = preferences.getString(PREF_SORT, SORT_RECENT);
        boolean explicit = preferences.getBoolean(PREF_SORT_EXPLICIT, false);
        // A stored "online" without the explicit flag falls back to "recent".
        if (SORT_ONLINE.equals(stored) && !explicit) {
            return SORT_RECENT;
        }
        // Any stored value other than "online" or "recent", such as "" or an unknown word,
        // resolves to recent.
        return SORT_ONLINE.equals(stored) ? SORT_ONLINE : SORT_RECENT;
    }
}
