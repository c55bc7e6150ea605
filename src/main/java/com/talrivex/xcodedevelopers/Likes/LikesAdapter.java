/*
 * Shows one RecyclerView row per like record (a ParseObject) and resolves each row's target user
 * id from the "parentObject" pointer, or else from the user_likes value of the mapped LikesClass.
 * The user's profile loads asynchronously and is bound only if the row still shows that user. Two
 * sets decide how the like-back heart looks: matchedUids, set from outside, and likedBackUids,
 * filled by markLikedBack; changing either one rebinds every row. The time label is tagged with
 * its Date, so refreshVisibleTimes can rewrite visible rows without rebinding, and clicks go to
 * two optional listeners with the holder's current position.
 */
package com.talrivex.xcodedevelopers.Likes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LikesAdapter extends RecyclerView.Adapter<LikesAdapter.LikesHolder> implements RefreshableTimes {

    /**
     * May be null, in which case getItemCount reports 0 and no row is bound.
     */
    private List<ParseObject> dataSet;
    private OnItemClickListener listener;
    /**
     * Kept non-null: it starts empty, so no row counts as a match until setMatchedUids is called.
     */
    private Set<String> matchedUids = Collections.emptySet();

    /**
     * Only grows in this adapter; updateDataSet keeps it, so a user marked here stays liked back
     * after the list is replaced.
     */
    private final Set<String> likedBackUids = new HashSet<>();
    private OnLikeBackClickListener likeBackListener;

    public interface OnLikeBackClickListener {
        void onLikeBackClick(ParseObject po, int position);
    }

    public LikesAdapter(List<ParseObject> dataSet) {
        this.dataSet = dataSet;
    }


    @Override
    public int getItemCount() {
        return dataSet != null ? dataSet.size() : 0;
    }




    /**
     * Adds the record's target user to likedBackUids so that user's heart shows filled and
     * disabled. It rebinds every row because the record's position is not known here.
     */
    public void markLikedBack(ParseObject parseObject) {
        if (parseObject == null) return;

        LikesClass lc = ParseUtilities.toObjectSafely(parseObject, LikesClass.class);
        // Must resolve the id exactly as onBindViewHolder does, or the contains() lookup during
        // binding would miss this user.
        final String targetUserId = (parseObject.getParseObject("parentObject") != null)
                ? parseObject.getParseObject("parentObject").getObjectId()
                : lc.getUser_likes();

        // A null id is skipped; adding an id that is already present changes nothing.
        if (targetUserId != null) {
            likedBackUids.add(targetUserId);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull LikesHolder holder, int position) {
        // A stale position only resets the name and avatar to the placeholder and binds nothing
        // else.
        if (position < 0 || position >= dataSet.size()) {
            holder.textViewLikesItemLikesName.setText("");
            holder.roundedImageViewLikesItemLikesImage.setImageResource(R.drawable.profile_image);
            return;
        }

        final ParseObject object = dataSet.get(position);
        LikesClass lc = ParseUtilities.toObjectSafely(object, LikesClass.class);

        // 1) Resolve target user id
        final String targetUserId = (object.getParseObject("parentObject") != null)
                ? object.getParseObject("parentObject").getObjectId()
                : lc.getUser_likes();

        // The tag marks which user this holder currently shows; the profile callback checks it.
        holder.itemView.setTag(targetUserId);
        // Cleared before the async load so a recycled row does not show the previous user's name
        // or avatar while loading.
        holder.textViewLikesItemLikesName.setText("");
        holder.roundedImageViewLikesItemLikesImage.setImageResource(R.drawable.profile_image);

        // 2) Load profile; skip binding if the holder was recycled for another user
        final String uidForCallback = targetUserId;
        ParseUtilities.getProfile(targetUserId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject profileUser, ParseException e) {
                if (e != null || profileUser == null) return;
                // Example: the holder is bound to user A, then scrolled and rebound to B before
                // A's profile arrives; the tag is now B, so A's result is dropped.
                if (!uidForCallback.equals(holder.itemView.getTag())) return;

                ProfileBinder.bind(profileUser,
                        holder.textViewLikesItemLikesName,
                        holder.roundedImageViewLikesItemLikesImage,
                        holder.circleImageViewUsersItemUsersOnline,
                        holder.circleImageViewUsersItemUsersOffline,
                        false);
            }
        });

        // 3) Relative time
        Date likedAt = lc.getUser_liked();

        // Without a date, the tag is cleared and the label hidden; refreshVisibleTimes then skips
        // this row because it only handles Date tags.
        if (likedAt != null) {
            holder.RelativeTimeLikesItemLikesDate.setText(
                    DateUtils.getRelativeTime(holder.itemView.getContext(), likedAt));

            holder.RelativeTimeLikesItemLikesDate.setTag(lc.getUser_liked()); // for live updates
            holder.RelativeTimeLikesItemLikesDate.setVisibility(View.VISIBLE);
        } else {
            // No time available
            holder.RelativeTimeLikesItemLikesDate.setTag(null);
            holder.RelativeTimeLikesItemLikesDate.setVisibility(View.GONE);
        }

        // 4) Item click
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time rather than the bound one, since rows can move
                // after binding; NO_POSITION (for example during removal) is ignored.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && listener != null) {
                    listener.onItemClick(object, pos);
                }
            }
        });

        // Avatar click
        holder.roundedImageViewLikesItemLikesImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && listener != null) {
                    listener.onItemClick(object, pos);
                }
            }
        });


        // Hide the heart for matches that were not liked back here
        boolean isMatch = matchedUids != null && matchedUids.contains(targetUserId);
        boolean likedByMe  = likedBackUids.contains(targetUserId);
        // Match not liked back gives a hidden heart; liked back gives a filled, disabled heart;
        // anything else gives an outline, enabled heart. Example: id in both sets shows filled; id
        // only in matchedUids shows none.
        if (isMatch && !likedByMe) {
            holder.buttonLikeBack.setVisibility(View.GONE);
        } else {
            holder.buttonLikeBack.setVisibility(View.VISIBLE);
            holder.buttonLikeBack.setImageResource(likedByMe ? R.drawable.ic_heart_like : R.drawable.ic_heart_outline);
            holder.buttonLikeBack.setEnabled(!likedByMe);
        }

        // Heart click
        holder.buttonLikeBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Ignored when no like-back listener is set, or when the row no longer has a
                // position.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && likeBackListener != null) {
                    likeBackListener.onLikeBackClick(object, pos);
                }
            }
        });

    }

    @NonNull
    @Override
    public LikesHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Not attached to the parent here, because RecyclerView adds the row itself; the parent
        // still supplies layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.likes_item, parent, false);
        return new LikesHolder(view);
    }

    /**
     * Live update all currently visible "liked time" TextViews (tagged with Date)
     * without rebinding ViewHolders.
     */
    @Override
    public void refreshVisibleTimes(@NonNull RecyclerView rv) {
        if (rv == null) return;

        final int childCount = rv.getChildCount();
        // Covers only the children currently attached, and only changes text, so no profile is
        // loaded again.
        for (int i = 0; i < childCount; i++) {
            final View child = rv.getChildAt(i);
            if (child == null) continue;

            final RecyclerView.ViewHolder vh = rv.getChildViewHolder(child);
            // Skips any child whose holder is not a LikesHolder.
            if (!(vh instanceof LikesHolder)) continue;

            final LikesHolder holder = (LikesHolder) vh;

            // Use the tag we set during bind (Date)
            final Object tag = holder.RelativeTimeLikesItemLikesDate.getTag();
            if (tag instanceof Date) {
                final Date likedAt = (Date) tag;
                holder.RelativeTimeLikesItemLikesDate.setText(
                        DateUtils.getRelativeTime(holder.itemView.getContext(), likedAt));
            }
        }
    }


    /**
     * Looks up each row's child views once per inflated row, so binding does not search the layout
     * again.
     */
    public static class LikesHolder extends RecyclerView.ViewHolder {

        TextView textViewLikesItemLikesName;
        TextView textViewLikesItemLikesUnread;
        TextView RelativeTimeLikesItemLikesDate;

        RoundedImageView roundedImageViewLikesItemLikesImage;
        CircleImageView circleImageViewUsersItemUsersOnline;
        CircleImageView circleImageViewUsersItemUsersOffline;

        ImageButton buttonLikeBack;

        public LikesHolder(@NonNull View itemView) {
            super(itemView);

            textViewLikesItemLikesName = itemView.findViewById(R.id.textViewLikesItemLikesName);
            textViewLikesItemLikesUnread = itemView.findViewById(R.id.textViewLikesItemLikesUnread);
            RelativeTimeLikesItemLikesDate = itemView.findViewById(R.id.RelativeTimeLikesItemLikesDate);

            roundedImageViewLikesItemLikesImage = itemView.findViewById(R.id.roundedImageViewLikesItemLikesImage);
            circleImageViewUsersItemUsersOnline = itemView.findViewById(R.id.circleImageViewUsersItemUsersOnline);
            circleImageViewUsersItemUsersOffline = itemView.findViewById(R.id.circleImageViewUsersItemUsersOffline);

            buttonLikeBack = itemView.findViewById(R.id.buttonLikeBack);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ParseObject parseObject, int position);
    }

    public void updateDataSet(List<ParseObject> newList) {
        // Stores the given list reference and rebinds all rows; a null list shows an empty list.
        this.dataSet = newList;
        notifyDataSetChanged();
    }

    public void setMatchedUids(@Nullable Set<String> uids) {
        // A null argument becomes an empty set, so every row is treated as not matched.
        this.matchedUids = (uids != null) ? uids : Collections.emptySet();
        notifyDataSetChanged(); // refresh heart visibility
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        // May be null; row and avatar clicks are then ignored.
        this.listener = listener;
    }

    public void setOnLikeBackClickListener(OnLikeBackClickListener l) { this.likeBackListener = l; }


}
