/*
 * Shows a list of Parse records in a RecyclerView, one row per record, each row presenting another
 * user's profile and a relative time. onBindViewHolder works out the row's user id and tags the
 * row with it. It then fetches that profile asynchronously and binds the result only if the row
 * still carries the same tag. The record's date is kept as a tag on the time view, so
 * refreshVisibleTimes can redraw the relative times of on-screen rows without rebinding them.
 * Clicks go to the listener given through setOnItemClickListener, and updateDataSet swaps in a new
 * list and redraws every row.
 */
package com.talrivex.xcodedevelopers.Loves;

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

public class LovesAdapter extends RecyclerView.Adapter<LovesAdapter.LovesHolder> implements RefreshableTimes {

    /**
     * Null until data arrives (the fragment builds the adapter with null), in which case
     * getItemCount reports zero rows.
     */
    private List<ParseObject> dataSet;
    /**
     * When unset, row clicks are ignored by the check in the click handler.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(ParseObject item, int position);
    }

    public LovesAdapter(List<ParseObject> dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public int getItemCount() {
        if (dataSet != null) {
            return dataSet.size();
        } else {
            return 0;
        }
    }

    public static class LovesHolder extends RecyclerView.ViewHolder {

        TextView
                textViewLovesItemLovesName,
                textViewLovesItemLovesMessage,
                textViewLovesItemLovesUnread,
                RelativeTimeLovesItemLovesDate;

        RoundedImageView roundedImageViewLovesItemLovesImage;

        CircleImageView
                circleImageViewUsersItemUsersOnline,
                circleImageViewUsersItemUsersOffline;

        public LovesHolder(View itemView) {
            super(itemView);

            textViewLovesItemLovesName = itemView.findViewById(R.id.textViewLovesItemLovesName);
            textViewLovesItemLovesMessage = itemView.findViewById(R.id.textViewLovesItemLovesMessage);
            textViewLovesItemLovesUnread = itemView.findViewById(R.id.textViewLovesItemLovesUnread);
            RelativeTimeLovesItemLovesDate = itemView.findViewById(R.id.RelativeTimeLovesItemLovesDate);
            roundedImageViewLovesItemLovesImage = itemView.findViewById(R.id.roundedImageViewLovesItemLovesImage);
            circleImageViewUsersItemUsersOnline = itemView.findViewById(R.id.circleImageViewUsersItemUsersOnline);
            circleImageViewUsersItemUsersOffline = itemView.findViewById(R.id.circleImageViewUsersItemUsersOffline);
        }
    }

    @Override
    public void onBindViewHolder(LovesHolder holder, int position) {
        // Out-of-range positions get a blank name and the placeholder image instead of a record.
        if (position < 0 || position >= dataSet.size()) {
            holder.textViewLovesItemLovesName.setText("");
            holder.roundedImageViewLovesItemLovesImage.setImageResource(R.drawable.profile_image);
            return;
        }

        ParseObject object = dataSet.get(position);
        LovesClass lo = ParseUtilities.toObjectSafely(object, LovesClass.class);

        // Determine ID of the user shown in this row
        String loved;
        // The "parentObject" pointer takes priority; only when it is absent does the user_loves
        // field of the converted record supply the id.
        if (object.getParseObject("parentObject") != null) {
            loved = object.getParseObject("parentObject").getObjectId();
        } else {
            loved = lo.getUser_loves();
        }
        String userId = loved;

        // The tag records which user this holder currently represents, and the profile callback
        // checks it before binding.
        holder.itemView.setTag(userId);

        // Reset for recycling
        holder.textViewLovesItemLovesName.setText("");
        holder.roundedImageViewLovesItemLovesImage.setImageResource(R.drawable.profile_image);

        // Fetch user profile and bind
        ParseUtilities.getProfile(userId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject user, ParseException e) {
                // A late callback can arrive after the holder was rebound. For example, a row
                // bound to user A scrolls away and is rebound to user B, so A's reply sees tag B
                // and is dropped.
                if (e == null && user != null && userId.equals(holder.itemView.getTag())) {
                    ProfileBinder.bind(
                            user,
                            holder.textViewLovesItemLovesName,
                            holder.roundedImageViewLovesItemLovesImage,
                            holder.circleImageViewUsersItemUsersOnline,
                            holder.circleImageViewUsersItemUsersOffline,
                            false
                    );
                }
            }
        });

        Date date = lo.getUser_loved();
        if (date != null) {
            holder.RelativeTimeLovesItemLovesDate.setText(
                    DateUtils.getRelativeTime(holder.itemView.getContext(), lo.getUser_loved())
            );
            // The stored Date is what refreshVisibleTimes reads to recompute the text later.
            holder.RelativeTimeLovesItemLovesDate.setTag(lo.getUser_loved());
            holder.RelativeTimeLovesItemLovesDate.setVisibility(View.VISIBLE);
        } else {
            // Clearing the tag makes refreshVisibleTimes skip this row, so a recycled view cannot
            // show an older record's time.
            holder.RelativeTimeLovesItemLovesDate.setTag(null);
            holder.RelativeTimeLovesItemLovesDate.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(view -> {
            // The position is read at click time because items may have moved since binding, and
            // NO_POSITION means the holder no longer maps to an item.
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null) {
                listener.onItemClick(object, pos);
            }
        });
    }

    @Override
    public LovesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.loves_item, parent, false);
        return new LovesHolder(view);
    }

    @Override
    public void refreshVisibleTimes(RecyclerView recyclerView) {
        if (recyclerView != null) {
            for (int i = 0, n = recyclerView.getChildCount(); i < n; i++) {
                View child = recyclerView.getChildAt(i);
                if (child != null) {
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
                    if (holder instanceof LovesHolder) {
                        LovesAdapter.LovesHolder gh = (LovesAdapter.LovesHolder) holder;
                        Object tag = gh.RelativeTimeLovesItemLovesDate.getTag();
                        if (tag instanceof Date) {
                            gh.RelativeTimeLovesItemLovesDate.setText(
                                    DateUtils.getRelativeTime(gh.itemView.getContext(), (Date) tag)
                            );
                        }
                    }
                }
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * notifyDataSetChanged rebinds every visible row because no finer change information is given.
     */
    public void updateDataSet(List<ParseObject> newData) {
        this.dataSet = newData;
        notifyDataSetChanged();
    }
}
