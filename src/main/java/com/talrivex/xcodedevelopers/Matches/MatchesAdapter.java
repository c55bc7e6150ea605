/*
 * Shows a list of match records in a RecyclerView, one row per Parse object, and keeps each row's
 * relative match time current. Rows come in through the constructor or updateDataSet, and the
 * click listener through setOnItemClickListener. Each bind converts the record to a MatchesClass,
 * then fetches the matched user's profile asynchronously and hands it to ProfileBinder. The row's
 * tag holds the user id and the date label's tag holds the match Date, so late profile replies and
 * refreshVisibleTimes can tell what a row currently shows.
 */
package com.talrivex.xcodedevelopers.Matches;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
 * Implements RefreshableTimes so a ticker can rewrite the time labels of on-screen rows without
 * rebinding them.
 */
public class MatchesAdapter extends RecyclerView.Adapter<MatchesAdapter.MatchesHolder> implements RefreshableTimes {
    /**
     * May be null, in which case getItemCount reports zero rows; the list is held by reference,
     * not copied.
     */
    private List<ParseObject> dataSet;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(ParseObject parseObject, int position);
    }

    // ViewHolder
    public static class MatchesHolder extends RecyclerView.ViewHolder {
        TextView textViewMatchesItemMatchesName;
        RoundedImageView roundedImageViewMatchesItemMatchesImage;
        CircleImageView circleImageViewUsersItemUsersOnline;
        CircleImageView circleImageViewUsersItemUsersOffline;
        /**
         * Its tag carries the match Date that refreshVisibleTimes reads back; a null tag means the
         * row has no time to refresh.
         */
        TextView RelativeTimeMatchesItemMatchesDate;
        /**
         * Looks up each row widget once, so every bind reuses these references instead of
         * searching the view tree again.
         */
        public MatchesHolder(View view) {
            super(view);
            textViewMatchesItemMatchesName = view.findViewById(R.id.textViewMatchesItemMatchesName);
            roundedImageViewMatchesItemMatchesImage = view.findViewById(R.id.roundedImageViewMatchesItemMatchesImage);
            circleImageViewUsersItemUsersOnline = view.findViewById(R.id.circleImageViewUsersItemUsersOnline);
            circleImageViewUsersItemUsersOffline = view.findViewById(R.id.circleImageViewUsersItemUsersOffline);
            RelativeTimeMatchesItemMatchesDate = view.findViewById(R.id.RelativeTimeMatchesItemMatchesDate);
        }
    }

    //Constructor
    public MatchesAdapter(List<ParseObject> data) {
        this.dataSet = data;
    }

    // Return the size of your dataSet
    @Override
    public int getItemCount() {
        return dataSet != null ? dataSet.size() : 0;
    }

    @Override
    public void onBindViewHolder(MatchesHolder holder, int listPosition) {
        // Positions outside the list fall to the else branch, which only blanks the name and
        // image.
        if (listPosition >= 0 && listPosition < dataSet.size()) {
            final ParseObject object = dataSet.get(listPosition);
            final MatchesClass mc = ParseUtilities.toObjectSafely(object, MatchesClass.class);

            String user_uid = mc.getUser_matches();

            // Stamps the row with the user id before the asynchronous fetch, so the callback can
            // check the row still shows that user after recycling.
            holder.itemView.setTag(user_uid);
            // Clears what a recycled row showed for its previous user until the new profile
            // arrives.
            holder.textViewMatchesItemMatchesName.setText("");
            holder.roundedImageViewMatchesItemMatchesImage.setImageResource(R.drawable.profile_image);

            ParseUtilities.getProfile(user_uid, new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseProfile, ParseException e) {
                    // A failed or empty lookup leaves the blank name and placeholder image in
                    // place.
                    if (e != null || parseProfile == null) return;
                    // Drops stale replies: a row bound to user A, scrolled away and rebound to B,
                    // has tag B, so A's late reply returns here.
                    if (!user_uid.equals(holder.itemView.getTag())) return;

                    ProfileBinder.bind(parseProfile,
                            holder.textViewMatchesItemMatchesName,
                            holder.roundedImageViewMatchesItemMatchesImage,
                            holder.circleImageViewUsersItemUsersOnline,
                            holder.circleImageViewUsersItemUsersOffline,
                            false
                    );
                }
            });

            // ✅ date label
            Date matchedTime = mc.getUser_matched();
            // Rows with no match date hide the label and clear its tag so the time refresh skips
            // them.
            if (matchedTime != null) {
                holder.RelativeTimeMatchesItemMatchesDate.setText(
                        DateUtils.getRelativeTime(holder.itemView.getContext(), mc.getUser_matched())
                );
                // Keeps the raw Date on the view so later refreshes recompute the text without
                // touching the data set.
                holder.RelativeTimeMatchesItemMatchesDate.setTag(mc.getUser_matched());
                holder.RelativeTimeMatchesItemMatchesDate.setVisibility(View.VISIBLE);
            } else {
                holder.RelativeTimeMatchesItemMatchesDate.setTag(null);
                holder.RelativeTimeMatchesItemMatchesDate.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time rather than the bind-time listPosition;
                    // NO_POSITION means the row is being removed.
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION && listener != null)
                        listener.onItemClick(object, pos);
                }
            });

            // Gives the image the same click behaviour as the whole row.
            holder.roundedImageViewMatchesItemMatchesImage.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION && listener != null)
                        listener.onItemClick(object, pos);
                }
            });

        } else {
            holder.textViewMatchesItemMatchesName.setText("");
            holder.roundedImageViewMatchesItemMatchesImage.setImageResource(R.drawable.profile_image);
        }
    }

    @Override
    public MatchesAdapter.MatchesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself, while the
        // parent still supplies layout params.
        View listItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.matches_item, parent, false);
        return new MatchesAdapter.MatchesHolder(listItem);
    }

    @Override
    public void refreshVisibleTimes(RecyclerView recyclerView) {
        // Walks only the currently attached children, not the whole data set, and changes only the
        // date label text.
        if(recyclerView == null) return;
        int childCount = recyclerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = recyclerView.getChildAt(i);
            if (child == null) continue;
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
            if (holder instanceof MatchesAdapter.MatchesHolder) {
                MatchesAdapter.MatchesHolder liveHolder = (MatchesAdapter.MatchesHolder) holder;
                Object tag = liveHolder.RelativeTimeMatchesItemMatchesDate.getTag();
                // Skips rows bound without a match date, whose tag was set to null.
                if (tag instanceof java.util.Date) {
                    liveHolder.RelativeTimeMatchesItemMatchesDate.setText(DateUtils.getRelativeTime(liveHolder.itemView.getContext(), (java.util.Date) tag));
                }
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list reference and rebinds every row; passing null empties the adapter.
     */
    public void updateDataSet(List<ParseObject> newData) {
        this.dataSet = newData;
        notifyDataSetChanged();
    }
}
