/*
 * Binds a list of Parse user objects to RecyclerView rows, each showing a name, a city that is
 * hidden when blank, and a round avatar that Picasso loads from a thumbnail URL or that falls back
 * to a placeholder drawable. The adapter keeps the list it is given, and updateDataSet swaps it
 * and redraws every row. Row clicks go to a listener that is read at click time, so it may be set
 * before or after binding. Rows whose position is out of range, or whose object is null, are
 * blanked and made unclickable.
 */
package com.talrivex.xcodedevelopers.Users;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivex.xcodedevelopers.R;
import com.parse.ParseObject;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import com.squareup.picasso.Picasso;

public class OnlineUsersAdapter extends RecyclerView.Adapter<OnlineUsersAdapter.ViewHolder> {

    /**
     * The caller's list is stored as given; getItemCount reports 0 when it is null.
     */
    private List<ParseObject> userList;
    private Context context;
    /**
     * May stay null, in which case row clicks do nothing.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(ParseObject user, int position);
    }

    public OnlineUsersAdapter(Context context, List<ParseObject> userList) {
        this.context = context;
        this.userList = userList;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.online_users_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holders are recycled, so every field is reset here. Otherwise a reused row would keep
        // the previous user's name, avatar, tag or click handler. cancelRequest stops a pending
        // Picasso load from landing on this view later.
        if (position < 0 || position >= userList.size()) {
            holder.textViewUserName.setText("");
            Picasso.get().cancelRequest(holder.imageViewAvatar);
            holder.imageViewAvatar.setImageResource(R.drawable.profile_image);
            holder.textViewUserCity.setVisibility(View.GONE);
            holder.itemView.setTag(null);
            holder.itemView.setOnClickListener(null);
            return;
        }

        final ParseObject user = userList.get(position);
        // A null entry gets the same full reset as an out-of-range position.
        if (user == null) {
            holder.textViewUserName.setText("");
            Picasso.get().cancelRequest(holder.imageViewAvatar);
            holder.imageViewAvatar.setImageResource(R.drawable.profile_image);
            holder.textViewUserCity.setVisibility(View.GONE);
            holder.itemView.setTag(null);
            holder.itemView.setOnClickListener(null);
            return;
        }

        String userName = null;
        String userCity = null;
        String userThumb = null;
        String userUid = null;

        // If any read throws IllegalStateException, name, city and thumb are cleared and the row
        // shows blanks. userUid is read last, so after a throw it is still null and the row tag
        // becomes null.
        try {
            userName = user.getString("user_name");
            userCity = user.getString("user_city");
            userThumb = user.getString("user_thumb");
            userUid = user.getString("user_uid");
        } catch (IllegalStateException e) {
            userName = null;
            userCity = null;
            userThumb = null;
        }

        holder.textViewUserName.setText(userName != null ? userName : "");

        // City
        if (userCity != null && !userCity.isEmpty()) {
            holder.textViewUserCity.setText(userCity);
            holder.textViewUserCity.setVisibility(View.VISIBLE);
        } else {
            holder.textViewUserCity.setVisibility(View.GONE);
        }

        // A null, empty or literal "thumb" value shows the placeholder. The pending load is
        // cancelled first so a slow download for an earlier user cannot replace it.
        if (userThumb == null || userThumb.equals("thumb") || userThumb.isEmpty()) {
            Picasso.get().cancelRequest(holder.imageViewAvatar);
            holder.imageViewAvatar.setImageResource(R.drawable.profile_image);
        } else {
            Picasso.get()
                    .load(userThumb)
                    .into(holder.imageViewAvatar);
        }

        // The tag holds the user's uid, or null, for code that reads it from the row view.
        holder.itemView.setTag(userUid);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // getAdapterPosition is read at click time instead of the bound position, so
                    // the index stays current after items move. RecyclerView returns NO_POSITION
                    // (-1) while the item is being removed.
                    listener.onItemClick(user, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return userList != null ? userList.size() : 0;
    }

    public void updateDataSet(List<ParseObject> userList) {
        this.userList = userList;
        // Rebinds every visible row with no item animations, because no finer change is reported.
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView imageViewAvatar;
        TextView textViewUserName;
        TextView textViewUserCity;
        View viewOnlineDot;

        public ViewHolder(View itemView) {
            super(itemView);
            imageViewAvatar = itemView.findViewById(R.id.imageViewAvatar);
            textViewUserName = itemView.findViewById(R.id.textViewUserName);
            textViewUserCity = itemView.findViewById(R.id.textViewUserCity);
            viewOnlineDot = itemView.findViewById(R.id.viewOnlineDot);
        }
    }
}
