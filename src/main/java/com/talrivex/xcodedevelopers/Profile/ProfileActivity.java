package com.talrivex.xcodedevelopers.Profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.talrivex.xcodedevelopers.BaseActivity;
import com.talrivex.xcodedevelopers.Extra.AnalyticsRepository;
import com.talrivex.xcodedevelopers.Extra.DialogGuards;
import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.Feeds.FeedCommentsSheetFragment;
import com.talrivex.xcodedevelopers.Message.MessageActivity;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.Settings.ReportActivity;
import com.talrivex.xcodedevelopers.Swipe.SwipePhotoPolicy;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * One user's profile: photos, details, VIP badge and the actions on that user (chat, favourite,
 * like back, block, report, unmatch, delete chat). Extra "user_uid" names the user; it may be the
 * signed-in user, who then sees the own profile, and "auto_open_feed_id" opens that own feed's
 * comments. A profile whose privacy rules exclude the viewer shows only the private panel.
 */
public class ProfileActivity extends BaseActivity implements ProfileViewModel.ProfileView {

    private static final String TAG = "ProfileActivity";

    /** Photo fields in display order: the main image first, then the covers. */
    private static final String[] PHOTO_FIELDS = {"user_image", "user_cover", "user_cover1", "user_cover2",
            "user_cover3", "user_cover4", "user_cover5", "user_cover6", "user_cover7", "user_cover8"};

    private final ProfileViewModel profileViewModel = new ProfileViewModel();

    private String currentUid;
    private String profileUid;
    private boolean isOwnProfile;
    private ParseObject profileObject;
    private ParseObject currentProfile;
    private boolean isMatched;
    private boolean isFavorite;
    private boolean isBlocked;
    private boolean likedMe;
    private boolean isRestricted;
    /** Set by the block menu item, so only the user's own action is confirmed with a toast. */
    private boolean blockToastPending;
    /** Bumped on every new target, so answers for an earlier user are dropped. */
    private int loadSeq;

