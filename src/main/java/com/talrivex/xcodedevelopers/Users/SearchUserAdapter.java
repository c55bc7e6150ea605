package com.talrivex.xcodedevelopers.Users;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.talrivex.xcodedevelopers.Extra.ImageClass;
import com.talrivex.xcodedevelopers.Extra.SocialRepository;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;
import com.talrivex.xcodedevelopers.Profile.ProfileActivity;
import com.talrivex.xcodedevelopers.Profile.ProfileClass;
import com.talrivex.xcodedevelopers.Profile.VipBadgeHelper;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.Settings.ReportActivity;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;
import java.util.Set;

/**
 * Binds the Search tab's grid cells (users_item): the photo, name, age, city, presence dots, the
 * VIP badge, the paid-boost badge and the Like and Report buttons. A user counts as liked when the
 * server flagged the row (isLiked) or the uid is in the session set shared with the fragment; a
 * Like from a cell adds the uid to that set.
 */
public class SearchUserAdapter extends RecyclerView.Adapter<SearchUserAdapter.UsersHolder> {

    /** Told which user's boost badge was tapped. */
    public interface OnBoostBadgeClickListener {
        void onBoostBadgeClick(ProfileClass profile);
    }

    private List<ProfileClass> dataSet;
    private final Context context;
    private final Set<String> sessionLikedUids;
    private OnBoostBadgeClickListener boostBadgeClickListener;

    public SearchUserAdapter(List<ProfileClass> dataSet, Context context, Set<String> sessionLikedUids) {
        this.dataSet = dataSet;
        this.context = context;
        this.sessionLikedUids = sessionLikedUids;
    }

    public void setOnBoostBadgeClickListener(OnBoostBadgeClickListener listener) {
        this.boostBadgeClickListener = listener;
    }

    /**
     * The caller's list is kept by reference, not copied. Every cell is redrawn.
     */
    public void updateDataSet(List<ProfileClass> newDataSet) {
        this.dataSet = newDataSet;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return dataSet != null ? dataSet.size() : 0;
    }

    @NonNull
    @Override
    public UsersHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.users_item, parent, false);
        return new UsersHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UsersHolder holder, int position) {
        final ProfileClass profile = dataSet.get(position);
        final String uid = profile.getUser_uid();

        String name = profile.getUser_name();
        holder.textViewName.setText(name != null ? name : "");
        showOptional(holder.textViewAge, profile.getUser_birthage());
        // The city, else the province.
        showOptional(holder.textViewCity, !TextUtils.isEmpty(profile.getUser_city())
                ? profile.getUser_city() : profile.getUser_state());

        // display_photo first, then user_image over user_thumb, then user_cover; none gives the
        // placeholder.
        String photo = SearchPhotoPolicy.pickPhotoUrl(profile.getUser_thumb(), profile.getUser_image(),
                profile.getDisplay_photo(), profile.getUser_cover());
        if (photo == null) {
            Picasso.get().cancelRequest(holder.imageViewPhoto);
            holder.imageViewPhoto.setImageResource(R.drawable.profile_image);
        } else {
            new ImageClass(context).loadImage(photo, R.drawable.profile_image, R.drawable.profile_image, holder.imageViewPhoto);
        }

        // Exactly one presence dot: online when user_status is "online".
        boolean online = "online".equals(profile.getUser_status());
        holder.imageViewOnline.setVisibility(online ? View.VISIBLE : View.GONE);
        holder.imageViewOffline.setVisibility(online ? View.GONE : View.VISIBLE);

        // VIP badge, shown only when the VIP system is enabled in the config.
        ParseConfig config = ParseConfig.getCurrentConfig();
        boolean vipSystemEnabled = config != null && config.getBoolean("vip_system_enabled", false);
        VipBadgeHelper.applyVipBadge(holder.imageViewVipBadge, profile, vipSystemEnabled);

        // Paid-boost badge; a tap explains boosts.
        holder.textViewBoostBadge.setVisibility(profile.isPaidBoost() ? View.VISIBLE : View.GONE);
        holder.textViewBoostBadge.setOnClickListener(v -> {
            if (boostBadgeClickListener != null) boostBadgeClickListener.onBoostBadgeClick(profile);
        });

        boolean liked = profile.isLiked() || (uid != null && sessionLikedUids != null && sessionLikedUids.contains(uid));
        holder.buttonLike.setImageResource(liked ? R.drawable.ic_heart_like : R.drawable.ic_heart_outline);
        holder.buttonLike.setEnabled(!liked);
        holder.buttonLike.setOnClickListener(v -> likeUser(holder, profile));

        holder.buttonReport.setOnClickListener(v -> {
            if (uid == null) return;
            Intent intent = new Intent(context, ReportActivity.class);
            intent.putExtra("user_uid", uid);
            context.startActivity(intent);
        });

        // A tap on the cell opens the full profile.
        holder.itemView.setOnClickListener(v -> {
            if (uid == null) return;
            Intent intent = new Intent(context, ProfileActivity.class);
            intent.putExtra("user_uid", uid);
            context.startActivity(intent);
        });
    }

    /**
     * Writes the like; the button stays disabled while the write runs. On success the user is
     * marked liked for the session and the cell is redrawn; on failure the button comes back.
     */
    private void likeUser(UsersHolder holder, ProfileClass profile) {
        ParseUser parseUser = ParseUser.getCurrentUser();
        final String uid = profile.getUser_uid();
        if (parseUser == null || uid == null) return;
        holder.buttonLike.setEnabled(false);
        SocialRepository.getInstance().likeUser(parseUser.getObjectId(), uid, false, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onSuccess() {
                profile.setLiked(true);
                if (sessionLikedUids != null) sessionLikedUids.add(uid);
                int index = dataSet != null ? dataSet.indexOf(profile) : -1;
                if (index >= 0) notifyItemChanged(index);
            }

            @Override
            public void onFailure(ParseException e) {
                int index = dataSet != null ? dataSet.indexOf(profile) : -1;
                if (index >= 0) notifyItemChanged(index);
                Toast.makeText(context, context.getString(R.string.something_went_wrong_please_try_again), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void showOptional(TextView view, String value) {
        boolean show = value != null && !value.trim().isEmpty();
        view.setText(show ? value.trim() : "");
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static class UsersHolder extends RecyclerView.ViewHolder {
        ImageView imageViewPhoto;
        ImageView imageViewVipBadge;
        ImageView imageViewOnline;
        ImageView imageViewOffline;
        TextView textViewName;
        TextView textViewAge;
        TextView textViewCity;
        TextView textViewBoostBadge;
        ImageButton buttonLike;
        ImageButton buttonReport;

        public UsersHolder(@NonNull View itemView) {
            super(itemView);
            imageViewPhoto = itemView.findViewById(R.id.imageViewUsersItemUsersImage);
            imageViewVipBadge = itemView.findViewById(R.id.imageViewVipBadge);
            imageViewOnline = itemView.findViewById(R.id.circleImageViewUsersItemUsersOnline);
            imageViewOffline = itemView.findViewById(R.id.circleImageViewUsersItemUsersOffline);
            textViewName = itemView.findViewById(R.id.textViewUsersItemUsersName);
            textViewAge = itemView.findViewById(R.id.textViewUsersItemUsersAge);
            textViewCity = itemView.findViewById(R.id.textViewUsersItemUsersCity);
            textViewBoostBadge = itemView.findViewById(R.id.textViewSearchItemBoostBadge);
            buttonLike = itemView.findViewById(R.id.imageButtonSearchItemLike);
            buttonReport = itemView.findViewById(R.id.imageButtonSearchItemReport);
        }
    }
}
