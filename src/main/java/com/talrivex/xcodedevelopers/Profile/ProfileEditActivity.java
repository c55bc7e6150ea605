package com.talrivex.xcodedevelopers.Profile;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.talrivex.xcodedevelopers.BaseActivity;
import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.DialogGuards;
import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.Feeds.FeedRepository;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.Swipe.SwipePhotoPolicy;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Edits the signed-in user's own profile: the main photo, the cover photos and the detail
 * fields, each saved on its own as soon as it is chosen. A long press on a hideable field hides
 * it from other viewers (hidden_fields).
 */
public class ProfileEditActivity extends BaseActivity {

    private static final String TAG = "ProfileEditActivity";

    /** Cover slots Zero..Eight. An empty slot holds the sentinel "cover". */
    private static final String[] COVER_FIELDS = {"user_cover", "user_cover1", "user_cover2", "user_cover3",
            "user_cover4", "user_cover5", "user_cover6", "user_cover7", "user_cover8"};
    private static final int PHOTO_MAX_SIZE = 1080;
    private static final int HEIGHT_MIN = 120, HEIGHT_MAX = 230, WEIGHT_MIN = 35, WEIGHT_MAX = 200;

    private final ProfileViewModel profileViewModel = new ProfileViewModel();
    private final ProfileFields.Field[] fields = ProfileFields.all();

    private String currentUid;
    private ParseObject profileObject;
    private Set<String> hiddenFields = new HashSet<>();
    /** The hidden set of the latest toggle sent; null when none is waiting on the server. */
    private Set<String> requestedHiddenFields;

    private ImageView imageViewProfileEditMainAvatar;
    private ImageView[] coverImages;
    private View[] coverAdds;
    private View[] coverRemoves;
    private TextView textViewProfileEditAbout;

    /** The photo field and view the running image pick is for. */
    private String pendingField;
    private ImageView pendingTarget;

