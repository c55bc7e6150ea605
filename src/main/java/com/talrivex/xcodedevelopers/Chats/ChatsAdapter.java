package com.talrivex.xcodedevelopers.Chats;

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
import com.parse.ParseObject;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;
import java.util.List;

/**
 * Lists the user's conversations (user_chats rows): the partner's profile, the last message, the
 * unread count and the relative time of the last message.
 */
public class ChatsAdapter extends RecyclerView.Adapter<ChatsAdapter.ChatsHolder> implements RefreshableTimes {
    private List<ParseObject> dataSet;
    private final String currentUserId;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(String partnerUid, int position);
        void onItemLongClick(String partnerUid, int position);
    }

    public static class ChatsHolder extends RecyclerView.ViewHolder {
        TextView textViewChatsItemChatsName;
        TextView textViewChatsItemChatsMessage;
        TextView textViewChatsItemChatsUnread;
        RoundedImageView roundedImageViewChatsItemChatsImage;
        CircleImageView circleImageViewChatsItemChatsOnline;
        CircleImageView circleImageViewChatsItemChatsOffline;
        TextView RelativeTimeChatsItemChatsDate;
        public ChatsHolder(View view) {
            super(view);
            textViewChatsItemChatsName = view.findViewById(R.id.textViewChatsItemChatsName);
            textViewChatsItemChatsMessage = view.findViewById(R.id.textViewChatsItemChatsMessage);
            textViewChatsItemChatsUnread = view.findViewById(R.id.textViewChatsItemChatsUnread);
            roundedImageViewChatsItemChatsImage = view.findViewById(R.id.roundedImageViewChatsItemChatsImage);
            circleImageViewChatsItemChatsOnline = view.findViewById(R.id.circleImageViewChatsItemChatsOnline);
            circleImageViewChatsItemChatsOffline = view.findViewById(R.id.circleImageViewChatsItemChatsOffline);
            RelativeTimeChatsItemChatsDate = view.findViewById(R.id.RelativeTimeChatsItemChatsDate);
        }
    }

    public ChatsAdapter(List<ParseObject> data, String currentUserId) {
        this.dataSet = data;
        this.currentUserId = currentUserId;
    }

    /**
     * The row belongs to the current user, so the partner is whichever of sender and receiver is
     * not the current user.
     */
    public static String partnerUid(ChatsClass chat, String currentUserId) {
        if (chat == null) return null;
        return currentUserId != null && currentUserId.equals(chat.getUser_sender())
                ? chat.getUser_receiver() : chat.getUser_sender();
    }

    @Override
    public int getItemCount() {
        return dataSet != null ? dataSet.size() : 0;
    }

    @Override
    public void onBindViewHolder(ChatsHolder holder, int listPosition) {
        final ChatsClass chat = listPosition >= 0 && listPosition < getItemCount()
                ? ParseUtilities.toObjectSafely(dataSet.get(listPosition), ChatsClass.class) : null;
        // Clear the row first so a recycled holder never shows the previous conversation.
        holder.textViewChatsItemChatsName.setText("");
        holder.roundedImageViewChatsItemChatsImage.setImageResource(R.drawable.profile_image);
        holder.textViewChatsItemChatsUnread.setVisibility(View.GONE);
        holder.circleImageViewChatsItemChatsOnline.setVisibility(View.GONE);
        holder.circleImageViewChatsItemChatsOffline.setVisibility(View.GONE);
        if (chat == null) {
            holder.textViewChatsItemChatsMessage.setText("");
            holder.RelativeTimeChatsItemChatsDate.setTag(null);
            holder.RelativeTimeChatsItemChatsDate.setText("");
            return;
        }

        final String partnerUid = partnerUid(chat, currentUserId);
        holder.itemView.setTag(partnerUid);
        ParseUtilities.getProfile(partnerUid, (parseProfile, e) -> {
            if (e != null || parseProfile == null) return;
            // The row may have been rebound to another partner while the profile loaded.
            if (partnerUid == null || !partnerUid.equals(holder.itemView.getTag())) return;
            ProfileBinder.bind(parseProfile,
                    holder.textViewChatsItemChatsName,
                    holder.roundedImageViewChatsItemChatsImage,
                    holder.circleImageViewChatsItemChatsOnline,
                    holder.circleImageViewChatsItemChatsOffline,
                    false
            );
        });

        holder.textViewChatsItemChatsMessage.setText(chat.getUser_message() != null ? chat.getUser_message() : "");

        // Unread counts only for messages the partner sent; the own entry is reset to "0" on send.
        String unread = chat.getUser_unread();
        if (unread != null && !unread.equals("0") && !unread.isEmpty()
                && currentUserId != null && !currentUserId.equals(chat.getUser_sender())) {
            holder.textViewChatsItemChatsUnread.setText(unread);
            holder.textViewChatsItemChatsUnread.setVisibility(View.VISIBLE);
        }

        Date sent = chat.getUser_datesent();
        // refreshVisibleTimes reads this Date tag to relabel the row later.
        holder.RelativeTimeChatsItemChatsDate.setTag(sent);
        holder.RelativeTimeChatsItemChatsDate.setText(
                sent != null ? DateUtils.getRelativeTime(holder.itemView.getContext(), sent) : "");

        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null && partnerUid != null)
                listener.onItemClick(partnerUid, pos);
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null && partnerUid != null)
                listener.onItemLongClick(partnerUid, pos);
            return true;
        });
    }

    @Override
    public ChatsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chats_item, parent, false);
        return new ChatsHolder(listItem);
    }

    @Override
    public void refreshVisibleTimes(RecyclerView recyclerView) {
        if (recyclerView == null) return;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child == null) continue;
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
            if (holder instanceof ChatsHolder) {
                TextView date = ((ChatsHolder) holder).RelativeTimeChatsItemChatsDate;
                Object tag = date.getTag();
                if (tag instanceof Date) {
                    date.setText(DateUtils.getRelativeTime(date.getContext(), (Date) tag));
                }
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void updateDataSet(List<ParseObject> newData) {
        this.dataSet = newData;
        notifyDataSetChanged();
    }
}
