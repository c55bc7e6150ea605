/*
 * Shows a list of coin packages as selectable cards and tracks which row is selected.
 * onCreateViewHolder inflates each card, and the typed onBindViewHolder fills in its texts, badge,
 * discount label and selection styling from a CoinPurchaseItem. A click on a card goes through
 * ViewHolder.onClick into setSelectedPosition, which stores the index, rebinds every row and then
 * tells the optional listener. The list passed to the constructor is held by reference and is read
 * again on each bind.
 */
package com.talrivex.xcodedevelopers.Chats;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivex.xcodedevelopers.Extra.PriceFormatter;
import com.talrivex.xcodedevelopers.R;
import com.google.android.material.card.MaterialCardView;

import java.util.List;

import androidx.core.content.ContextCompat;

public class CoinPackageAdapter extends RecyclerView.Adapter {
    private List<CoinPurchaseItem> chatPurchaseItems;
    /**
     * Index of the selected row, or -1 while nothing is selected; only setSelectedPosition changes
     * it.
     */
    private int selectedPosition = -1;
    private OnSelectionChangedListener selectionChangedListener;

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int position);
    }

    /**
     * The list is kept as given, so its size and order drive getItemCount and every bind.
     */
    public CoinPackageAdapter(List<CoinPurchaseItem> chatPurchaseItems) {
        this.chatPurchaseItems = chatPurchaseItems;
    }

    @Override
    public int getItemCount() {
        return chatPurchaseItems.size();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions outside the list leave the holder as it is instead of throwing.
        if (position < 0 || position >= chatPurchaseItems.size()) return;
        
        CoinPurchaseItem item = chatPurchaseItems.get(position);
        holder.titleTextView.setText(item.getTitle());
        holder.amountTextView.setText(item.getAmountText());
        holder.priceTextView.setText(
                PriceFormatter.resolveDisplayPrice(item.getPriceTomanDisplay(), item.getPriceIrr())
        );

        // A non-null label wins: an empty one hides the badge and a filled one shows it, and
        // INVISIBLE still keeps the badge's layout space.
        String heroLabel = item.getHeroLabel();
        if (heroLabel != null) {
            if (heroLabel.isEmpty()) {
                holder.heroBadge.setText("");
                holder.heroBadge.setVisibility(View.INVISIBLE);
                holder.heroBadge.setContentDescription(null);
            } else {
                holder.heroBadge.setText(heroLabel);
                holder.heroBadge.setVisibility(View.VISIBLE);
                holder.heroBadge.setContentDescription(heroLabel);
            }
        } else if (position == 0) {
            holder.heroBadge.setText(R.string.most_popular);
            holder.heroBadge.setVisibility(View.VISIBLE);
            holder.heroBadge.setContentDescription(holder.itemView.getContext().getString(R.string.most_popular));
        } else {
            holder.heroBadge.setText("");
            holder.heroBadge.setVisibility(View.INVISIBLE);
            holder.heroBadge.setContentDescription(null);
        }

        // The discount label appears only when getOff() holds text; null or empty hides it.
        if (!TextUtils.isEmpty(item.getOff())) {
            holder.offTextView.setVisibility(View.VISIBLE);
            holder.offTextView.setText(item.getOff());
            holder.offTextView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.off_background));
        } else {
            holder.offTextView.setText("");
            holder.offTextView.setVisibility(View.INVISIBLE);
        }

        // Both branches set every style value, since a recycled card would otherwise keep the
        // stroke and elevation of the row it last showed; the selected card gets the primary
        // colour, stroke 6 and elevation 8, and the others get grey, 2 and 2.
        if (selectedPosition == position) {
            holder.itemView.setSelected(true);
            ((MaterialCardView) holder.itemView).setStrokeColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorPrimary));
            ((MaterialCardView) holder.itemView).setStrokeWidth(6);
            holder.itemView.setElevation(8);
        } else {
            holder.itemView.setSelected(false);
            ((MaterialCardView) holder.itemView).setStrokeColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorGrey));
            ((MaterialCardView) holder.itemView).setStrokeWidth(2);
            holder.itemView.setElevation(2);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.purchase_item, parent, false);
        return new ViewHolder(itemView);
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionChangedListener = listener;
    }

    /**
     * Ignores a repeat of the current index and any index outside 0 to getItemCount()-1, so the
     * listener fires only on a real change.
     */
    public void setSelectedPosition(int position) {
        if (position != selectedPosition && position >= 0 && position < getItemCount()) {
            selectedPosition = position;
            // A full rebind is used so the previously selected card is redrawn unselected as well
            // as the new one drawn selected.
            notifyDataSetChanged();
            if (selectionChangedListener != null) {
                selectionChangedListener.onSelectionChanged(position);
            }
        }
    }

    // Forwards the untyped adapter callback to the typed binding above.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ViewHolder) holder, position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleTextView;
        TextView amountTextView;
        TextView priceTextView;
        TextView offTextView;
        TextView heroBadge;
        View dividerView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.title_text_view);
            amountTextView = itemView.findViewById(R.id.amount_text_view);
            priceTextView = itemView.findViewById(R.id.price_text_view);
            offTextView = itemView.findViewById(R.id.off_text_view);
            heroBadge = itemView.findViewById(R.id.hero_badge);
            dividerView = itemView.findViewById(R.id.divider_view);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1), which the range check
            // in setSelectedPosition drops.
            int position = getAdapterPosition();
            setSelectedPosition(position);
        }
    }
}
