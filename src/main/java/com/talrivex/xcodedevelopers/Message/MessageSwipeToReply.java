package com.talrivex.xcodedevelopers.Message;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivex.xcodedevelopers.R;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;

// Swipe-right-to-reply for chat rows.
//   - onChildDraw clamps the drag to the right, fades in the reply glyph and lifts the
//     dragged row above its siblings; the original elevation is stashed in a view tag.
//   - clearView restores that elevation and resets the translation.
//   - the reply only fires when MessageSwipeIntent judges the gesture a deliberate
//     horizontal swipe on a replyable message.
public class MessageSwipeToReply extends ItemTouchHelper.Callback {

    /** 72 dp of travel before a swipe counts as a reply. */
    public static final int THRESHOLD_DP = 72;
    /** Multiplied on top of {@link #THRESHOLD_DP} to compute the max reveal clamp. */
    private static final float MAX_REVEAL_FACTOR = 90 / 72f; // 1.25f
    /** Inset of the reply glyph from the row's left edge. */
    private static final int GLYPH_INSET_DP = 20;

    /** Supplies messages to the callback and receives reply swipes. */
    public interface Host {
        /** Message at the given adapter position. */
        MessagesClass messageAt(int position);
        /** Fires when the gesture passes the threshold on a replyable message. */
        void onSwipeReply(MessagesClass msg);
    }

    private final Host host;
    private final Drawable glyph;
    private final int thresholdPx;
    private final int glyphInsetPx;
    private final int maxRevealPx;
    /**
     * Reset only in clearView, so the haptic fires at most once per gesture.
     */
    private boolean hapticFired = false;
    /**
     * Peak values and the pass count for the current gesture. They are cleared when a swipe starts
     * and again once it is judged.
     */
    private float maxAbsDx;
    private float maxAbsDy;
    private int activePasses;

    public MessageSwipeToReply(final Host host, final Context context) {
        this.host = host;
        this.glyph = ContextCompat.getDrawable(context, R.drawable.ic_reply);
        final float density = context.getResources().getDisplayMetrics().density;
        // Example at density 2: threshold 144 px, inset 40 px, max reveal 90 dp = 180 px. The int
        // casts truncate.
        this.thresholdPx = (int) (THRESHOLD_DP * density);
        this.glyphInsetPx = (int) (GLYPH_INSET_DP * density);
        // The drag may reveal a little past the threshold.
        this.maxRevealPx = (int) (THRESHOLD_DP * MAX_REVEAL_FACTOR * density);
    }

    /**
     * Helper for Activities - builds the {@link ItemTouchHelper} and attaches it to the list
     * so the call site stays one line. Returns null if any argument is missing.
     */
    public static ItemTouchHelper attach(
            final RecyclerView recycler,
            final Host host) {
        // Returns null without attaching, so callers must handle a missing helper.
        if (recycler == null || host == null || recycler.getContext() == null) return null;
        final MessageSwipeToReply callback = new MessageSwipeToReply(host, recycler.getContext());
        final ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(recycler);
        return helper;
    }

