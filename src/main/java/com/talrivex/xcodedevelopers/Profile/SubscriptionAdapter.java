/*
 * Shows a list of subscription plans as purchase_item cards and tracks at most one selected card.
 * Tapping a card calls setSelectedPosition. It ignores repeats and out-of-range indexes, stores
 * the new index, rebinds every row and then tells the optional listener. During binding, the
 * selected row gets a colorPrimary stroke of width 6 with elevation 8, and every other row a
 * colorGrey stroke of width 2 with elevation 2. The list is kept by reference, so callers who
 * change it must call a notify method themselves.
 */
package com.talrivex.xcodedevelopers.Profile;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivex.xcodedevelopers.Extra.PriceFormatter;
import com.talrivex.xcodedevelopers.R;
import com.google.android.material.card.MaterialCardView;

import java.util.List;

import androidx.core.content.ContextCompat;

public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.ViewHolder> {
    private List<SubscriptionItem> subscriptionItems;
    /**
     * Stays -1 until the first valid selection, and can never return to -1 because
     * setSelectedPosition rejects negative values.
     */
    private int selectedPosition = -1; // -1 means no selection

    // Optional listener notified when the selection changes
    private OnSelectionChangedListener selectionChangedListener;

    /**
     * Called after the rebind is requested, with the newly stored index.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(int position);
    }

    /**
     * The list is stored, not copied, and must not be null because getItemCount calls size() on
     * it.
     */
    public SubscriptionAdapter(List<SubscriptionItem> subscriptionItems) {
        this.subscriptionItems = subscriptionItems;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.purchase_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // If the position is outside the list, the holder keeps whatever it last showed.
        if (position >= 0 && position < subscriptionItems.size()) {
            SubscriptionItem item = subscriptionItems.get(position);

            holder.titleTextView.setText(item.getTitle());

            // Date text (dateText) is bound to the amount label.
            holder.amountTextView.setText(item.getDateText());

            holder.priceTextView.setText(PriceFormatter.resolveDisplayPrice(
                    item.getPriceTomanDisplay(), item.getPriceIrr()));

            // Three cases for the badge. A non-empty heroLabel is shown. An empty string hides it
            // even on the first row. Null falls back to most_popular on row 0 only. For example,
            // two plans with null labels show most_popular on row 0 and no badge on row 1.
            // INVISIBLE keeps the badge's layout space.
            String heroLabelForPlan = item.getHeroLabel();
            if (heroLabelForPlan != null) {
                if (heroLabelForPlan.isEmpty()) {
                    holder.heroBadge.setText("");
                    holder.heroBadge.setVisibility(View.INVISIBLE);
                    holder.heroBadge.setContentDescription(null);
                } else {
                    holder.heroBadge.setText(heroLabelForPlan);
                    holder.heroBadge.setVisibility(View.VISIBLE);
                    holder.heroBadge.setContentDescription(heroLabelForPlan);
                }
            } else if (position == 0) {
                holder.heroBadge.setText(R.string.most_popular);
                holder.heroBadge.setVisibility(View.VISIBLE);
                holder.heroBadge.setContentDescription(
                        holder.itemView.getContext().getString(R.string.most_popular));
            } else {
                holder.heroBadge.setText("");
                holder.heroBadge.setVisibility(View.INVISIBLE);
                holder.heroBadge.setContentDescription(null);
            }

            // Show the discount label if provided, else hide it
            if (!TextUtils.isEmpty(item.getOff())) {
                holder.offTextView.setVisibility(View.VISIBLE);
                holder.offTextView.setText(item.getOff());
                holder.offTextView.setBackground(
                        ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.off_background));
            } else {
                // Text is cleared as well as hidden, because holders are recycled and could
                // otherwise keep another plan's discount.
                holder.offTextView.setText("");
                holder.offTextView.setVisibility(View.INVISIBLE);
            }

            // Both branches set every style property, since a recycled holder may still carry the
            // selected style. The casts require the purchase_item root to be a MaterialCardView,
            // otherwise binding throws ClassCastException.
            if (selectedPosition == position) {
                holder.itemView.setSelected(true);
                ((MaterialCardView) holder.itemView).setStrokeColor(
                        ContextCompat.getColor(holder.itemView.getContext(), R.color.colorPrimary));
                ((MaterialCardView) holder.itemView).setStrokeWidth(6);
                holder.itemView.setElevation(8f);
            } else {
                holder.itemView.setSelected(false);
                ((MaterialCardView) holder.itemView).setStrokeColor(
                        ContextCompat.getColor(holder.itemView.getContext(), R.color.colorGrey));
                ((MaterialCardView) holder.itemView).setStrokeWidth(2);
                holder.itemView.setElevation(2f);
            }
        }
    }

    @Override
    public int getItemCount() {
        return subscriptionItems.size();
    }

    /**
     * The early return for the same index stops the listener firing twice. The range check also
     * drops RecyclerView.NO_POSITION (-1). notifyDataSetChanged rebinds all rows, which clears the
     * old highlight as well as drawing the new one.
     */
    public void setSelectedPosition(int position) {
        if (position == selectedPosition) return;
        if (position < 0 || position >= getItemCount()) return;
        selectedPosition = position;
        notifyDataSetChanged();
        if (selectionChangedListener != null) {
            selectionChangedListener.onSelectionChanged(selectedPosition);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionChangedListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleTextView;
        TextView amountTextView;
        TextView priceTextView;
        TextView offTextView;
        TextView heroBadge;
        View dividerView;

        public ViewHolder(@NonNull View itemView) {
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
            // getAdapterPosition can return NO_POSITION while the layout is changing;
            // setSelectedPosition's range check discards it.
            int position = getAdapterPosition();
            setSelectedPosition(position);
        }
    }
}
