package com.talrivex.xcodedevelopers.Message;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Forwards a boolean result to a view holder. action picks the handler, and holder must be the
 * type that handler casts to, or ClassCastException follows.
 */
public final class BooleanResultRelay implements MessageAdapter.BooleanResultCallback {
    public final int action;
    public final RecyclerView.ViewHolder holder;

    public BooleanResultRelay(RecyclerView.ViewHolder holder, int action) {
        this.action = action;
        this.holder = holder;
    }

    @Override
    public final void onResult(boolean result) {
        switch (action) {
            case 0:
                MessageAdapter$5.onEnvelopeClaimResult((MessageAdapter.EnvelopeViewHolder) holder, result);
                break;
            // Every non-zero action lands here.
            default:
                MessageAdapter$6.onRequestPayResult((MessageAdapter.RequestViewHolder) holder, result);
                break;
        }
    }
}