    // ---- Callback overrides ----------------------------------------------

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false; // no drag-to-reorder
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Only right swipes are enabled. The message is looked up by the
        // current adapter position.
        final MessagesClass msg = safeMessage(viewHolder);
        viewHolder.itemView.getTranslationX();
        // Must be evaluated before resetGestureMeasurements, which zeroes the values it reads.
        final boolean intentOk = MessageSwipeIntent.isReplyIntent(
                maxAbsDx, maxAbsDy, activePasses, thresholdPx);
        resetGestureMeasurements();
        final View item = viewHolder.itemView;
        // The row is never removed. Its animation is cancelled, its translation is zeroed, and if
        // it still has a position it is rebound in place.
        item.animate().cancel();
        item.setTranslationX(0f);
        final int bindingAdapterPos = viewHolder.getBindingAdapterPosition();
        if (bindingAdapterPos != RecyclerView.NO_POSITION
                && viewHolder.getBindingAdapter() != null) {
            viewHolder.getBindingAdapter().notifyItemChanged(bindingAdapterPos);
        }
        // msg was looked up before the rebind. It is null when the holder had no adapter position,
        // and then no reply fires.
        if (intentOk && isReplyable(msg)) {
            host.onSwipeReply(msg);
        }
    }

    /** Flings alone never complete a swipe. */
    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        return Float.MAX_VALUE;
    }

    @Override
    public void onChildDraw(
            final Canvas c,
            final RecyclerView recyclerView,
            final RecyclerView.ViewHolder viewHolder,
            final float dX,
            final float dY,
            final int actionState,
            final boolean isCurrentlyActive) {
        // Only rightward movement is shown, clamped to maxRevealPx; once released
        // the row is drawn at 0.
        final float clampedDx = isCurrentlyActive ? Math.min(Math.max(dX, 0f), maxRevealPx) : 0f;
        // Measurements use the raw dX, so leftward travel also raises maxAbsDx even though the
        // drawn row stays at 0.
        if (isCurrentlyActive) {
            activePasses++;
            maxAbsDx = Math.max(maxAbsDx, Math.abs(dX));
            maxAbsDy = Math.max(maxAbsDy, Math.abs(dY));
        }
        // Reply glyph: drawn only while the user is actually dragging.
        if (clampedDx > 0f && glyph != null) {
            // Math.max(1, ...) avoids division by zero when the threshold truncates to 0. Example:
            // 72 px of a 144 px threshold gives progress 0.5 and alpha 127.
            final float progress = Math.min(1f, clampedDx / Math.max(1, thresholdPx));
            // Haptic fires once per gesture when the threshold is crossed.
            if (progress >= 1f && !hapticFired && isCurrentlyActive) {
                hapticFired = true;
                viewHolder.itemView.performHapticFeedback(
                        android.view.HapticFeedbackConstants.LONG_PRESS);
            }
            // The glyph is drawn square, sized from its height, or from its width when it reports
            // no height. It is vertically centred on the row.
            final int size = glyph.getIntrinsicHeight() > 0
                    ? glyph.getIntrinsicHeight() : glyph.getIntrinsicWidth();
            final int left = viewHolder.itemView.getLeft() + glyphInsetPx;
            final int top = viewHolder.itemView.getTop()
                    + (viewHolder.itemView.getHeight() - size) / 2;
            glyph.setBounds(left, top, left + size, top + size);
            final int alpha = (int) (progress * 255F);
            glyph.setAlpha(alpha);
            glyph.draw(c);
        }

        // Lift the dragged row above every sibling. The original elevation is
        // kept in a tag on the itemView so clearView can restore it.
        final View iv = viewHolder.itemView;
        // The tag check lifts the row once per gesture. Without it, elevation would climb every
        // frame and the stashed original would be overwritten.
        if (isCurrentlyActive && iv.getTag(R.id.tag_swipe_elev) == null) {
            float baseline = 0f;
            final float orig = iv.getElevation();
            final int childCount = recyclerView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View sibling = recyclerView.getChildAt(i);
                if (sibling == iv) continue;
                float elevation = sibling.getElevation();
                if (elevation > baseline)
                    baseline = elevation;
            }
            // One above the highest sibling. Example: siblings at 0 and 4 give 5; with no siblings
            // the row gets 1.
            iv.setElevation(baseline + 1f);
            iv.setTag(R.id.tag_swipe_elev, orig);
        }
        iv.setTranslationX(clampedDx);
        iv.setTranslationY(dY);
    }

    /** A new swipe (action state 1) starts with fresh gesture measurements. */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState == 1) {
            resetGestureMeasurements();
        }
    }

    /** Restore original elevation + ensure no transform is left on the recycled view. */
    @Override
    public void clearView(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        hapticFired = false;
        final View iv = viewHolder.itemView;
        iv.setTranslationX(0f);
        final Object tag = iv.getTag(R.id.tag_swipe_elev);
        // The stash was stored as a boxed Float; any other tag value leaves the elevation
        // unchanged.
        if (tag instanceof Float){
            iv.setElevation((Float) tag);
         }
        iv.setTag(R.id.tag_swipe_elev, null);
        iv.setTranslationX(0f);
        iv.setTranslationY(0f);
    }

    /**
     * Only allow swiping toward the reply direction (right).
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Non-replyable messages (coin envelopes and requests, messages with
        // neither text nor image) get no swipe at all.
        if (!isReplyable(safeMessage(viewHolder))) {
            // Zero flags disable swiping entirely for this row.
            return ItemTouchHelper.Callback.makeMovementFlags(0, 0);
        }
        return ItemTouchHelper.Callback.makeMovementFlags(0, 8); // 8 = right
    }

    /** Threshold as a fraction of the row width, so the swipe commits at thresholdPx. */
    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        final int w = viewHolder.itemView.getWidth();
        // An unmeasured row (width 0) falls back to a quarter of its width.
        if (w <= 0) return 0.25f;
        // Example: a 144 px threshold on a 720 px row gives 0.2. Rows narrower than the threshold
        // need their full width.
        return Math.min(1f, thresholdPx / (float) w);
    }

    // ---- Replyability --------------------------------------------------

    /**
     * Coin envelopes and coin requests are never replyable; any other message
     * needs text or an image.
     */
    private boolean isReplyable(final MessagesClass msg) {
        // Null covers holders that safeMessage could not map to a position.
        if (msg == null) return false;
        if (msg.isIs_coin_envelope()) return false;
        if (msg.isIs_coin_request()) return false;
        final String text = msg.getChat_message();
        final String image = msg.getChat_image();
        final boolean hasText = text != null && !text.isEmpty();
        final boolean hasImage = image != null && !image.isEmpty();
        return hasText || hasImage;
    }

    // ---- Helpers -------------------------------------------------------

    private void resetGestureMeasurements() {
        maxAbsDx = 0f;
        maxAbsDy = 0f;
        activePasses = 0;
    }

    private MessagesClass safeMessage(final RecyclerView.ViewHolder viewHolder) {
        final int pos = viewHolder.getBindingAdapterPosition();
        // During layout changes the holder may have no position; null makes the message
        // unreplyable.
        if (pos == RecyclerView.NO_POSITION) return null;
        return host.messageAt(pos);
    }

    private static float toDp(final View v, final float px) {
        final float density = Math.max(1f, v.getResources().getDisplayMetrics().density);
        return px / density;
    }
}
