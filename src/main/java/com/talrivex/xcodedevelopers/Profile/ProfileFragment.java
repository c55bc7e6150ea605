package com.talrivex.xcodedevelopers.Profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;

import com.talrivex.xcodedevelopers.Accounts.AccountsActivity;
import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Feeds.FeedViewModel;
import com.talrivex.xcodedevelopers.Premium.PremiumActivity;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.Settings.AccountActivity;
import com.talrivex.xcodedevelopers.Settings.SimpleTextActivity;
import com.talrivex.xcodedevelopers.Users.SearchPhotoPolicy;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

/**
 * The profile tab: the user's own photo, name, place and coin balance, a count of new likes and
 * comments on the own feed, and the entries to the own profile, profile editing, the activity
 * hub, premium and coins, the account settings, the privacy policy and the FAQ.
 */
public class ProfileFragment extends Fragment {

    private static final String TAG = "ProfileFragment";

    private final ProfileViewModel profileViewModel = new ProfileViewModel();
    private FeedViewModel feedViewModel;
    /** Request token: a late count of an older request must not overwrite a newer one. */
    private int feedBadgeSeq = 0;
    private String myUid;

    private ImageView imageViewProfileTabUsernameImage;
    private TextView textViewProfileTabUsernameText;
    private TextView textViewProfileTabLocationText;
    private TextView textViewProfileTabFeedBadge;
    private TextView textViewCoinBalance;

    public ProfileFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_fragment, container, false);
        imageViewProfileTabUsernameImage = view.findViewById(R.id.imageViewProfileTabUsernameImage);
        textViewProfileTabUsernameText = view.findViewById(R.id.textViewProfileTabUsernameText);
        textViewProfileTabLocationText = view.findViewById(R.id.textViewProfileTabLocationText);
        textViewProfileTabFeedBadge = view.findViewById(R.id.textViewProfileTabFeedBadge);
        textViewCoinBalance = view.findViewById(R.id.textViewCoinBalance);

        ParseUser user = ParseUser.getCurrentUser();
        myUid = user != null ? user.getObjectId() : null;

        imageViewProfileTabUsernameImage.setOnClickListener(v -> open(new Intent(getActivity(), ProfileEditActivity.class)));
        textViewProfileTabUsernameText.setOnClickListener(v -> openOwnProfile());
        textViewProfileTabFeedBadge.setOnClickListener(v -> openOwnProfile());
        view.findViewById(R.id.imageViewProfileTabAccountImage).setOnClickListener(v ->
                open(new Intent(getActivity(), AccountsActivity.class)));
        View.OnClickListener openPremium = v -> {
            Intent intent = new Intent(getActivity(), PremiumActivity.class);
            intent.putExtra(PremiumActivity.EXTRA_FUNNEL_SOURCE, "premium_entry");
            intent.putExtra(PremiumActivity.EXTRA_FUNNEL_TRIGGER, "button_tap");
            open(intent);
        };
        view.findViewById(R.id.linearLayoutCoinContainer).setOnClickListener(openPremium);
        view.findViewById(R.id.buttonProfileWallet).setOnClickListener(openPremium);
        view.findViewById(R.id.imageViewProfileTabSettingsImage).setOnClickListener(v ->
                open(new Intent(getActivity(), AccountActivity.class)));
        view.findViewById(R.id.imageViewProfileTabPrivacyImage).setOnClickListener(v ->
                openText(R.string.privacy_policy, R.string.privacy_policy_content));
        view.findViewById(R.id.textViewProfileTabFaq).setOnClickListener(v ->
                openText(R.string.contact_faq, R.string.faq_content));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The own users row, live: name, place, photo and coin balance follow every change.
        if (myUid != null) {
            LiveData<List<ParseObject>> own = profileViewModel.observeUserCurrent(myUid);
            if (own != null) own.observe(getViewLifecycleOwner(), this::renderOwnProfile);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) refreshFeedBadge();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && isResumed()) refreshFeedBadge();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Invalidates any pending count.
        feedBadgeSeq++;
    }

    private void renderOwnProfile(List<ParseObject> rows) {
        if (rows == null || rows.isEmpty() || rows.get(0) == null || getView() == null) return;
        ParseObject profile = rows.get(0);
        String name = profile.getString("user_name");
        textViewProfileTabUsernameText.setText(name != null ? name : "");
        String city = profile.getString("user_city");
        String state = profile.getString("user_state");
        String place = city != null && !city.isEmpty() ? city : state;
        textViewProfileTabLocationText.setText(place != null ? place : "");
        textViewProfileTabLocationText.setVisibility(place != null && !place.isEmpty() ? View.VISIBLE : View.GONE);
        textViewCoinBalance.setText(String.valueOf(profile.getInt("user_coins")));
        String photo = SearchPhotoPolicy.pickPhotoUrl(profile.getString("user_image"), profile.getString("user_thumb"));
        if (photo == null) {
            imageViewProfileTabUsernameImage.setImageResource(R.drawable.profile_image);
        } else {
            Picasso.get().load(photo).placeholder(R.drawable.profile_image)
                    .error(R.drawable.profile_image).into(imageViewProfileTabUsernameImage);
        }
    }

    /**
     * Shows how many likes and comments arrived on the own feed since it was last seen. The first
     * visit stores the baseline, from which later activity counts.
     */
    private void refreshFeedBadge() {
        if (myUid == null || getContext() == null) return;
        long seen = OwnFeedBadges.readSeen(getContext(), myUid);
        if (OwnFeedBadges.isFirstVisit(seen)) {
            OwnFeedBadges.markSeen(getContext(), myUid);
            showFeedBadge(0);
            return;
        }
        if (feedViewModel == null) feedViewModel = new FeedViewModel();
        final int seq = ++feedBadgeSeq;
        feedViewModel.countOwnFeedActivity(myUid, new Date(seen), new FeedViewModel.CountView() {
            @Override
            public void onCountLoaded(int count) {
                if (seq != feedBadgeSeq || !isAdded() || getView() == null) return;
                showFeedBadge(OwnFeedBadges.sumUnseen(count, 0));
            }

            @Override
            public void onError(Throwable error) {
                AppLog.w(TAG, "Own feed count unreadable; keeping last badge");
            }
        });
    }

    private void showFeedBadge(int count) {
        if (!OwnFeedBadges.shouldShowBadge(count)) {
            textViewProfileTabFeedBadge.setVisibility(View.GONE);
            return;
        }
        textViewProfileTabFeedBadge.setText(getString(R.string.own_feed_badge_desc, Math.min(count, 99)));
        textViewProfileTabFeedBadge.setVisibility(View.VISIBLE);
    }

    private void openOwnProfile() {
        if (myUid == null) return;
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("user_uid", myUid);
        open(intent);
    }

    private void openText(int title, int content) {
        Intent intent = new Intent(getActivity(), SimpleTextActivity.class);
        intent.putExtra("title", getString(title));
        intent.putExtra("content", getString(content));
        open(intent);
    }

    private void open(Intent intent) {
        if (getActivity() == null) return;
        startActivity(intent);
    }
}
