package com.talrivex.xcodedevelopers.Profile;

import android.content.Context;

import com.talrivex.xcodedevelopers.Parse.AttributeMapper;
import com.talrivex.xcodedevelopers.R;
import com.parse.ParseObject;

/**
 * The profile detail fields shown by ProfileActivity and edited by ProfileEditActivity: the
 * users key, its title, how it is edited and, for choice fields, the parallel enum-key and label
 * arrays that AttributeMapper matches by index. Values are stored as strings.
 */
final class ProfileFields {

    static final int TEXT = 0;
    static final int CHOICE = 1;
    static final int HEIGHT = 2;
    static final int WEIGHT = 3;

    static final class Field {
        final String key;
        final int type;
        final int title;
        final int keysArray;
        final int valuesArray;
        final int viewRow;
        final int viewText;
        final int editRow;
        final int editText;

        Field(String key, int type, int title, int keysArray, int valuesArray,
              int viewRow, int viewText, int editRow, int editText) {
            this.key = key;
            this.type = type;
            this.title = title;
            this.keysArray = keysArray;
            this.valuesArray = valuesArray;
            this.viewRow = viewRow;
            this.viewText = viewText;
            this.editRow = editRow;
            this.editText = editText;
        }
    }

    private ProfileFields() {}

    private static Field choice(String key, int title, int keys, int values,
                                int viewRow, int viewText, int editRow, int editText) {
        return new Field(key, CHOICE, title, keys, values, viewRow, viewText, editRow, editText);
    }

    private static Field text(String key, int title, int viewRow, int viewText, int editRow, int editText) {
        return new Field(key, TEXT, title, 0, 0, viewRow, viewText, editRow, editText);
    }

