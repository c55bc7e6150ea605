/*
 * Shows coin ledger entries, each with a title, relative date, optional description, signed amount
 * and type icon. The adapter owns its list: setItems replaces it with a full refresh, while
 * addItems appends a page and reports only the inserted range. Binding falls back field by field:
 * from title to type, from a missing date to blank text, and from an unknown type to a default
 * icon.
 */
package com.talrivex.xcodedevelopers.Chats;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivex.xcodedevelopers.Extra.DateUtils;
import com.talrivex.xcodedevelopers.R;

import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;

public class CoinTransactionsAdapter extends RecyclerView.Adapter {

    /**
     * Elements from setItems and addItems are copied in, so later changes to the caller's list do
     * not reach the adapter.
     */
    private final List<CoinTransactionItem> items = new ArrayList<>();

    /**
     * Maps transaction types to the wallet ledger icon.
     * Purchases and unknown types fall back to the cart icon.
     */
    private static int iconForType(String type) {
        // A null type gets the toll icon, unlike an unknown non-null type, which reaches the cart
        // default below.
        if (type == null) return R.drawable.ic_material_toll;
        switch (type) {
            case "transfer_sent":
                return R.drawable.ic_material_arrow_up;
            case "transfer_received":
            case "daily_claim":
                return R.drawable.ic_material_arrow_down;
            case "message_cost":
                return R.drawable.ic_material_chat;
            case "rating_reward":
                return R.drawable.ic_material_gift;
            case "contact_share_fine":
                return R.drawable.ic_error;
            case "transfer_fee":
                return R.drawable.ic_material_arrow_up;
            case "boost_charge":
            case "boost_refund":
                return R.drawable.ic_material_bolt;
            case "purchase":
            default:
                return R.drawable.ic_material_cart;
        }
    }

    public void addItems(List<CoinTransactionItem> newItems) {
        // Null or empty pages change nothing and send no notification.
        if (newItems == null || newItems.isEmpty()) return;
        // Example: with 20 rows and a page of 20, start is 20 and rows 20 to 39 are reported as
        // inserted.
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        // Out-of-range positions clear every field, since a recycled holder would otherwise show
        // the previous row.
        if (position < 0 || position >= items.size()) {
            holder.title.setText("");
            holder.date.setText("");
            holder.description.setVisibility(View.GONE);
            holder.amount.setText("");
            holder.icon.setImageResource(R.drawable.ic_material_toll);
            return;
        }

        CoinTransactionItem item = items.get(position);
        Context context = holder.itemView.getContext();

        // A null or empty titleFa falls back to the raw type string.
        holder.title.setText(item.getTitleFa() != null && !item.getTitleFa().isEmpty()
                ? item.getTitleFa()
                : item.getType());

        if (item.getCreatedAt() != null) {
            holder.date.setText(DateUtils.getRelativeTime(context, item.getCreatedAt()));
        } else {
            holder.date.setText("");
        }

        // Visibility is set in both branches because holders are reused.
        if (item.getDescriptionFa() != null && !item.getDescriptionFa().isEmpty()) {
            holder.description.setText(item.getDescriptionFa());
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }

        int amount = item.getAmount();
        // A positive amount such as 5 uses the positive format in green; any other value, such as
        // -3, shows its absolute value 3 with the negative format in the error colour.
        if (amount > 0) {
            holder.amount.setText(context.getString(R.string.coin_tx_amount_positive, amount));
            holder.amount.setTextColor(ContextCompat.getColor(context, R.color.main_green_color));
        } else {
            holder.amount.setText(context.getString(R.string.coin_tx_amount_negative, Math.abs(amount)));
            holder.amount.setTextColor(ContextCompat.getColor(context, R.color.colorError));
        }

        holder.icon.setImageResource(iconForType(item.getType()));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_coin_transaction, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Clears first, so a null list leaves the adapter empty; the whole list is then rebound.
     */
    public void setItems(List<CoinTransactionItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    // Forwards the untyped adapter callback to the typed binding above.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ViewHolder) holder, position);
    }

    /**
     * Static holder that only caches the row's view lookups and has no click handling.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView amount;
        TextView date;
        ImageView icon;
        TextView description;
        TextView title;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tx_title);
            date = itemView.findViewById(R.id.tx_date);
            description = itemView.findViewById(R.id.tx_description);
            amount = itemView.findViewById(R.id.tx_amount);
            icon = itemView.findViewById(R.id.tx_icon);
        }
    }
}