    private View nestedScrollViewProfile;
    private View layoutProfilePrivate;
    private TextView textViewPrivateTitle;
    private TextView textViewPrivateDesc;
    private View floatingActionButtonChat;
    private ViewPager2 carouselView;
    private TextView textViewProfileViewUsername;
    private TextView textViewProfileViewBirthage;
    private TextView textViewProfileViewLocation;
    private View linearLayoutProfileViewAbout;
    private TextView textViewProfileViewAbout;
    private ImageView imageViewVipBadge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);

        Toolbar toolbar = findViewById(R.id.toolbarProfile);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        nestedScrollViewProfile = findViewById(R.id.nestedScrollViewProfile);
        layoutProfilePrivate = findViewById(R.id.layoutProfilePrivate);
        textViewPrivateTitle = findViewById(R.id.textViewPrivateTitle);
        textViewPrivateDesc = findViewById(R.id.textViewPrivateDesc);
        floatingActionButtonChat = findViewById(R.id.floatingActionButtonChat);
        carouselView = findViewById(R.id.carouselView);
        textViewProfileViewUsername = findViewById(R.id.textViewProfileViewUsername);
        textViewProfileViewBirthage = findViewById(R.id.textViewProfileViewBirthage);
        textViewProfileViewLocation = findViewById(R.id.textViewProfileViewLocation);
        linearLayoutProfileViewAbout = findViewById(R.id.linearLayoutProfileViewAbout);
        textViewProfileViewAbout = findViewById(R.id.textViewProfileViewAbout);
        imageViewVipBadge = findViewById(R.id.imageViewVipBadge);

        findViewById(R.id.btnPrivateBack).setOnClickListener(v -> finish());
        floatingActionButtonChat.setOnClickListener(v -> {
            Intent intent = new Intent(ProfileActivity.this, MessageActivity.class);
            intent.putExtra("user_uid", profileUid);
            startActivity(intent);
        });

        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            finish();
            return;
        }
        currentUid = user.getObjectId();
        profileViewModel.setView(this);
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (currentUid != null) handleIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looking at the own profile counts as having seen the own feed's new activity.
        if (isOwnProfile) OwnFeedBadges.markSeen(this, currentUid);
    }

    @Override
    public void onDestroy() {
        profileViewModel.setView(null);
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        String uid = intent != null ? intent.getStringExtra("user_uid") : null;
        if (uid == null || uid.isEmpty()) {
            finish();
            return;
        }
        boolean sameTarget = uid.equals(profileUid) && profileObject != null;
        profileUid = uid;
        isOwnProfile = uid.equals(currentUid);
        if (!sameTarget) {
            loadSeq++;
            profileObject = null;
            currentProfile = null;
            isMatched = isFavorite = isBlocked = likedMe = isRestricted = false;
            nestedScrollViewProfile.setVisibility(View.GONE);
            layoutProfilePrivate.setVisibility(View.GONE);
            floatingActionButtonChat.setVisibility(View.GONE);
            invalidateOptionsMenu();
            // The config decides whether user_sexual is shown by default, so it is read first.
            ProfileVisibility.refreshIdentityDefault(() -> profileViewModel.loadProfileById(profileUid));
        }
        String autoOpenFeedId = intent.getStringExtra("auto_open_feed_id");
        if (isOwnProfile && autoOpenFeedId != null && !autoOpenFeedId.isEmpty()) {
            openFeedComments(autoOpenFeedId);
        }
    }

    private void openFeedComments(String feedId) {
        if (getSupportFragmentManager().isStateSaved()) return;
        OwnFeedBadges.markSeen(this, currentUid);
        FeedCommentsSheetFragment.newInstance(feedId, currentUid)
                .show(getSupportFragmentManager(), "FeedCommentsSheet");
    }

    // ── ProfileViewModel.ProfileView ─────────────────────────────────────────────

    @Override
    public void onProfileLoaded(ParseObject profile) {
        if (isFinishing() || isDestroyed() || profile == null) return;
        if (!profileUid.equals(profile.getObjectId())) return;
        profileObject = profile;
        if (isOwnProfile) {
            currentProfile = profile;
            applyProfile();
            return;
        }
        final int seq = loadSeq;
        profileViewModel.getProfileById(currentUid, new UserRepository.ProfileCallback() {
            @Override
            public void onProfileLoaded(ParseObject me) {
                if (seq != loadSeq) return;
                currentProfile = me;
                loadMatchThenApply(seq);
            }

            @Override
            public void onError(ParseException e) {
                // Without the viewer's own row the privacy rules see a guest.
                if (seq != loadSeq) return;
                loadMatchThenApply(seq);
            }
        });
    }

    private void loadMatchThenApply(final int seq) {
        profileViewModel.checkMatch(currentUid, profileUid, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onSuccess(ParseObject match) {
                if (seq != loadSeq || isFinishing()) return;
                isMatched = true;
                applyProfile();
            }

            @Override
            public void onFailure(ParseException e) {
                // 101 (no row) means not matched.
                if (seq != loadSeq || isFinishing()) return;
                isMatched = false;
                applyProfile();
            }
        });
    }

    @Override
    public void onBlockStatusChanged(boolean blocked) {
        isBlocked = blocked;
        invalidateOptionsMenu();
        // The check on opening only reports the stored state.
        if (blockToastPending) {
            blockToastPending = false;
            Toast.makeText(this, blocked ? R.string.you_have_blocked_this_user
                    : R.string.you_have_unblocked_this_user, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFavoriteStatusChanged(boolean favorite) {
        isFavorite = favorite;
        invalidateOptionsMenu();
        Toast.makeText(this, favorite ? R.string.user_added_in_favorite
                : R.string.user_removed_from_favorite, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMatchFound() {
        likedMe = true;
        invalidateOptionsMenu();
    }

    @Override
    public void onError(Throwable error) {
        blockToastPending = false;
        if (isFinishing() || isDestroyed()) return;
        Toast.makeText(this, ErrorHelper.getErrorMessage(this, error), Toast.LENGTH_SHORT).show();
        // Nothing to show without the profile itself.
        if (profileObject == null) finish();
    }

    // ── Rendering ────────────────────────────────────────────────────────────────

    private void applyProfile() {
        ParseObject profile = profileObject;
        boolean deleted = profile.getDate("deleted_at") != null;
        isRestricted = !isOwnProfile
                && (deleted || profileViewModel.isPrivacyRestricted(currentProfile, profile, isMatched));
        if (!isOwnProfile) {
            AnalyticsRepository.getInstance().trackProfileView(profileUid, isRestricted,
                    "yes".equals(profile.getString("user_dummy")));
        }
        if (isRestricted) {
            textViewPrivateTitle.setText(deleted ? R.string.deleted_account : R.string.private_profile_title);
            textViewPrivateDesc.setText(deleted ? R.string.account_deleted : R.string.profile_privacy_restricted_desc);
            nestedScrollViewProfile.setVisibility(View.GONE);
            floatingActionButtonChat.setVisibility(View.GONE);
            layoutProfilePrivate.setVisibility(View.VISIBLE);
            invalidateOptionsMenu();
            return;
        }
        layoutProfilePrivate.setVisibility(View.GONE);
        nestedScrollViewProfile.setVisibility(View.VISIBLE);
        floatingActionButtonChat.setVisibility(isOwnProfile ? View.GONE : View.VISIBLE);
        renderPhotos(profile);
        renderDetails(profile);

        if (!isOwnProfile) {
            // A viewer who turned share_visits off leaves no visit behind.
            if (currentProfile == null || !"no".equals(currentProfile.getString("share_visits"))) {
                profileViewModel.visitProfile(currentUid, profileUid);
            }
            profileViewModel.checkBlocked(currentUid, profileUid);
            final int seq = loadSeq;
            profileViewModel.checkFavorite(currentUid, profileUid, new ParseCollectionCallback<ParseObject>() {
                @Override
                public void onSuccess(ParseObject row) {
                    if (seq != loadSeq) return;
                    isFavorite = true;
                    invalidateOptionsMenu();
                }
            });
            if (!isMatched) {
                // The like-back item shows when this user already liked the viewer.
                profileViewModel.checkReciprocalLike(profileUid, currentUid, new ParseCollectionCallback<ParseObject>() {
                    @Override
                    public void onSuccess(ParseObject like) {
                        if (seq == loadSeq) onMatchFound();
                    }
                });
            }
        }
        invalidateOptionsMenu();
    }

    private void renderPhotos(ParseObject profile) {
        List<String> urls = new ArrayList<>();
        for (String field : PHOTO_FIELDS) {
            String url = profile.getString(field);
            if (SwipePhotoPolicy.isUsableUrl(url) && !urls.contains(url.trim())) urls.add(url.trim());
        }
        carouselView.setAdapter(new PhotoPagerAdapter(urls));
    }

    private void renderDetails(ParseObject profile) {
        String name = profile.getString("user_name");
        textViewProfileViewUsername.setText(name != null ? name : "");
        showOptional(textViewProfileViewBirthage, "no".equals(profile.getString("share_birthage"))
                ? null : ProfileFields.rawValue(profile, "user_birthage"));
        String location = null;
        if (!"no".equals(profile.getString("share_location"))) {
            String city = ProfileFields.rawValue(profile, "user_city");
            String state = ProfileFields.rawValue(profile, "user_state");
            location = city != null && state != null && !city.equals(state) ? city + ", " + state
                    : city != null ? city : state;
        }
        showOptional(textViewProfileViewLocation, location);

        ParseConfig config = ParseConfig.getCurrentConfig();
        boolean vipSystemEnabled = config != null && config.getBoolean("vip_system_enabled", false);
        VipBadgeHelper.applyVipBadge(imageViewVipBadge, profile, vipSystemEnabled);

        String about = ProfileFields.rawValue(profile, "user_about");
        textViewProfileViewAbout.setText(about != null ? about : "");
        linearLayoutProfileViewAbout.setVisibility(about != null ? View.VISIBLE : View.GONE);

        for (ProfileFields.Field field : ProfileFields.all()) {
            View row = findViewById(field.viewRow);
            TextView text = findViewById(field.viewText);
            String value = ProfileVisibility.isFieldHidden(profile, field.key)
                    ? null : ProfileFields.display(this, field, ProfileFields.rawValue(profile, field.key));
            text.setText(value != null ? value : "");
            row.setVisibility(value != null ? View.VISIBLE : View.GONE);
        }
    }

    private static void showOptional(TextView view, String text) {
        view.setText(text != null ? text : "");
        view.setVisibility(text != null ? View.VISIBLE : View.GONE);
    }

    // ── Menu ─────────────────────────────────────────────────────────────────────

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean other = !isOwnProfile && profileObject != null;
        boolean dummy = other && "yes".equals(profileObject.getString("user_dummy"));
        MenuItem favorite = menu.findItem(R.id.menuUserFavoriteUser);
        favorite.setVisible(other && !isRestricted);
        favorite.setTitle(isFavorite ? R.string.remove_from_favorites : R.string.favorite_user);
        favorite.setIcon(isFavorite ? R.drawable.menu_favorite_on : R.drawable.menu_favorite_off);
        menu.findItem(R.id.menuUserLikeBack).setVisible(other && !isRestricted && likedMe && !isMatched);
        MenuItem block = menu.findItem(R.id.menuUserBlockUser);
        block.setVisible(other && !dummy);
        block.setTitle(isBlocked ? R.string.unblock_user : R.string.block_user);
        menu.findItem(R.id.menuUserReportUser).setVisible(other && !dummy);
        menu.findItem(R.id.menuUserUnmatchUser).setVisible(other && isMatched);
        menu.findItem(R.id.menuUserDeleteChat).setVisible(other);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuUserFavoriteUser) {
            if (isFavorite) profileViewModel.unfavoriteUser(currentUid, profileUid);
            else profileViewModel.favoriteUser(currentUid, profileUid);
            return true;
        } else if (id == R.id.menuUserLikeBack) {
            likeBack();
            return true;
        } else if (id == R.id.menuUserBlockUser) {
            blockToastPending = true;
            if (isBlocked) profileViewModel.unblockUser(currentUid, profileUid);
            else profileViewModel.blockUser(currentUid, profileUid);
            return true;
        } else if (id == R.id.menuUserReportUser) {
            Intent intent = new Intent(this, ReportActivity.class);
            intent.putExtra("user_uid", profileUid);
            startActivity(intent);
            return true;
        } else if (id == R.id.menuUserUnmatchUser) {
            confirmUnmatch();
            return true;
        } else if (id == R.id.menuUserDeleteChat) {
            confirmDeleteChat();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void likeBack() {
        profileViewModel.likeUser(currentUid, profileUid, false, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onSuccess() {
                if (isFinishing()) return;
                likedMe = false;
                invalidateOptionsMenu();
                Toast.makeText(ProfileActivity.this, R.string.like_back_success, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(ParseException e) {
                if (!isFinishing()) onError(e);
            }
        });
    }

    private void confirmUnmatch() {
        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle(R.string.unmatch_user)
                .setPositiveButton(R.string.yes, (dialog, which) ->
                        profileViewModel.unmatchUser(currentUid, profileUid, new ParseCollectionCallback<ParseObject>() {
                            @Override
                            public void onSuccess() {
                                if (isFinishing()) return;
                                isMatched = false;
                                invalidateOptionsMenu();
                                Toast.makeText(ProfileActivity.this, R.string.user_unmatched, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(ParseException e) {
                                if (!isFinishing()) onError(e);
                            }
                        }))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void confirmDeleteChat() {
        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle(R.string.delete_chat_title)
                .setMessage(R.string.delete_chat_message)
                .setPositiveButton(R.string.yes_delete, (dialog, which) -> {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.deleting));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    profileViewModel.deleteUserChat(currentUid, profileUid,
                            new DeleteChatCallback(this, progressDialog));
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** The user's photos, one page each; a profile without photos shows the placeholder. */
    private static final class PhotoPagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<String> urls;

        PhotoPagerAdapter(List<String> urls) {
            this.urls = urls;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView image = new ImageView(parent.getContext());
            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return new RecyclerView.ViewHolder(image) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageView image = (ImageView) holder.itemView;
            if (urls.isEmpty()) {
                image.setImageResource(R.drawable.profile_image);
            } else {
                Picasso.get().load(urls.get(position)).placeholder(R.drawable.profile_image)
                        .error(R.drawable.profile_image).into(image);
            }
        }

        @Override
        public int getItemCount() {
            return Math.max(urls.size(), 1);
        }
    }

    /**
     * Completion callback of ProfileActivity's "delete chat" (ProfileViewModel.deleteUserChat). Both
     * outcomes dismiss the progress dialog on the UI thread; success goes through
     * CallbackDispatchRunnable branch 0.
     */
    static class DeleteChatCallback implements UserRepository.ProfileCallback
    {
        final ProfileActivity activity;
        final ProgressDialog progressDialog;

        DeleteChatCallback(ProfileActivity activity, ProgressDialog progressDialog)
        {
            this.activity = activity;
            this.progressDialog = progressDialog;
        }

        /** Runs on the UI thread: the chat and its list entry are gone. */
        static void dispatchChatDeleted(DeleteChatCallback callback, ProgressDialog progressDialog)
        {
            DialogGuards.dismiss(progressDialog);
            if (callback.activity.isFinishing()) return;
            Toast.makeText(callback.activity, R.string.done, Toast.LENGTH_SHORT).show();
        }

        // deleteUserChat passes null here on completion.
        @Override
        public void onProfileLoaded(ParseObject profile)
        {
            activity.runOnUiThread(new CallbackDispatchRunnable(this, progressDialog, 0));
        }

        @Override
        public void onError(ParseException e)
        {
            activity.runOnUiThread(() -> {
                DialogGuards.dismiss(progressDialog);
                if (activity.isFinishing()) return;
                Toast.makeText(activity, ErrorHelper.getErrorMessage(activity, e), Toast.LENGTH_SHORT).show();
            });
        }
    }
}
