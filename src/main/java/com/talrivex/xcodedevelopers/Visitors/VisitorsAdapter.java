/*
 * Shows a list of visit records, one row each, with the visitor's name, avatar, online and offline
 * markers and the relative time of the visit. Each bind turns the ParseObject into a
 * VisitorsClass, resets the row to placeholders and then loads the visitor's profile
 * asynchronously. The row's itemView tag holds the visitor id, so a late profile result for a row
 * that was reused is dropped. The visit date is kept as the date view's tag, so
 * refreshVisibleTimes can rewrite the text of visible rows without rebinding them. Row and avatar
 * clicks go to one listener, and updateDataSet replaces the whole list.
 */
package com.talrivex.xcodedevelopers.Visitors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

public class VisitorsAdapter extends RecyclerView.Adapter<VisitorsAdapter.VisitsHolder> implements RefreshableTimes {
    // receive the visitors list from the visitors fragment
    private List<ParseObject> dataSet;
    // 1. Create your listener interface
    public interface OnItemClickListener {
        /**
         * The position is the adapter position read when the click happens, not the one from the
         * last bind.
         */
        void onItemClick(ParseObject visits, int position);
    }
    // 2. Declare the listener
    private OnItemClickListener listener;
    // receive the visitors list constructor from the visitors fragment
    public VisitorsAdapter(List<ParseObject> dataSet) {
        this.dataSet = dataSet;
    }
    @Override
    public int getItemCount() {
        return dataSet != null ? dataSet.size() : 0;
    }
    @Override
    public void onBindViewHolder(@NonNull VisitsHolder holder, int position) {
        if (position < 0 || position >= dataSet.size()) {
            // Clear the holder content when the position is out of bounds.
            holder.textViewVisitsItemVisitsName.setText("");
            holder.roundedImageViewVisitsItemVisitsImage.setImageResource(R.drawable.profile_image);
            return;
        }
        ParseObject visitsData = dataSet.get(position);
        VisitorsClass visitsObject = ParseUtilities.toObjectSafely(visitsData, VisitorsClass.class);
        // The visitor id drives both the profile lookup and the recycling check in the callback.
        final String targetUserId = visitsObject.getUser_visitor();
        // The tag is set before the fetch starts so the callback can compare against it; a later
        // bind of this holder overwrites it.
        holder.itemView.setTag(targetUserId);
        // Placeholders are set first so a reused row does not show the previous visitor while the
        // new profile loads.
        holder.textViewVisitsItemVisitsName.setText("");
        holder.roundedImageViewVisitsItemVisitsImage.setImageResource(R.drawable.profile_image);

        ParseUtilities.getProfile(targetUserId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject result, ParseException e) {
                // On an error or a missing profile the row keeps its placeholder name and image.
                if (e != null || result == null) return;
                // Skip the result if the holder was recycled for another user meanwhile
                if (!targetUserId.equals(holder.itemView.getTag())) return;
                ProfileBinder.bind(
                        result,
                        holder.textViewVisitsItemVisitsName,
                        holder.roundedImageViewVisitsItemVisitsImage,
                        holder.circleImageViewUsersItemUsersOnline,
                        holder.circleImageViewUsersItemUsersOffline,
                        false
                );
            }
        });
        // The date goes into the view's tag so refreshVisibleTimes can recompute the relative text
        // later from the same Date.
        Date visitedAt = visitsObject.getUser_visited();
        if (visitedAt != null) {
            holder.RelativeTimeVisitsItemVisitsDate.setText(DateUtils.getRelativeTime(holder.itemView.getContext(), visitsObject.getUser_visited()));
            holder.RelativeTimeVisitsItemVisitsDate.setTag(visitsObject.getUser_visited());
            holder.RelativeTimeVisitsItemVisitsDate.setVisibility(View.VISIBLE);
        } else {
            // The tag is cleared so a reused row with no date is skipped by refreshVisibleTimes
            // instead of showing the last row's time.
            holder.RelativeTimeVisitsItemVisitsDate.setTag(null);
            holder.RelativeTimeVisitsItemVisitsDate.setVisibility(View.GONE);
        }
        // 3. Set click listener
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows can move after binding, so the position is read at click time; NO_POSITION
                // means the row no longer maps to an item, and the click is ignored.
                int currentPosition = holder.getAdapterPosition();
                if (currentPosition == RecyclerView.NO_POSITION) return;
                if (listener != null) {
                    listener.onItemClick(visitsData, currentPosition);
                }
            }
        });
        // The avatar gets the same handler, so a tap on it reports the same record as a tap on the
        // row.
        holder.roundedImageViewVisitsItemVisitsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentPosition = holder.getAdapterPosition();
                if (currentPosition == RecyclerView.NO_POSITION) return;
                if (listener != null) {
                    listener.onItemClick(visitsData, currentPosition);
                }
            }
        });
    }

    @Override
    public VisitsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView attaches each row itself.
        View contentView = inflater.inflate(R.layout.visitors_item, parent, false);
        VisitsHolder viewHolder = new VisitsHolder(contentView);
        return viewHolder;
    }
    @Override
    public void refreshVisibleTimes(RecyclerView recyclerView) {
        // Only rows currently attached to the RecyclerView are updated; rows off screen get fresh
        // text when they are bound again.
        if (recyclerView == null) return;
        int childCount = recyclerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = recyclerView.getChildAt(i);
            if (child == null) continue;

            RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
            if (!(vh instanceof VisitsHolder)) continue;

            VisitsHolder holder = (VisitsHolder) vh;

            Object tag = holder.RelativeTimeVisitsItemVisitsDate.getTag();
            // Rows whose tag is null, because they have no visit date, are left alone.
            if (tag instanceof Date) {
                holder.RelativeTimeVisitsItemVisitsDate.setText(
                        DateUtils.getRelativeTime(holder.itemView.getContext(), (Date) tag)
                );
            }
        }
    }
    /**
     * Keeps each row's views so they are looked up once per inflated row, not on every bind.
     */
    public static class VisitsHolder extends RecyclerView.ViewHolder {
        TextView textViewVisitsItemVisitsName;
        TextView textViewVisitsItemVisitsUnread;
        TextView RelativeTimeVisitsItemVisitsDate;
        RoundedImageView roundedImageViewVisitsItemVisitsImage;
        CircleImageView circleImageViewUsersItemUsersOnline;
        CircleImageView circleImageViewUsersItemUsersOffline;

        public VisitsHolder(@NonNull View itemView) {
            super(itemView);
            textViewVisitsItemVisitsName = itemView.findViewById(R.id.textViewVisitsItemVisitsName);
            textViewVisitsItemVisitsUnread = itemView.findViewById(R.id.textViewVisitsItemVisitsUnread);
            RelativeTimeVisitsItemVisitsDate = itemView.findViewById(R.id.RelativeTimeVisitsItemVisitsDate);
            roundedImageViewVisitsItemVisitsImage = itemView.findViewById(R.id.roundedImageViewVisitsItemVisitsImage);
            circleImageViewUsersItemUsersOnline = itemView.findViewById(R.id.circleImageViewUsersItemUsersOnline);
            circleImageViewUsersItemUsersOffline = itemView.findViewById(R.id.circleImageViewUsersItemUsersOffline);
        }
    }
    // 4. Setter for listener
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Only one listener is held; a later call replaces it, and null turns click reporting off,
        // since both handlers check for null.
        this.listener = listener;
    }
    public void updateDataSet(List<ParseObject> newDataSet) {
        // The given list is stored as is, not copied, and notifyDataSetChanged rebinds every row;
        // a null list shows zero rows.
        this.dataSet = newDataSet;
        notifyDataSetChanged();
    }
}