    private final ActivityResultLauncher<String> pickImage =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onImagePicked);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_edit_activity);

        Toolbar toolbar = findViewById(R.id.toolbarProfileEditToolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.edit_profile);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            finish();
            return;
        }
        currentUid = user.getObjectId();

        imageViewProfileEditMainAvatar = findViewById(R.id.imageViewProfileEditMainAvatar);
        imageViewProfileEditMainAvatar.setOnClickListener(v -> pickPhoto("user_image", imageViewProfileEditMainAvatar));
        findViewById(R.id.textViewProfileEditChangeAvatar).setOnClickListener(v -> pickPhoto("user_image", imageViewProfileEditMainAvatar));

        coverImages = new ImageView[]{findViewById(R.id.imageViewProfileEditCoverZero), findViewById(R.id.imageViewProfileEditCoverOne),
                findViewById(R.id.imageViewProfileEditCoverTwo), findViewById(R.id.imageViewProfileEditCoverThree),
                findViewById(R.id.imageViewProfileEditCoverFour), findViewById(R.id.imageViewProfileEditCoverFive),
                findViewById(R.id.imageViewProfileEditCoverSix), findViewById(R.id.imageViewProfileEditCoverSeven),
                findViewById(R.id.imageViewProfileEditCoverEight)};
        coverAdds = new View[]{findViewById(R.id.imageViewProfileEditCoverZeroAdd), findViewById(R.id.imageViewProfileEditCoverOneAdd),
                findViewById(R.id.imageViewProfileEditCoverTwoAdd), findViewById(R.id.imageViewProfileEditCoverThreeAdd),
                findViewById(R.id.imageViewProfileEditCoverFourAdd), findViewById(R.id.imageViewProfileEditCoverFiveAdd),
                findViewById(R.id.imageViewProfileEditCoverSixAdd), findViewById(R.id.imageViewProfileEditCoverSevenAdd),
                findViewById(R.id.imageViewProfileEditCoverEightAdd)};
        coverRemoves = new View[]{findViewById(R.id.imageViewProfileEditCoverZeroRemove), findViewById(R.id.imageViewProfileEditCoverOneRemove),
                findViewById(R.id.imageViewProfileEditCoverTwoRemove), findViewById(R.id.imageViewProfileEditCoverThreeRemove),
                findViewById(R.id.imageViewProfileEditCoverFourRemove), findViewById(R.id.imageViewProfileEditCoverFiveRemove),
                findViewById(R.id.imageViewProfileEditCoverSixRemove), findViewById(R.id.imageViewProfileEditCoverSevenRemove),
                findViewById(R.id.imageViewProfileEditCoverEightRemove)};
        for (int i = 0; i < COVER_FIELDS.length; i++) {
            final int slot = i;
            coverImages[i].setOnClickListener(v -> pickPhoto(COVER_FIELDS[slot], coverImages[slot]));
            coverAdds[i].setOnClickListener(v -> pickPhoto(COVER_FIELDS[slot], coverImages[slot]));
            coverRemoves[i].setOnClickListener(v -> removeCover(slot));
        }

        textViewProfileEditAbout = findViewById(R.id.textViewProfileEditAbout);
        textViewProfileEditAbout.setOnClickListener(v ->
                editText("user_about", R.string.about_me, ProfileFields.rawValue(profileObject, "user_about"), true));
        for (ProfileFields.Field field : fields) {
            View row = findViewById(field.editRow);
            row.setOnClickListener(v -> editField(field));
            if (ProfileVisibility.isHideable(field.key)) {
                row.setOnLongClickListener(v -> {
                    toggleHidden(field);
                    return true;
                });
            }
        }

        loadProfile();
    }

    private void loadProfile() {
        profileViewModel.getProfileById(currentUid, new UserRepository.ProfileCallback() {
            @Override
            public void onProfileLoaded(ParseObject profile) {
                if (isFinishing() || isDestroyed() || profile == null) return;
                profileObject = profile;
                hiddenFields = new HashSet<>(ProfileVisibility.parseHiddenFields(profile));
                renderImages();
                renderDetails();
            }

            @Override
            public void onError(ParseException e) {
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(ProfileEditActivity.this, ErrorHelper.getErrorMessage(ProfileEditActivity.this, e),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    // ── Rendering ────────────────────────────────────────────────────────────────

    private void renderImages() {
        String image = profileObject.getString("user_image");
        if (SwipePhotoPolicy.isUsableUrl(image)) {
            Picasso.get().load(image.trim()).placeholder(R.drawable.profile_image)
                    .error(R.drawable.profile_image).into(imageViewProfileEditMainAvatar);
        } else {
            imageViewProfileEditMainAvatar.setImageResource(R.drawable.profile_image);
        }
        for (int i = 0; i < COVER_FIELDS.length; i++) {
            String cover = profileObject.getString(COVER_FIELDS[i]);
            if (SwipePhotoPolicy.isUsableUrl(cover)) {
                Picasso.get().load(cover.trim()).placeholder(R.drawable.profile_image)
                        .error(R.drawable.profile_image).into(coverImages[i]);
            } else {
                coverImages[i].setImageResource(R.drawable.profile_image);
            }
        }
        updateCoverControls();
    }

    /** Add shows on an empty slot, Remove on a filled one. */
    private void updateCoverControls() {
        for (int i = 0; i < COVER_FIELDS.length; i++) {
            boolean filled = SwipePhotoPolicy.isUsableUrl(profileObject.getString(COVER_FIELDS[i]));
            coverAdds[i].setVisibility(filled ? View.GONE : View.VISIBLE);
            coverRemoves[i].setVisibility(filled ? View.VISIBLE : View.GONE);
        }
    }

    private void renderDetails() {
        String about = ProfileFields.rawValue(profileObject, "user_about");
        textViewProfileEditAbout.setText(about != null ? about : getString(R.string.not_applicable));
        for (ProfileFields.Field field : fields) {
            renderField(field);
        }
    }

    private void renderField(ProfileFields.Field field) {
        TextView text = findViewById(field.editText);
        String value = ProfileFields.display(this, field, ProfileFields.rawValue(profileObject, field.key));
        String shown = value != null ? value : getString(R.string.not_applicable);
        if (hiddenFields.contains(field.key)) {
            shown = shown + " · " + getString(R.string.field_visibility_hidden_badge);
        }
        text.setText(shown);
    }

    // ── Detail fields ────────────────────────────────────────────────────────────

    private void editField(ProfileFields.Field field) {
        if (profileObject == null) return;
        String current = ProfileFields.rawValue(profileObject, field.key);
        switch (field.type) {
            case ProfileFields.CHOICE:
                String[] keys = getResources().getStringArray(field.keysArray);
                String[] labels = getResources().getStringArray(field.valuesArray);
                int checked = current != null ? Arrays.asList(keys).indexOf(current) : -1;
                new AlertDialog.Builder(this, R.style.DialogTheme)
                        .setTitle(field.title)
                        .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                            dialog.dismiss();
                            if (which >= 0 && which < keys.length) saveField(field.key, keys[which]);
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
            case ProfileFields.HEIGHT:
                editNumber(field, current, HEIGHT_MIN, HEIGHT_MAX, 170);
                break;
            case ProfileFields.WEIGHT:
                editNumber(field, current, WEIGHT_MIN, WEIGHT_MAX, 70);
                break;
            default:
                editText(field.key, field.title, current, false);
                break;
        }
    }

    private void editText(String key, int title, String current, boolean multiLine) {
        if (profileObject == null) return;
        View view = getLayoutInflater().inflate(R.layout.dialog_input, null);
        EditText input = view.findViewById(R.id.editTextProfileEditInput);
        if (multiLine) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        input.setText(current != null ? current : "");
        input.setSelection(input.getText().length());
        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.save, (dialog, which) ->
                        saveField(key, input.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** A slider over [min, max]; SeekBar has no minimum below API 26, so progress is an offset. */
    private void editNumber(ProfileFields.Field field, String current, int min, int max, int fallback) {
        View view = getLayoutInflater().inflate(R.layout.dialog_seekbar, null);
        SeekBar seekBar = view.findViewById(R.id.seekbarProfileEditSeekbarSlider);
        TextView valueText = view.findViewById(R.id.textViewProfileEditSeekbarLeft);
        TextView maxText = view.findViewById(R.id.textViewProfileEditSeekbarRight);
        int start = fallback;
        try {
            if (current != null) start = Math.round(Float.parseFloat(current));
        } catch (NumberFormatException e) {
            AppLog.w(TAG, "Stored " + field.key + " is not a number: " + current);
        }
        start = Math.max(min, Math.min(max, start));
        seekBar.setMax(max - min);
        seekBar.setProgress(start - min);
        valueText.setText(ProfileFields.display(this, field, String.valueOf(start)));
        maxText.setText(ProfileFields.display(this, field, String.valueOf(max)));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                valueText.setText(ProfileFields.display(ProfileEditActivity.this, field, String.valueOf(progress + min)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle(field.title)
                .setView(view)
                .setPositiveButton(R.string.save, (dialog, which) ->
                        saveField(field.key, String.valueOf(seekBar.getProgress() + min)))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void saveField(String key, String value) {
        Map<String, Object> updates = new HashMap<>();
        updates.put(key, value);
        saveUpdates(updates, this::renderDetails);
    }

    /** Flips the field in hidden_fields, stored as a sorted comma-separated list. */
    private void toggleHidden(ProfileFields.Field field) {
        if (profileObject == null) return;
        final Set<String> next = ProfileVisibility.flippedHiddenSet(
                requestedHiddenFields != null ? requestedHiddenFields : hiddenFields, field.key);
        requestedHiddenFields = next;
        Map<String, Object> updates = new HashMap<>();
        updates.put("hidden_fields", TextUtils.join(",", new TreeSet<>(next)));
        saveUpdates(updates, () -> {
            hiddenFields = next;
            if (requestedHiddenFields == next) requestedHiddenFields = null;
            renderField(field);
            Toast.makeText(this, next.contains(field.key) ? R.string.field_visibility_hide_description
                    : R.string.field_visibility_show_description, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Writes the fields; on success they are copied into the loaded profile, the cached profile is
     * dropped so other screens read the new values, and onSaved runs.
     */
    private void saveUpdates(final Map<String, Object> updates, final Runnable onSaved) {
        profileViewModel.updateProfile(currentUid, updates, new UserRepository.ProfileCallback() {
            @Override
            public void onProfileLoaded(ParseObject ignored) {
                if (isFinishing() || isDestroyed()) return;
                for (Map.Entry<String, Object> entry : updates.entrySet()) {
                    profileObject.put(entry.getKey(), entry.getValue());
                }
                ParseUtilities.evictProfile(currentUid);
                onSaved.run();
            }

            @Override
            public void onError(ParseException e) {
                if (isFinishing() || isDestroyed()) return;
                // A refused toggle leaves the next one to start again from the stored set.
                if (updates.containsKey("hidden_fields")) requestedHiddenFields = null;
                Toast.makeText(ProfileEditActivity.this, ErrorHelper.getErrorMessage(ProfileEditActivity.this, e),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ── Photos ───────────────────────────────────────────────────────────────────

    private void pickPhoto(String field, ImageView target) {
        if (profileObject == null) return;
        pendingField = field;
        pendingTarget = target;
        pickImage.launch("image/*");
    }

    private void removeCover(int slot) {
        if (profileObject == null) return;
        Map<String, Object> updates = new HashMap<>();
        updates.put(COVER_FIELDS[slot], "cover");
        saveUpdates(updates, () -> {
            coverImages[slot].setImageResource(R.drawable.profile_image);
            updateCoverControls();
        });
    }

    /**
     * Uploads the picked photo as a JPEG no larger than PHOTO_MAX_SIZE, then stores its URL in the
     * pending field (the main photo also sets user_thumb, so lists stop showing the old one).
     */
    private void onImagePicked(Uri uri) {
        if (uri == null || pendingField == null) return;
        final String field = pendingField;
        final ImageView target = pendingTarget;
        pendingField = null;
        pendingTarget = null;
        final Bitmap bitmap = decodeScaled(uri);
        if (bitmap == null) {
            Toast.makeText(this, R.string.something_went_wrong_please_try_again, Toast.LENGTH_SHORT).show();
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.uploading_photo));
        progressDialog.setCancelable(false);
        progressDialog.show();
        profileViewModel.uploadFile(field + "_" + System.currentTimeMillis() + ".jpg", out.toByteArray(),
                new UserRepository.FileUploadCallback() {
                    @Override
                    public void onSuccess(String fileUrl) {
                        Map<String, Object> updates = new HashMap<>();
                        updates.put(field, fileUrl);
                        if ("user_image".equals(field)) updates.put("user_thumb", fileUrl);
                        profileViewModel.setProfile(currentUid, updates, new PhotoSavedCallback(
                                ProfileEditActivity.this, updates, target, bitmap, progressDialog));
                    }

                    @Override
                    public void onError(ParseException e) {
                        DialogGuards.dismiss(progressDialog);
                        if (isFinishing() || isDestroyed()) return;
                        Toast.makeText(ProfileEditActivity.this, ErrorHelper.getErrorMessage(ProfileEditActivity.this, e),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Called on the UI thread once a photo URL is stored. Unless the user stopped sharing feeds
     * (show_feeds "no"), the new photo is also posted to the matches' feeds.
     */
    void onPhotoSaved(Map<String, Object> updates) {
        if (profileObject == null) return;
        for (Map.Entry<String, Object> entry : updates.entrySet()) {
            profileObject.put(entry.getKey(), entry.getValue());
        }
        ParseUtilities.evictProfile(currentUid);
        updateCoverControls();
        if ("no".equals(profileObject.getString("show_feeds"))) return;
        for (String field : COVER_FIELDS) {
            if (updates.containsKey(field)) postFeed(field, (String) updates.get(field));
        }
        if (updates.containsKey("user_image")) postFeed("user_image", (String) updates.get("user_image"));
    }

    private void postFeed(String field, String url) {
        FeedRepository.getInstance().createFeed(currentUid, url, field, null);
    }

    private Bitmap decodeScaled(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (bounds.outWidth / (options.inSampleSize * 2) >= PHOTO_MAX_SIZE
                    && bounds.outHeight / (options.inSampleSize * 2) >= PHOTO_MAX_SIZE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) return null;
            int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longest <= PHOTO_MAX_SIZE) return bitmap;
            float scale = PHOTO_MAX_SIZE / (float) longest;
            return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        } catch (Exception e) {
            AppLog.e(TAG, "Picked image could not be read", e);
            return null;
        }
    }

    /**
     * Completion callback of storing an uploaded photo's URL (ProfileViewModel.setProfile) in
     * ProfileEditActivity. Both outcomes dismiss the progress dialog on the UI thread; success goes
     * through CallbackDispatchRunnable branch 1 with the picked bitmap.
     */
    static class PhotoSavedCallback implements UserRepository.ProfileCallback
    {
        final ProfileEditActivity activity;
        final Map<String, Object> updates;
        final ImageView target;
        final Bitmap bitmap;
        final ProgressDialog progressDialog;

        PhotoSavedCallback(ProfileEditActivity activity, Map<String, Object> updates,
                           ImageView target, Bitmap picked, ProgressDialog progressDialog)
        {
            this.activity = activity;
            this.updates = updates;
            this.target = target;
            bitmap = picked;
            this.progressDialog = progressDialog;
        }

        /** Runs on the UI thread: the photo is stored, so the slot shows the picked bitmap. */
        static void dispatchPhotoSaved(PhotoSavedCallback callback, Bitmap bitmap)
        {
            DialogGuards.dismiss(callback.progressDialog);
            if (callback.activity.isFinishing() || callback.activity.isDestroyed()) return;
            callback.target.setImageBitmap(bitmap);
            callback.activity.onPhotoSaved(callback.updates);
            Toast.makeText(callback.activity, R.string.photo_uploaded_successfully, Toast.LENGTH_SHORT).show();
        }

        // setProfile passes null here on success.
        @Override
        public void onProfileLoaded(ParseObject profile)
        {
            activity.runOnUiThread(new CallbackDispatchRunnable(this, bitmap, 1));
        }

        @Override
        public void onError(ParseException e)
        {
            activity.runOnUiThread(() -> {
                DialogGuards.dismiss(progressDialog);
                if (activity.isFinishing() || activity.isDestroyed()) return;
                Toast.makeText(activity, ErrorHelper.getErrorMessage(activity, e), Toast.LENGTH_SHORT).show();
            });
        }
    }
}
