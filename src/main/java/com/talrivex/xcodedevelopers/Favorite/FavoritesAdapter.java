package com.talrivex.xcodedevelopers.Favorite;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivex.xcodedevelopers.Extra.DateUtils;
import com.talrivex.xcodedevelopers.Extra.RefreshableTimes;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.talrivex.xcodedevelopers.Parse.ProfileBinder;
import com.talrivex.xcodedevelopers.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;
import java.util.List;

/**
 * Binds favorite entries and, through RefreshableTimes, rewrites their relative dates when ticked.
 */
public class FavoritesAdapter extends RecyclerView.Adapter implements RefreshableTimes {

    private List<ParseObject> parseObjects;
    private OnItemClickListener listener;

    public FavoritesAdapter(List<ParseObject> parseObjects) {
        this.parseObjects = parseObjects;
    }

    public interface OnItemClickListener {
        void onItemClick(ParseObject parseObject, int position);
    }

    @Override
    public FavoritesAdapter.FavoritesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.favorites_item, parent, false);

        return new FavoritesAdapter.FavoritesHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder always returns FavoritesHolder, so this cast holds for holders this
        // adapter created.
        onBindViewHolder((FavoritesHolder) holder, position);
    }

    public void onBindViewHolder(FavoritesAdapter.FavoritesHolder holder, int position) {

        // An out-of-range position resets the row to a blank name and the default image instead of
        // throwing.
        if (position < 0 || position >= parseObjects.size()) {

            holder.textViewFavoritesItemFavoritesName.setText("");
            holder.roundedImageViewFavoritesItemFavoritesImage.setImageResource(R.drawable.profile_image);

            return;
        }

        ParseObject parseObject = parseObjects.get(position);

        FavoritesClass favoritesClass = ParseUtilities.toObjectSafely(parseObject, FavoritesClass.class);


        String targetUserId = favoritesClass.getUser_favorite();
        // The tag records which user this row is bound to; the async profile callback checks it
        // before writing.
        holder.itemView.setTag(targetUserId);

        // Clear stale UI before any async Parse fetch (avoids flashing a wrong bind)
        holder.textViewFavoritesItemFavoritesName.setText("");
        // Errors and null profiles leave these cleared values in place.
        holder.roundedImageViewFavoritesItemFavoritesImage.setImageResource(R.drawable.profile_image);

        ParseUtilities.getProfile(targetUserId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject profileObject, ParseException e) {
                if (e == null && profileObject != null) {

                    // Holders are recycled. If the row was rebound to another user while the fetch
                    // ran, the late result is dropped.
                    if (!targetUserId.equals(holder.itemView.getTag())) return;
                    ProfileBinder.bind(profileObject, holder.textViewFavoritesItemFavoritesName, holder.roundedImageViewFavoritesItemFavoritesImage, holder.circleImageViewUsersItemUsersOnline, holder.circleImageViewUsersItemUsersOffline, false);
                }
            }
        });


        Date user_favorited = favoritesClass.getUser_favorited();

        if (user_favorited != null) {
            holder.RelativeTimeFavoritesItemFavoritesDate.setText(DateUtils.getRelativeTime(holder.itemView.getContext(), favoritesClass.getUser_favorited()));
            // The date is kept in the tag so refreshVisibleTimes can recompute the label without
            // the data list.
            holder.RelativeTimeFavoritesItemFavoritesDate.setTag(favoritesClass.getUser_favorited());
            holder.RelativeTimeFavoritesItemFavoritesDate.setVisibility(View.VISIBLE);
        } else {
            // Clearing the tag stops refresh from writing a stale date into a recycled row that
            // has none.
            holder.RelativeTimeFavoritesItemFavoritesDate.setTag(null);
            holder.RelativeTimeFavoritesItemFavoritesDate.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, so moves since binding are reflected. The
                // object passed is still the one captured at bind.
                int currentPosition = holder.getAdapterPosition();
                // -1 means the holder has no adapter position
                if (currentPosition != -1 && listener != null) {
                    listener.onItemClick(parseObject, currentPosition);
                }
            }
        });

        holder.roundedImageViewFavoritesItemFavoritesImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentPosition = holder.getAdapterPosition();
                if (currentPosition != -1 && listener != null) {
                    listener.onItemClick(parseObject, currentPosition);
                }
            }
        });
    }

    /**
     * The listener is read at click time, so setting it after rows are bound still takes effect.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return parseObjects != null ? parseObjects.size() : 0;
    }

    public void updateDataSet(List<ParseObject> parseObjects) {
        this.parseObjects = parseObjects;
        notifyDataSetChanged(); // This will notify the RecyclerView that the dataset has changed
    }

    @Override
    public void refreshVisibleTimes(@Nullable RecyclerView recyclerView) {
        if (recyclerView == null) return;
        // Only attached children are visited; off-screen rows get fresh text on their next bind.
        for (int i = 0, n = recyclerView.getChildCount(); i < n; i++) {
            View child = recyclerView.getChildAt(i);
            if (child == null) continue;
            RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
            if (vh instanceof FavoritesHolder) {
                FavoritesHolder holder = (FavoritesHolder) vh;
                Object tag = holder.RelativeTimeFavoritesItemFavoritesDate.getTag();
                // Rows without a date have a null tag and are left unchanged.
                if (tag instanceof Date) {
                    holder.RelativeTimeFavoritesItemFavoritesDate.setText(
                            DateUtils.getRelativeTime(holder.itemView.getContext(), (Date) tag));
                }
            }
        }
    }

    public static class FavoritesHolder extends RecyclerView.ViewHolder {

        RoundedImageView roundedImageViewFavoritesItemFavoritesImage;
        CircleImageView circleImageViewUsersItemUsersOnline;
        CircleImageView circleImageViewUsersItemUsersOffline;
        TextView textViewFavoritesItemFavoritesName;
        TextView textViewFavoritesItemFavoritesUnread;
        TextView RelativeTimeFavoritesItemFavoritesDate;

        public FavoritesHolder(View itemView) {
            super(itemView);
            textViewFavoritesItemFavoritesName = itemView.findViewById(R.id.textViewFavoritesItemFavoritesName);
            textViewFavoritesItemFavoritesUnread = itemView.findViewById(R.id.textViewFavoritesItemFavoritesUnread);
            RelativeTimeFavoritesItemFavoritesDate = itemView.findViewById(R.id.RelativeTimeFavoritesItemFavoritesDate);
            roundedImageViewFavoritesItemFavoritesImage = itemView.findViewById(R.id.roundedImageViewFavoritesItemFavoritesImage);
            circleImageViewUsersItemUsersOnline = itemView.findViewById(R.id.circleImageViewUsersItemUsersOnline);
            circleImageViewUsersItemUsersOffline = itemView.findViewById(R.id.circleImageViewUsersItemUsersOffline);
        }
    }
}
