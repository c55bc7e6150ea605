/*
 * Sends a boolean outcome from MessageAdapter back to the view holder whose button started the
 * action, and picks the holder type by action code: 0 means an envelope holder and any other value
 * means a request holder.
 */
package com.talrivex.xcodedevelopers.Message;

import androidx.recyclerview.widget.RecyclerView;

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
            // A failed claim or payment re-enables the button that the tap disabled.
            case 0:
                MessageAdapter.EnvelopeViewHolder envelope = (MessageAdapter.EnvelopeViewHolder) holder;
                if (!result && envelope.buttonClaimEnvelope != null) envelope.buttonClaimEnvelope.setEnabled(true);
                break;
            // Any action other than 0 lands here, so the holder must be a RequestViewHolder or the
            // cast throws ClassCastException.
            default:
                MessageAdapter.RequestViewHolder request = (MessageAdapter.RequestViewHolder) holder;
                if (!result && request.buttonPayRequest != null) request.buttonPayRequest.setEnabled(true);
                break;
        }
    }
}