    /** In screen order. */
    static Field[] all() {
        return new Field[]{
                choice("user_looking", R.string.looking_for, R.array.enum_keys_user_looking, R.array.string_array_user_looking,
                        R.id.linearLayoutProfileViewLooking, R.id.textViewProfileViewLooking, R.id.linearLayoutProfileEditLooking, R.id.textViewProfileEditLooking),
                choice("user_seeking", R.string.seeking_for, R.array.enum_keys_user_seeking, R.array.string_array_user_seeking,
                        R.id.linearLayoutProfileViewSeeking, R.id.textViewProfileViewSeeking, R.id.linearLayoutProfileEditSeeking, R.id.textViewProfileEditSeeking),
                choice("user_marital", R.string.marital_status, R.array.enum_keys_user_marital, R.array.string_array_user_marital,
                        R.id.linearLayoutProfileViewMarital, R.id.textViewProfileViewMarital, R.id.linearLayoutProfileEditMarital, R.id.textViewProfileEditMarital),
                choice("user_sexual", R.string.sexual_orientation, R.array.enum_keys_user_sexual, R.array.string_array_user_sexual,
                        R.id.linearLayoutProfileViewSexual, R.id.textViewProfileViewSexual, R.id.linearLayoutProfileEditSexual, R.id.textViewProfileEditSexual),
                new Field("user_height", HEIGHT, R.string.height, 0, 0,
                        R.id.linearLayoutProfileViewHeight, R.id.textViewProfileViewHeight, R.id.linearLayoutProfileEditHeight, R.id.textViewProfileEditHeight),
                new Field("user_weight", WEIGHT, R.string.weight, 0, 0,
                        R.id.linearLayoutProfileViewWeight, R.id.textViewProfileViewWeight, R.id.linearLayoutProfileEditWeight, R.id.textViewProfileEditWeight),
                choice("user_appearance", R.string.appearance, R.array.enum_keys_user_appearance, R.array.string_array_user_appearance,
                        R.id.linearLayoutProfileViewAppearance, R.id.textViewProfileViewAppearance, R.id.linearLayoutProfileEditAppearance, R.id.textViewProfileEditAppearance),
                choice("user_bodytype", R.string.body_type, R.array.enum_keys_user_bodytype, R.array.string_array_user_bodytype,
                        R.id.linearLayoutProfileViewBodytype, R.id.textViewProfileViewBodytype, R.id.linearLayoutProfileEditBodytype, R.id.textViewProfileEditBodytype),
                choice("user_bodyart", R.string.body_art, R.array.enum_keys_user_bodyart, R.array.string_array_user_bodyart,
                        R.id.linearLayoutProfileViewBodyart, R.id.textViewProfileViewBodyart, R.id.linearLayoutProfileEditBodyart, R.id.textViewProfileEditBodyart),
                choice("user_feature", R.string.best_feature, R.array.enum_keys_user_feature, R.array.string_array_user_feature,
                        R.id.linearLayoutProfileViewFeature, R.id.textViewProfileViewFeature, R.id.linearLayoutProfileEditFeature, R.id.textViewProfileEditFeature),
                choice("user_ethnicity", R.string.ethnicity, R.array.enum_keys_user_ethnicity, R.array.string_array_user_ethnicity,
                        R.id.linearLayoutProfileViewEthnicity, R.id.textViewProfileViewEthnicity, R.id.linearLayoutProfileEditEthnicity, R.id.textViewProfileEditEthnicity),
                choice("user_eyecolor", R.string.eye_color, R.array.enum_keys_user_eyecolor, R.array.string_array_user_eyecolor,
                        R.id.linearLayoutProfileViewEyecolor, R.id.textViewProfileViewEyecolor, R.id.linearLayoutProfileEditEyecolor, R.id.textViewProfileEditEyecolor),
                choice("user_eyewear", R.string.eye_wear, R.array.enum_keys_user_eyewear, R.array.string_array_user_eyewear,
                        R.id.linearLayoutProfileViewEyewear, R.id.textViewProfileViewEyewear, R.id.linearLayoutProfileEditEyewear, R.id.textViewProfileEditEyewear),
                choice("user_haircolor", R.string.hair_color, R.array.enum_keys_user_haircolor, R.array.string_array_user_haircolor,
                        R.id.linearLayoutProfileViewHaircolor, R.id.textViewProfileViewHaircolor, R.id.linearLayoutProfileEditHaircolor, R.id.textViewProfileEditHaircolor),
                choice("user_education", R.string.education, R.array.enum_keys_user_education, R.array.string_array_user_education,
                        R.id.linearLayoutProfileViewEducation, R.id.textViewProfileViewEducation, R.id.linearLayoutProfileEditEducation, R.id.textViewProfileEditEducation),
                choice("user_income", R.string.income, R.array.enum_keys_user_income, R.array.string_array_user_income,
                        R.id.linearLayoutProfileViewIncome, R.id.textViewProfileViewIncome, R.id.linearLayoutProfileEditIncome, R.id.textViewProfileEditIncome),
                choice("user_language", R.string.language, R.array.enum_keys_user_language, R.array.string_array_user_language,
                        R.id.linearLayoutProfileViewLanguage, R.id.textViewProfileViewLanguage, R.id.linearLayoutProfileEditLanguage, R.id.textViewProfileEditLanguage),
                choice("user_religion", R.string.religion, R.array.enum_keys_user_religion, R.array.string_array_user_religion,
                        R.id.linearLayoutProfileViewReligion, R.id.textViewProfileViewReligion, R.id.linearLayoutProfileEditReligion, R.id.textViewProfileEditReligion),
                choice("user_smoking", R.string.smoking, R.array.enum_keys_user_smoking, R.array.string_array_user_smoking,
                        R.id.linearLayoutProfileViewSmoking, R.id.textViewProfileViewSmoking, R.id.linearLayoutProfileEditSmoking, R.id.textViewProfileEditSmoking),
                choice("user_living", R.string.living, R.array.enum_keys_user_living, R.array.string_array_user_living,
                        R.id.linearLayoutProfileViewLiving, R.id.textViewProfileViewLiving, R.id.linearLayoutProfileEditLiving, R.id.textViewProfileEditLiving),
                choice("user_relocation", R.string.relocation, R.array.enum_keys_user_relocation, R.array.string_array_user_relocation,
                        R.id.linearLayoutProfileViewRelocation, R.id.textViewProfileViewRelocation, R.id.linearLayoutProfileEditRelocation, R.id.textViewProfileEditRelocation),
                choice("user_starsign", R.string.star_sign, R.array.enum_keys_user_starsign, R.array.string_array_user_starsign,
                        R.id.linearLayoutProfileViewStarsign, R.id.textViewProfileViewStarsign, R.id.linearLayoutProfileEditStarsign, R.id.textViewProfileEditStarsign),
                text("user_jobtitle", R.string.job_title,
                        R.id.linearLayoutProfileViewJobtitle, R.id.textViewProfileViewJobtitle, R.id.linearLayoutProfileEditJobtitle, R.id.textViewProfileEditJobtitle),
                text("user_company", R.string.company,
                        R.id.linearLayoutProfileViewCompany, R.id.textViewProfileViewCompany, R.id.linearLayoutProfileEditCompany, R.id.textViewProfileEditCompany),
                text("user_activities", R.string.activities,
                        R.id.linearLayoutProfileViewActivities, R.id.textViewProfileViewActivities, R.id.linearLayoutProfileEditActivities, R.id.textViewProfileEditActivities),
                text("user_interests", R.string.interests,
                        R.id.linearLayoutProfileViewInterests, R.id.textViewProfileViewInterests, R.id.linearLayoutProfileEditInterests, R.id.textViewProfileEditInterests),
                text("user_books", R.string.books,
                        R.id.linearLayoutProfileViewBooks, R.id.textViewProfileViewBooks, R.id.linearLayoutProfileEditBooks, R.id.textViewProfileEditBooks),
                text("user_movies", R.string.movies,
                        R.id.linearLayoutProfileViewMovies, R.id.textViewProfileViewMovies, R.id.linearLayoutProfileEditMovies, R.id.textViewProfileEditMovies),
                text("user_musics", R.string.musics,
                        R.id.linearLayoutProfileViewMusics, R.id.textViewProfileViewMusics, R.id.linearLayoutProfileEditMusics, R.id.textViewProfileEditMusics),
                text("user_tvshows", R.string.tv_shows,
                        R.id.linearLayoutProfileViewTvshows, R.id.textViewProfileViewTvshows, R.id.linearLayoutProfileEditTvshows, R.id.textViewProfileEditTvshows),
                text("user_sports", R.string.sports,
                        R.id.linearLayoutProfileViewSports, R.id.textViewProfileViewSports, R.id.linearLayoutProfileEditSports, R.id.textViewProfileEditSports),
        };
    }

    /** The stored value as text (numbers included), or null when unset or blank. */
    static String rawValue(ParseObject profile, String key) {
        Object value = profile != null ? profile.get(key) : null;
        if (value == null) return null;
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? null : text;
    }

    /** What the user reads for a stored value: the localised label, or the value with its unit. */
    static String display(Context context, Field field, String value) {
        if (value == null) return null;
        switch (field.type) {
            case CHOICE:
                return AttributeMapper.getLocalized(context, field.keysArray, field.valuesArray, value);
            case HEIGHT:
                return value + " " + context.getString(R.string.height_unit_cm);
            case WEIGHT:
                return value + " " + context.getString(R.string.weight_unit_kg);
            default:
                return value;
        }
    }
}
