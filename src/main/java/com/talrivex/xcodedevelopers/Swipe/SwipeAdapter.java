package com.talrivex.xcodedevelopers.Swipe;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.talrivex.xcodedevelopers.Extra.ImageClass;
import com.talrivex.xcodedevelopers.Profile.ProfileActivity;
import com.talrivex.xcodedevelopers.Profile.ProfileClass;
import com.talrivex.xcodedevelopers.Profile.VipBadgeHelper;
import com.talrivex.xcodedevelopers.R;
import com.parse.ParseConfig;

import java.util.List;

/**
 * Binds the Discover deck's cards (swipe_item): the photo, name, age and city, and the VIP badge.
 * The list is the fragment's own and is kept by reference: SwipeFragment changes it in place
 * (refresh swap, appended pages) and sends only the notify calls.
 */
public class SwipeAdapter extends RecyclerView.Adapter<SwipeAdapter.SwipeHolder> {

    private final List<ProfileClass> dataSet;
    private final Context context;

    public SwipeAdapter(List<ProfileClass> dataSet, Context context) {
        this.dataSet = dataSet;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return dataSet != null ? dataSet.size() : 0;
    }

    @NonNull
    @Override
    public SwipeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.swipe_item, parent, false);
        return new SwipeHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SwipeHolder holder, int position) {
        final ProfileClass profile = dataSet.get(position);

        String name = profile.getUser_name();
        holder.textViewName.setText(name != null ? name : "");
        showOptional(holder.textViewAge, profile.getUser_birthage());
        // The city, else the province.
        showOptional(holder.textViewCity, !TextUtils.isEmpty(profile.getUser_city())
                ? profile.getUser_city() : profile.getUser_state());

        // The first usable of display_photo, user_image, user_thumb and user_cover; none gives the
        // placeholder.
        String photo = SwipePhotoPolicy.pickCardPhoto(profile.getDisplay_photo(), profile.getUser_image(),
                profile.getUser_thumb(), profile.getUser_cover());
        if (photo == null) {
            Picasso.get().cancelRequest(holder.imageViewPhoto);
            holder.imageViewPhoto.setImageResource(R.drawable.profile_image);
        } else {
            new ImageClass(context).loadImage(photo, R.drawable.profile_image, R.drawable.profile_image, holder.imageViewPhoto);
        }

        // VIP badge, shown only when the VIP system is enabled in the config.
        ParseConfig config = ParseConfig.getCurrentConfig();
        boolean vipSystemEnabled = config != null && config.getBoolean("vip_system_enabled", false);
        VipBadgeHelper.applyVipBadge(holder.imageViewVipBadge, profile, vipSystemEnabled);

        // A tap on the card opens the full profile.
        holder.itemView.setOnClickListener(v -> {
            String uid = profile.getUser_uid();
            if (uid == null) return;
            Intent intent = new Intent(context, ProfileActivity.class);
            intent.putExtra("user_uid", uid);
            context.startActivity(intent);
        });
    }

    private static void showOptional(TextView view, String value) {
        boolean show = value != null && !value.trim().isEmpty();
        view.setText(show ? value.trim() : "");
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static class SwipeHolder extends RecyclerView.ViewHolder {
        ImageView imageViewPhoto;
        ImageView imageViewVipBadge;
        TextView textViewName;
        TextView textViewAge;
        TextView textViewCity;

        public SwipeHolder(@NonNull View itemView) {
            super(itemView);
            imageViewPhoto = itemView.findViewById(R.id.imageViewUsersItemUsersImage);
            imageViewVipBadge = itemView.findViewById(R.id.imageViewVipBadge);
            textViewName = itemView.findViewById(R.id.textViewUsersItemUsersName);
            textViewAge = itemView.findViewById(R.id.textViewUsersItemUsersAge);
            textViewCity = itemView.findViewById(R.id.textViewUsersItemUsersCity);
        }
    }
}
