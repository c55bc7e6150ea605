/*
 * Drives a RecyclerView chat list whose adapter positions are day headers and messages, followed
 * by locally failed sends. submitList, addMessage and prependMessages add a header before each new
 * day's messages, removeMessageById drops a header left empty, and setFailedList manages only the
 * trailing failed rows. getItemViewType classifies each position by ownership and message kind,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder routes to one bind method
 * per kind. Voice rows share one VoicePlayback, and bound time labels keep their Date in a view
 * tag so refreshVisibleTimes can reformat them later.
 */
package com.talrivex.xcodedevelopers.Message;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivex.xcodedevelopers.Extra.DateUtils;
import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.Extra.ListDiffCallback;
import com.talrivex.xcodedevelopers.Extra.RefreshableTimes;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.StoreConfig;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import io.noties.markwon.Markwon;
import androidx.recyclerview.widget.DiffUtil;
import com.squareup.picasso.Picasso;
import androidx.core.content.ContextCompat;

/**
 * Adapter positions 0..displayItems.size()-1 map to displayItems, and the remaining positions map
 * to failedTemps in order. Every method here that converts a position relies on that split.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RefreshableTimes {

    /**
     * Used for string resources, header text, and starting the image viewer; it is held for the
     * adapter's lifetime.
     */
    Context context;
    /**
     * The current Parse user, captured once at construction. isOwnSender consults it only when
     * currentUserId is null.
     */
    ParseUser parseUser;
    /**
     * A single Markwon instance, created in the constructor and reused for every markdown bind.
     */
    Markwon markwon;

    // ===== View types =====
    public static final int MSG_TYPE_LEFT            = 0;
    public static final int MSG_TYPE_RIGHT           = 1;
    public static final int MSG_TYPE_ENVELOPE_LEFT   = 2;
    public static final int MSG_TYPE_ENVELOPE_RIGHT  = 3;
    public static final int MSG_TYPE_REQUEST_LEFT    = 4;
    public static final int MSG_TYPE_REQUEST_RIGHT   = 5;
    public static final int MSG_TYPE_DATE_HEADER     = 6;
    public static final int MSG_TYPE_VOICE_LEFT  = 8;
    public static final int MSG_TYPE_VOICE_RIGHT = 9;
    public static final int MSG_TYPE_UNKNOWN        = 10;
    /**
     * Failed rows get their own view type, so RecyclerView never hands a FailedViewHolder to a
     * message position or the reverse. All eleven constants must stay distinct.
     */
    public static final int MSG_TYPE_FAILED = 7;
    /**
     * Failed sends shown after all display items. setFailedList replaces this list wholesale, and
     * clear empties it.
     */
    private List<FailedTemp> failedTemps = new ArrayList<>();

    // Single source of truth (headers + items)
    private final List<Object> displayItems = new ArrayList<>();

    /**
     * One player shared by every voice row and keyed by the voice URL. It is stopped on detach and
     * through stopVoicePlayback.
     */
    private final VoicePlayback voicePlayback = new VoicePlayback();

    // interface
    private OnMessageActionsListener actionsListener;
    /**
     * Receives claim and pay taps from envelope and request rows. It is read at click time, so it
     * can be set after rows are bound.
     */
    CoinEnvelopeListener envelopeListener;

    /**
     * Read at click time in bindFailedView, so setting it late still reaches already-bound failed
     * rows.
     */
    private FailedActionListener failedListener;

    /**
     * The own user id used for left/right decisions. The constructor sets it from the current
     * Parse user, and setCurrentUserId can override it.
     */
    private String currentUserId;

    /**
     * Takes precedence over parseUser in isOwnSender. Rows already laid out keep their side until
     * they are rebound.
     */
    public void setCurrentUserId(String uid) { this.currentUserId = uid; }

    /**
     * A null sender is never own. When currentUserId is set, it alone decides; only when it is
     * null does the Parse user's id serve as the reference. With neither available, every message
     * counts as someone else's.
     */
    private boolean isOwnSender(String sender) {
        if (sender == null) return false;
        if (currentUserId != null) return sender.equals(currentUserId);
        return parseUser != null && sender.equals(parseUser.getObjectId()); // fallback
    }

    /**
     * Raised by ViewHolder.openActions for text or image messages. It is not raised for envelopes,
     * requests or empty rows.
     */
    public interface OnMessageActionsListener {
        void onMessageActions(com.talrivex.xcodedevelopers.Message.MessagesClass msg);
    }

    public interface FailedActionListener {
        void onFailedClick(FailedTemp temp);
    }

    /**
     * Null-tolerant string equality: two nulls match, but one null does not.
     */
    private static boolean equalsSafe(String a, String b) {
        if (a == null) return b == null;
        return a.equals(b);
    }

    /**
     * Compares Dates by epoch millis. Both null counts as equal; exactly one null counts as
     * different.
     */
    private static boolean sameInstant(java.util.Date d1, java.util.Date d2) {
        if (d1 == null || d2 == null) return d1 == d2; // both null = true, else false
        return d1.getTime() == d2.getTime(); // compare by millis
    }

    /**
     * These public wrappers are passed as method references to ListDiffCallback in submitList.
     * They only delegate to sameItem and sameItemContent.
     */
    public static boolean areItemsTheSame(Object oldItem, Object newItem) {
        return sameItem(oldItem, newItem);
    }

    public static boolean areContentsTheSame(Object oldItem, Object newItem) {
        return sameItemContent(oldItem, newItem);
    }

    public void setFailedListener(FailedActionListener l) { this.failedListener = l; }

    /**
     * Turns a failed send back into user-facing text. The stored error code and raw message are
     * wrapped in a ParseException so ErrorHelper can map them to a localized string. A null or
     * empty result, or any exception along the way, falls through to the stored errorKey, and to
     * an empty string when that is null too.
     */
    private String resolveFailedReason(Context ctx, FailedTemp f) {
        try {
            ParseException pe = new ParseException(f.errorCode, f.rawError);
            String msg = ErrorHelper.getErrorMessage(ctx, pe);
            if (msg != null && !msg.isEmpty()) return msg;
        } catch (Exception ignored) {}
        return f.errorKey == null ? "" : f.errorKey; // fallback
    }

    /**
     * context is assigned first because submitList formats header text with it. The initial list
     * goes through submitList like any later one, so headers are built the same way. Against the
     * empty displayItems, the diff can only produce insertions. A null list leaves the adapter
     * empty.
     */
    public MessageAdapter(LinkedList<MessagesClass> theMessages, Context context) {
        this.context = context;
        this.markwon = Markwon.create(context);
        ParseUser pu = ParseUser.getCurrentUser();
        this.parseUser = pu;
        if (pu != null) this.currentUserId = pu.getObjectId();
        if (theMessages != null) submitList(theMessages);
    }

    @Override
    public int getItemCount() {
        // The total is messages and headers plus failed rows, e.g. 10 + 2 = 12.
        int msgsAndHeaders = displayItems.size();
        int failed = (failedTemps != null) ? failedTemps.size() : 0;
        return msgsAndHeaders + failed;
    }

    @Override
    public int getItemViewType(int position) {
        // guard basic bounds
        if (position < 0) return MSG_TYPE_LEFT;
        // Out-of-range positions, including the negative ones caught above, fall back to
        // MSG_TYPE_LEFT rather than throwing. isReplyableRow depends on getMessageAt returning
        // null for them.
        int msgsAndHeaders = displayItems.size();
        int failed = (failedTemps != null) ? failedTemps.size() : 0;
        if (position >= msgsAndHeaders + failed) return MSG_TYPE_LEFT;

        // Failed placeholders are appended after displayItems
        if (position >= displayItems.size()) return MSG_TYPE_FAILED;

        // In-range display positions hold either a DateHeaderItem or a MessagesClass; anything
        // that is not a header is cast to a message.
        Object item = displayItems.get(position);
        if (item instanceof DateHeaderItem) return MSG_TYPE_DATE_HEADER;

        MessagesClass message = (MessagesClass) item;
        boolean mine = isOwnSender(message.getChat_sender());

        // The order of checks sets precedence: a coin envelope wins over a coin request, which
        // wins over a voice clip, which wins over the media check. Only after all of these does
        // the plain left/right split apply.
        if (message.isIs_coin_envelope()) return mine ? MSG_TYPE_ENVELOPE_RIGHT : MSG_TYPE_ENVELOPE_LEFT;
        if (message.isIs_coin_request())   return mine ? MSG_TYPE_REQUEST_RIGHT  : MSG_TYPE_REQUEST_LEFT;
        if (message.getChat_voice() != null && !message.getChat_voice().isEmpty()) { return mine ? MSG_TYPE_VOICE_RIGHT : MSG_TYPE_VOICE_LEFT; }

        String t = message.getChat_media();
        // A chat_media value that is null, empty or "yes" gives a regular row, with "yes" marking
        // an image. Any other value, for example "video", is rendered as the unknown-type row.
        if (t != null && !t.isEmpty() && !t.equals("yes")) return MSG_TYPE_UNKNOWN;

        return mine ? MSG_TYPE_RIGHT : MSG_TYPE_LEFT;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // binding helper for failed rows
        if (viewHolder instanceof FailedViewHolder) {
            // compute failed index
            int idx = position - displayItems.size();
            // Failed rows are indexed past displayItems. For example, with 10 display items,
            // position 11 is failedTemps index 1. An index outside the list leaves the holder
            // untouched.
            if (idx >= 0 && idx < failedTemps.size()) {
                FailedTemp f = failedTemps.get(idx);
                bindFailedView((FailedViewHolder) viewHolder, f);
            }
            return;
        }

        // guard bounds
        if (position < 0 || position >= displayItems.size()) {
            // A message holder at a position past displayItems gets its item tag cleared and no
            // other binding.
            viewHolder.itemView.setTag(null);
            return;
        }

        Object item = displayItems.get(position);

        // Date-header row
        if (viewHolder instanceof DateHeaderViewHolder) {
            // The raw Date goes into the header text's tag so refreshVisibleTimes can rebuild the
            // text later.
            DateHeaderItem h = (DateHeaderItem) item;
            DateHeaderViewHolder dh = (DateHeaderViewHolder) viewHolder;
            dh.textViewDateHeader.setText(h.getDateText());
            dh.textViewDateHeader.setTag(h.getRawDate());
            return;
        }

        // Message rows
        MessagesClass m = (MessagesClass) item;
        // The type is recomputed here because the envelope and request binders need left versus
        // right, and the plain ViewHolder serves both regular and unknown rows.
        int type = getItemViewType(position);

        if (viewHolder instanceof EnvelopeViewHolder) {
            bindEnvelopeView((EnvelopeViewHolder) viewHolder, m, type);
        } else if (viewHolder instanceof RequestViewHolder) {
            bindRequestView((RequestViewHolder) viewHolder, m, type);
        } else if (viewHolder instanceof VoiceViewHolder) {
            bindVoiceView((VoiceViewHolder) viewHolder, m, position);
        } else if (viewHolder instanceof ViewHolder) {
            // MSG_TYPE_UNKNOWN falls into the default branch of onCreateViewHolder, so it arrives
            // here with a left-bubble ViewHolder.
            if (type == MSG_TYPE_UNKNOWN) {
                bindUnknownView((ViewHolder) viewHolder, m);
            } else {
                bindRegularView((ViewHolder) viewHolder, m, position);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        switch (viewType) {
            // Failed rows inflate the same right-hand layout as own messages and look up
            // imageViewFailedBadge in it, so that layout must keep the badge view.
            case MSG_TYPE_FAILED: {
                View v = inflater.inflate(R.layout.message_item_right, viewGroup, false);
                return new FailedViewHolder(v);
            }
            case MSG_TYPE_RIGHT: {
                View v = inflater.inflate(R.layout.message_item_right, viewGroup, false);
                // The holder receives the adapter's own displayItems list, so openActions reads
                // current content by adapter position. The actions listener is copied at creation,
                // so setOnMessageActionsListener must run before holders exist; earlier holders
                // keep the old value.
                ViewHolder vh = new ViewHolder(v, context, displayItems);
                vh.actionsListener = actionsListener; // hook up message actions
                return vh;
            }

            case MSG_TYPE_DATE_HEADER: {
                View v = inflater.inflate(R.layout.message_date_header, viewGroup, false);
                return new DateHeaderViewHolder(v);
            }
            case MSG_TYPE_ENVELOPE_LEFT: {
                View v = inflater.inflate(R.layout.message_item_envelope_left, viewGroup, false);
                return new EnvelopeViewHolder(v);
            }
            case MSG_TYPE_ENVELOPE_RIGHT: {
                View v = inflater.inflate(R.layout.message_item_envelope_right, viewGroup, false);
                return new EnvelopeViewHolder(v);
            }
            case MSG_TYPE_REQUEST_LEFT: {
                View v = inflater.inflate(R.layout.message_item_coin_request_left, viewGroup, false);
                return new RequestViewHolder(v);
            }
            case MSG_TYPE_REQUEST_RIGHT: {
                View v = inflater.inflate(R.layout.message_item_coin_request_right, viewGroup, false);
                return new RequestViewHolder(v);
            }
            case MSG_TYPE_VOICE_LEFT: {
                View v = inflater.inflate(R.layout.message_item_voice_left, viewGroup, false);
                return new VoiceViewHolder(v);
            }
            case MSG_TYPE_VOICE_RIGHT: {
                View v = inflater.inflate(R.layout.message_item_voice_right, viewGroup, false);
                return new VoiceViewHolder(v);
            }
            // Every type without its own case, including MSG_TYPE_UNKNOWN and the out-of-range
            // fallback, gets the left layout and a regular ViewHolder.
            case MSG_TYPE_LEFT:
            default: {
                View v = inflater.inflate(R.layout.message_item_left, viewGroup, false);
                ViewHolder vh = new ViewHolder(v, context, displayItems);
                vh.actionsListener = actionsListener; // hook up message actions
                return vh;
            }
        }
    }

    /**
     * Walks back from the end, past any headers, to the last real message and compares days. With
     * no message at all it returns false, so the first message added gets a header.
     */
    private boolean hasSameDayAsLastMessage(Date d) {
        for (int i = displayItems.size() - 1; i >= 0; i--) {
            Object it = displayItems.get(i);
            if (it instanceof MessagesClass) {
                return DateUtils.isSameDay(d, ((MessagesClass) it).getChat_datesent());
            }
        }
        return false;
    }

    /** Fully replace items (diff + headers). */
    public void submitList(List<MessagesClass> newMessages) {
        // 1) build new w/ headers
        ArrayList<Object> newDisplay = new ArrayList<>();
        // prev holds the date of the last header added, and a new header precedes a message whose
        // day differs from it. A message with a null date gets no header and leaves prev alone.
        // For example, two Monday messages followed by a Tuesday one get a Tuesday header between
        // the pair and the Tuesday message.
        if (newMessages != null) {
            Date prev = null;
            for (MessagesClass m : newMessages) {
                Date d = m.getChat_datesent();
                if (d != null && !DateUtils.isSameDay(d, prev)) {
                    newDisplay.add(new DateHeaderItem(DateUtils.getDateHeaderText(context, d), d));
                    prev = d;
                }
                newDisplay.add(m);
            }
        }

        // 2) compute diff
        DiffUtil.DiffResult result =
                DiffUtil.calculateDiff(
                        new ListDiffCallback<>(
                                this.displayItems,
                                newDisplay,
                                MessageAdapter::areItemsTheSame,
                                MessageAdapter::areContentsTheSame
                        ),
                        false
                );

        // 3) apply + dispatch
        this.displayItems.clear();
        // Together with the clear above, this swaps in the new rows only after the diff has read
        // the old ones. It must happen before dispatchUpdatesTo so the notified changes agree with
        // getItemCount. Failed rows follow displayItems, so the diff's positions are also adapter
        // positions.
        this.displayItems.addAll(newDisplay);
        // Move detection was turned off for this diff, so a message that changes place is
        // dispatched as a removal plus an insertion.
        result.dispatchUpdatesTo(this);
    }

    /** Add a single message (header inserted only if day changed). */
    public void addMessage(MessagesClass m) {
        if (m == null) return;
        Date d = m.getChat_datesent();
        // A header is appended when this message's day differs from the last message in the list,
        // or when the list holds no message. Both inserts land at displayItems.size()-1, before
        // any failed rows, which shift down one position each time.
        if (d != null && !hasSameDayAsLastMessage(d)) {
            displayItems.add(new DateHeaderItem(DateUtils.getDateHeaderText(context, d), d));
            notifyItemInserted(displayItems.size() - 1);
        }
        displayItems.add(m);
        notifyItemInserted(displayItems.size() - 1);
    }

    /** Update a message in place (e.g., seen/deleted). Prefer server ObjectId when present. */
    public void updateMessage(com.talrivex.xcodedevelopers.Message.MessagesClass updated) {
        if (updated == null) return;

        // Prefer a stable identity: server ObjectId; fallback to (chat_sender + chat_message)
        for (int i = 0; i < displayItems.size(); i++) {
            // Each item is tried against both rules in turn, so the first row matching either the
            // server id or the unsaved sender-and-text pair is replaced and the search stops. With
            // no match, nothing changes.
            Object it = displayItems.get(i);
            if (!(it instanceof com.talrivex.xcodedevelopers.Message.MessagesClass)) continue;

            com.talrivex.xcodedevelopers.Message.MessagesClass m =
                    (com.talrivex.xcodedevelopers.Message.MessagesClass) it;

            // a) strongest match — same server id
            if (updated.getObjectId() != null && m.getObjectId() != null
                    && m.getObjectId().equals(updated.getObjectId())) {

                // The row is replaced by the new object rather than mutated, so later identity
                // checks see the updated instance.
                displayItems.set(i, updated);
                notifyItemChanged(i);
                return;
            }

            // b) fallback — existing unsaved, same sender+message
            if (m.getObjectId() == null
                    && updated.getChat_sender() != null
                    && updated.getChat_sender().equals(m.getChat_sender())
                    && updated.getChat_message() != null
                    && updated.getChat_message().equals(m.getChat_message())) {

                // Only rows still lacking an objectId qualify here, which lets a saved copy
                // replace its local row. Two unsaved messages with the same sender and text are
                // indistinguishable, and the earlier one is replaced.
                displayItems.set(i, updated);
                notifyItemChanged(i);
                return;
            }
        }
    }

    public void clear() {
        // The old total is counted before clearing so that one removal range covers both display
        // items and failed rows.
        int msgsAndHeaders = displayItems.size();
        int failed = (failedTemps != null) ? failedTemps.size() : 0;
        int old = msgsAndHeaders + failed;

        displayItems.clear();
        if (failedTemps != null) failedTemps.clear();

        // Skipped when the adapter was already empty, so no zero-length range is dispatched.
        if (old > 0) {
            // tell RecyclerView everything is gone
            notifyItemRangeRemoved(0, old);
        }
    }

    /** Returns original MessagesClass at RV position, or null for headers/out-of-range. */
    public MessagesClass getMessageAt(int position) {
        // Only display positions are considered; failed-row positions and headers give null.
        if (position < 0 || position >= displayItems.size()) return null;
        Object item = displayItems.get(position);
        if (item instanceof MessagesClass) {
            return (MessagesClass) item;
        }
        return null; // header
    }

    /** Returns the server ObjectId at RV position, or null for headers, failed rows and out-of-range. */
    public String getObjectIdAt(int position) {
        int msgsAndHeaders = displayItems.size();
        int failed = (failedTemps != null) ? failedTemps.size() : 0;
        if (position < 0 || position >= msgsAndHeaders + failed) return null;
        // A message whose objectId is not yet set also yields null below.
        if (position >= msgsAndHeaders) return null; // failed row
        Object item = displayItems.get(position);
        if (!(item instanceof MessagesClass)) return null;
        return ((MessagesClass) item).getObjectId();
    }

    /** Only plain text/image rows that carry text or an image can be replied to. */
    public boolean isReplyableRow(int position) {
        // Out-of-range positions come back as MSG_TYPE_LEFT, so the null check on getMessageAt
        // below is what rejects them. Unknown, voice, envelope, request, header and failed rows
        // are rejected by type here.
        int type = getItemViewType(position);
        if (type != MSG_TYPE_LEFT && type != MSG_TYPE_RIGHT) return false;
        MessagesClass m = getMessageAt(position);
        if (m == null) return false;
        // Text counts when it is non-null and non-empty, so whitespace-only text qualifies.
        boolean hasText = m.getChat_message() != null && !m.getChat_message().isEmpty();
        boolean hasImage = m.getChat_image() != null && !m.getChat_image().isEmpty();
        return hasText || hasImage;
    }

    /** Prepends older messages with day headers; returns the number of rows inserted. */
    public int prependMessages(List<MessagesClass> more) {
        if (more == null || more.isEmpty()) return 0;

        // Remove beginning-of-conversation header if present
        if (!displayItems.isEmpty() && displayItems.get(0) instanceof DateHeaderItem) {
            // The current top header is dropped first because the older batch may belong to the
            // same day. The boundary check below adds a header back only when the days differ.
            displayItems.remove(0);
            notifyItemRemoved(0);
        }

        ArrayList<Object> converted = new ArrayList<>();
        // After the loop, prev is the date of the last header built for the older batch, so it
        // stands for that batch's final day.
        Date prev = null;

        for (MessagesClass m : more) {
            Date d = m.getChat_datesent();
            if (d != null && !DateUtils.isSameDay(d, prev)) {
                converted.add(new DateHeaderItem(DateUtils.getDateHeaderText(context, d), d));
                prev = d;
            }
            converted.add(m);
        }

        // Add a header at the boundary when the days differ
        for (Object it : displayItems) {
            // Only the first real message of the existing list matters. If its day differs from
            // the batch's last day, a header for it closes the batch; otherwise the existing
            // messages continue under the batch's header. Example: existing [Tue header, m3] plus
            // older Monday m1, m2 gives [Mon header, m1, m2, Tue header, m3] and returns 4.
            if (it instanceof MessagesClass) {
                Date first = ((MessagesClass) it).getChat_datesent();
                if (prev != null && first != null && !DateUtils.isSameDay(prev, first)) {
                    converted.add(new DateHeaderItem(DateUtils.getDateHeaderText(context, first), first));
                }
                break;
            }
        }

        // Prepend into list and notify
        displayItems.addAll(0, converted);
        // The count excludes the removed header, so it equals the number of rows now sitting above
        // the previously first message.
        notifyItemRangeInserted(0, converted.size());
        return converted.size();
    }

    /** The sender's note under an envelope or a coin request; hidden when there is none. */
    private static void bindNote(TextView noteView, String note) {
        // Null, empty and whitespace-only notes all hide the view.
        if (note != null && !note.trim().isEmpty()) {
            noteView.setText(note);
            noteView.setVisibility(View.VISIBLE);
        } else {
            noteView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the amount and note of a coin envelope. Only the receiving side of a pending envelope
     * gets a live claim button; every other case shows the claimed label instead.
     */
    private void bindEnvelopeView(@NonNull EnvelopeViewHolder holder, MessagesClass m, int itemType) {
        int amount = m.getEnvelope_amount();
        String status = m.getEnvelope_status();
        String envelopeId = m.getEnvelope_id();
        String messageId = m.getObjectId();
        // The side comes from the view type, so it agrees with the layout inflated for this
        // holder.
        boolean isLeft = (itemType == MSG_TYPE_ENVELOPE_LEFT);

        holder.textViewEnvelopeAmount.setText(String.valueOf(amount));
        bindNote(holder.textViewEnvelopeNote, m.getChat_message());

        // Receiver UI
        if (isLeft && "pending".equals(status)) {
            holder.buttonClaimEnvelope.setVisibility(View.VISIBLE);
            holder.buttonClaimEnvelope.setEnabled(true);
            holder.textViewEnvelopeClaimed.setVisibility(View.GONE);

            holder.buttonClaimEnvelope.setOnClickListener(v -> {
                // Disabling the button first blocks repeated taps. If the listener or envelope id
                // is missing, the button stays disabled until the row is rebound.
                v.setEnabled(false);
                if (envelopeListener != null && envelopeId != null) {
                    new CoinParticleAnimationHelper(v).explode();
                    // The holder and 0 go to BooleanResultRelay, which receives the claim outcome
                    // as a BooleanResultCallback. messageId is the row's objectId and may be null.
                    envelopeListener.onClaimEnvelope(envelopeId, messageId, new BooleanResultRelay(holder, 0));
                }
            });

        } else {
            // Sender or already claimed UI
            holder.buttonClaimEnvelope.setVisibility(View.GONE);
            holder.textViewEnvelopeClaimed.setVisibility(View.VISIBLE);

            // The label joins the claimed string, the amount and the coin label; for example,
            // amount 50 gives the claimed text, " • 50 ", then the coin label.
            if ("claimed".equals(status)) {
                holder.textViewEnvelopeClaimed.setText(
                        context.getString(R.string.claimed) +
                                " • " + amount + " " + context.getString(R.string.default_coin_count)
                );
            }
        }
    }

    /**
     * Holds the header text view, whose tag carries the header's Date.
     */
    public static class DateHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView textViewDateHeader;
        public DateHeaderViewHolder(View v) {
            super(v);
            textViewDateHeader = v.findViewById(R.id.textViewDateHeader);
        }
    }

    /**
     * Views for a voice row. The sent and seen ticks may be absent from a layout, which
     * bindVoiceView checks before touching them.
     */
    public static class VoiceViewHolder extends RecyclerView.ViewHolder {
        ImageButton playButton;
        VoiceBarsView bars;
        TextView timeView;
        ImageView sentCheck;
        ImageView seenCheck;

        public VoiceViewHolder(@NonNull View v) {
            super(v);
            playButton = v.findViewById(R.id.voicePlayButton);
            bars     = v.findViewById(R.id.voiceBars);
            timeView = v.findViewById(R.id.voiceTime);
            sentCheck = v.findViewById(R.id.imageViewChatSent);
            seenCheck = v.findViewById(R.id.imageViewChatSeen);
        }
    }

    /**
     * Views for a failed send inside the right-message layout. The tick views are looked up so
     * they can be hidden.
     */
    public static class FailedViewHolder extends RecyclerView.ViewHolder {
        TextView textViewChatMessage;
        TextView textViewChatMessageTime;
        ImageView imageViewFailedBadge;
        ImageView imageViewChatSent;   // optional to suppress
        ImageView imageViewChatSeen;   // optional to suppress

        public FailedViewHolder(@NonNull View v) {
            super(v);
            textViewChatMessage        = v.findViewById(R.id.textViewChatMessage);
            textViewChatMessageTime    = v.findViewById(R.id.textViewChatMessageTime);
            imageViewFailedBadge       = v.findViewById(R.id.imageViewFailedBadge);
            imageViewChatSent          = v.findViewById(R.id.imageViewChatSent);
            imageViewChatSeen          = v.findViewById(R.id.imageViewChatSeen);
        }
    }


    /**
     * Holder for regular and unknown message rows. Click and long click both go through
     * openActions, which reads the adapter's shared item list at the holder's current adapter
     * position.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView textViewChatMessage;
        ImageView imageViewChatImage;
        TextView textViewChatMessageTime;
        ImageView imageViewChatSent;
        ImageView imageViewChatSeen;
        Context context;
        /**
         * Replaced in the constructor by the adapter's displayItems list, so this initial empty
         * list is never consulted.
         */
        List<Object> items = new LinkedList<>();

        OnMessageActionsListener actionsListener;

        private boolean openActions() {
            // NO_POSITION is rejected, and so is any position at or beyond the item list, such as
            // a failed row's position.
            int pos = getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || pos >= items.size()) return false;

            Object it = items.get(pos);
            if (!(it instanceof MessagesClass)) return false;

            MessagesClass m = (MessagesClass) it;

            // Envelope and request messages, and rows with neither text nor an image, open no
            // actions.
            if (m.isIs_coin_envelope() || m.isIs_coin_request()) return false;

            String text  = m.getChat_message();
            String image = m.getChat_image();
            boolean hasText  = !(text  == null || text.isEmpty());
            boolean hasImage = !(image == null || image.isEmpty());
            if (!hasText && !hasImage) return false;

            // Returns true for an eligible row even without a listener, so haptic feedback still
            // plays.
            if (actionsListener != null) actionsListener.onMessageActions(m);
            return true;
        }

        @Override public void onClick(View v) {
            if (openActions()) v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }

        /**
         * Always consumes the long press, so the ordinary click does not also fire afterwards.
         * Feedback plays only for eligible rows.
         */
        @Override public boolean onLongClick(View v) {
            if (openActions()) v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            return true;
        }

        public ViewHolder(@NonNull View itemView, Context context, List<Object> items) {
            super(itemView);
            this.items = items;
            this.context = context;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            imageViewChatImage     = itemView.findViewById(R.id.imageViewChatImage);
            textViewChatMessage    = itemView.findViewById(R.id.textViewChatMessage);
            textViewChatMessageTime= itemView.findViewById(R.id.textViewChatMessageTime);
            imageViewChatSent      = itemView.findViewById(R.id.imageViewChatSent);
            imageViewChatSeen      = itemView.findViewById(R.id.imageViewChatSeen);

            // Allow taps on the text bubble
            if (this.textViewChatMessage != null) {
                // Taps on the text bubble reach the same onClick as taps on the row.
                this.textViewChatMessage.setOnClickListener(this);

            }
        }
    }

    public static class EnvelopeViewHolder extends RecyclerView.ViewHolder {
        View layoutEnvelopeContent;
        TextView textViewEnvelopeAmount;
        TextView textViewEnvelopeNote;
        TextView buttonClaimEnvelope;
        TextView textViewEnvelopeClaimed;

        public EnvelopeViewHolder(@NonNull View itemView) {
            super(itemView);
            layoutEnvelopeContent = itemView.findViewById(R.id.layoutEnvelopeContent);
            textViewEnvelopeAmount = itemView.findViewById(R.id.textViewEnvelopeAmount);
            textViewEnvelopeNote = itemView.findViewById(R.id.textViewEnvelopeNote);
            buttonClaimEnvelope = itemView.findViewById(R.id.buttonClaimEnvelope);
            textViewEnvelopeClaimed = itemView.findViewById(R.id.textViewEnvelopeClaimed);
        }
    }

    public static class RequestViewHolder extends RecyclerView.ViewHolder {
        View layoutRequestContent;
        TextView textViewRequestAmount;
        TextView textViewRequestNote;
        TextView buttonPayRequest;
        TextView textViewRequestPaid;
        View layoutRequestActions;

        public RequestViewHolder(@NonNull View itemView) {
            super(itemView);
            layoutRequestContent = itemView.findViewById(R.id.layoutRequestContent);
            textViewRequestAmount = itemView.findViewById(R.id.textViewRequestAmount);
            textViewRequestNote = itemView.findViewById(R.id.textViewRequestNote);
            buttonPayRequest = itemView.findViewById(R.id.buttonPayRequest);
            textViewRequestPaid = itemView.findViewById(R.id.textViewRequestPaid);
            layoutRequestActions = itemView.findViewById(R.id.layoutRequestActions);
        }
    }

    /**
     * Each operation hands the listener a BooleanResultCallback to report success or failure.
     */
    public interface CoinEnvelopeListener {
        void onClaimEnvelope(String envelopeId, String messageId, BooleanResultCallback callback);
        void onPayRequest(String requestId, BooleanResultCallback callback);
    }

    public interface BooleanResultCallback {
        void onResult(boolean success);
    }

    /**
     * Renders a failed send with its local text and local send time, no ticks, and an error badge
     * whose content description includes the resolved reason.
     */
    private void bindFailedView(FailedViewHolder holder, FailedTemp f) {
        // Show text + time
// Reuse the same views as a normal "right" message
        holder.textViewChatMessage.setText((f.text == null) ? "" : f.text);
        holder.textViewChatMessage.setVisibility(View.VISIBLE);

// Show sending/just-sent time like regular messages
        holder.textViewChatMessageTime.setText(
                DateUtils.getChatTime(holder.itemView.getContext(), new Date(f.localSentAtMs))
        );
        // Storing the Date in the tag matches what bindRegularView does for regular rows.
        holder.textViewChatMessageTime.setTag(new Date(f.localSentAtMs));
        holder.textViewChatMessageTime.setVisibility(View.VISIBLE);

// Do NOT show sent/seen ticks for failed messages
        if (holder.imageViewChatSent != null) holder.imageViewChatSent.setVisibility(View.GONE);
        if (holder.imageViewChatSeen != null) holder.imageViewChatSeen.setVisibility(View.GONE);

        // Show red error badge with content description
        String reason = resolveFailedReason(holder.itemView.getContext(), f);
        holder.imageViewFailedBadge.setVisibility(View.VISIBLE);
        // A failure to load the icon is ignored, leaving the badge with whatever image the layout
        // gives it.
        try {
            Drawable d = ContextCompat.getDrawable(
                    holder.itemView.getContext(), R.drawable.ic_error);
            holder.imageViewFailedBadge.setImageDrawable(d);
        } catch (Exception ignored) {}
        holder.imageViewFailedBadge.setContentDescription(
                holder.itemView.getContext().getString(R.string.message_failed_badge_desc, reason)
    );

        // Click hands the failed message to the listener
        View.OnClickListener open = v -> {
            // failedListener is read when the click happens, not at bind time.
            if (failedListener != null) failedListener.onFailedClick(f);
        };
        // The itemView tag carries the temp id of the failed send shown.
        holder.itemView.setTag(f.tempId);
        holder.itemView.setOnClickListener(open);
    }

    /**
     * Binds a plain text or image row: bubble spacing, image, text with optional markdown, ticks
     * and time.
     */
    private void bindRegularView(@NonNull ViewHolder holder, MessagesClass m, int position) {


        String msg = m.getChat_message();
        boolean hasChatMedia = m.getChat_media() != null && m.getChat_media().equals("yes");
        // The text "picture message!" counts as no text, as do null and blank text, so an image
        // carrying that body shows no caption.
        boolean hasText = msg != null && !msg.trim().isEmpty() && !msg.equals("picture message!");

        // Check sender of next item for bubble grouping
        String senderId = m.getChat_sender();
        boolean sameSenderAsNext = false;
        if (senderId != null) {
            // Grouping looks only at the next real message. A header in between ends the group,
            // and the last row has no next message, so it gets the full gap.
            for (int i = position + 1; i < displayItems.size(); i++) {
                Object next = displayItems.get(i);
                if (next instanceof DateHeaderItem) break;
                if (next instanceof MessagesClass) {
                    sameSenderAsNext = senderId.equals(((MessagesClass) next).getChat_sender());
                    break;
                }
            }
        }

        // Apply bubble margin
        ViewGroup.LayoutParams rootParams = holder.itemView.getLayoutParams();
        if (rootParams instanceof ViewGroup.MarginLayoutParams) {
            float density = holder.itemView.getContext().getResources().getDisplayMetrics().density;
            // Converts dp to pixels with rounding. At density 2.0, the grouped gap is 4*2+0.5 =
            // 8.5, cast to 8 px, and the normal gap is 12*2+0.5 = 24.5, cast to 24 px. The margin
            // is set on every bind, so a recycled holder drops the previous row's gap.
            int dp12 = (int) ((sameSenderAsNext ? 4 : 12) * density + 0.5f);
            ((ViewGroup.MarginLayoutParams) rootParams).bottomMargin = dp12;
        }

        // The image loads only when chat_media is exactly "yes", and its URL is read from
        // chat_image.
        if (hasChatMedia) {
            holder.imageViewChatImage.setVisibility(View.VISIBLE);
            Picasso.get().load(m.getChat_image()).into(holder.imageViewChatImage);
            boolean hasText2 = hasText;

            // The viewer gets the image URL, the sender id as its title, and the text as its
            // caption only when it counts as text.
            holder.imageViewChatImage.setOnClickListener(view -> {
                Intent i = new Intent(context, ImageViewerActivity.class);
                i.putExtra("image_url", m.getChat_image());
                i.putExtra("title", m.getChat_sender());
                i.putExtra("caption", hasText2 ? msg : "");
                context.startActivity(i);
            });
        } else {
            holder.imageViewChatImage.setVisibility(View.GONE);
        }

        if (hasText) {
            holder.textViewChatMessage.setVisibility(View.VISIBLE);
            // Converts CRLF to LF, then gives each single newline two trailing spaces, which is
            // markdown's hard line break. Double newlines stay paragraph breaks. For example,
            // "a\nb" becomes "a  \nb".
            String mdSafe = msg.replace("\r\n", "\n").replaceAll("(?<!\n)\n(?!\n)", "  \n");
            // Markwon is used only when containsMarkdown finds a marker character. Otherwise the
            // raw text is set without the line-break rewrite.
            if (containsMarkdown(msg)) {
                markwon.setMarkdown(holder.textViewChatMessage, mdSafe);
            } else {
                holder.textViewChatMessage.setText(msg);
            }
        } else {
            holder.textViewChatMessage.setVisibility(View.GONE);
        }

        if (isOwnSender(m.getChat_sender())) {
            // For own messages, the value "no" shows the sent tick; any other value, including
            // null, shows the seen tick.
            if ("no".equals(m.getChat_seenchat())) {
                holder.imageViewChatSent.setVisibility(View.VISIBLE);
                holder.imageViewChatSeen.setVisibility(View.GONE);
            } else {
                holder.imageViewChatSeen.setVisibility(View.VISIBLE);
                holder.imageViewChatSent.setVisibility(View.GONE);
            }
        } else {
            holder.imageViewChatSent.setVisibility(View.GONE);
            holder.imageViewChatSeen.setVisibility(View.GONE);
        }

        Date sentTs = m.getChat_datesent();
        // A layout without a time view skips this block. A null date hides the label and clears
        // its tag, so refreshVisibleTimes leaves it alone.
        if (holder.textViewChatMessageTime != null) {
            if (sentTs != null) {
                holder.textViewChatMessageTime.setText(
                        DateUtils.getChatTime(holder.itemView.getContext(), sentTs)
                );
                holder.textViewChatMessageTime.setTag(sentTs); // ← tag means RefreshableTimes can re-stamp later
                holder.textViewChatMessageTime.setVisibility(View.VISIBLE);
            } else {
                holder.textViewChatMessageTime.setTag(null);
                holder.textViewChatMessageTime.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a localized title over the message text, or "[Media]" when the text is blank.
     */
    private void bindUnknownView(@NonNull ViewHolder holder, MessagesClass m) {
        String body = m.getChat_message();
        if (body == null || body.trim().isEmpty()) body = "[Media]";
        String title = holder.itemView.getContext().getString(R.string.unknown_message_title);
        holder.textViewChatMessage.setText(title + "\n" + body);
        holder.textViewChatMessage.setVisibility(View.VISIBLE);
        // Row taps open the store page instead of the message actions that ViewHolder wired to
        // itemView.
        holder.itemView.setOnClickListener(v -> StoreConfig.openStoreForUpdate(v.getContext()));
    }

    private void bindVoiceView(@NonNull VoiceViewHolder h, MessagesClass m, int position) {
        final String url = m.getChat_voice();
        // An empty decode result is replaced by 24 bars at level 2, a flat waveform.
        final List<Integer> levels = VoiceWaveform.decode(m.getChat_waveform());
        final List<Integer> levelsOrFlat = levels.isEmpty()
                ? Collections.nCopies(24, 2)
                : levels;

        h.bars.setLevels(levelsOrFlat);

        boolean mine = isOwnSender(m.getChat_sender());
        boolean isThisTrack = voicePlayback.isPlaying(url);

        // Own bubbles use the sent-bubble text and time colors for the played and unplayed bars.
        // Other bubbles use the light black and border colors.
        int played = mine ? R.color.chat_bubble_sent_text : R.color.colorBlackLight;
        int unplayed = mine ? R.color.chat_bubble_sent_time : R.color.border;

        h.bars.setProgressColors(
                ContextCompat.getColor(h.bars.getContext(), played),
                ContextCompat.getColor(h.bars.getContext(), unplayed));

        float progress = 0f;
        // Progress comes from the player only when this URL is its playing track; for example,
        // 1500 of 6000 ms gives 0.25. Otherwise, or with a zero duration, the bars show 0.
        if (isThisTrack) {
            int d = voicePlayback.durationMs();
            int p = voicePlayback.positionMs();
            if (d > 0) progress = (p / (float) d);
        }


        h.bars.setProgress(progress);

        // A negative stored duration is clamped to 0.
        int durationSec = Math.max(0, m.getChat_duration_sec());
        boolean playing = voicePlayback.isPlaying(url);

        // Icon state
        h.playButton.setImageResource(playing ? R.drawable.ic_voice_pause : R.drawable.ic_voice_play);

        // Time label: current / total (falls back to the stored duration)
        if (playing) {
            // While playing, the label shows position over total; for example, 65000 of 125000 ms
            // gives 1:05 / 2:05. When the player reports no duration, the stored seconds are used
            // instead.
            int posMs = voicePlayback.positionMs();
            int durMs = voicePlayback.durationMs();
            int curSec = posMs >= 0 ? posMs / 1000 : 0;
            int totSec = durMs > 0 ? durMs / 1000 : durationSec;
            h.timeView.setText(fmtVoiceTime(curSec) + " / " + fmtVoiceTime(totSec));
        } else {
            h.timeView.setText(fmtVoiceTime(durationSec)); // single counter when idle/paused
        }

        boolean mineScope = isOwnSender(m.getChat_sender());
        // Ticks are shown only if the layout has both views, following the same rule as regular
        // rows: "no" means sent only.
        if (h.sentCheck != null && h.seenCheck != null) {
            if (mineScope) {
                if ("no".equals(m.getChat_seenchat())) {
                    h.sentCheck.setVisibility(View.VISIBLE);
                    h.seenCheck.setVisibility(View.GONE);
                } else {
                    h.seenCheck.setVisibility(View.VISIBLE);
                    h.sentCheck.setVisibility(View.GONE);
                }
            } else {
                h.sentCheck.setVisibility(View.GONE);
                h.seenCheck.setVisibility(View.GONE);
            }
        }


        Date sent = m.getChat_datesent();
        // The chat time view is looked up by id on each bind, and it carries the sent Date in its
        // tag for refreshVisibleTimes.
        TextView time = h.itemView.findViewById(R.id.textViewChatMessageTime);
        if (time != null) {
            if (sent != null) {
                time.setTag(sent); // for refreshVisibleTimes()
                time.setText(DateUtils.getChatTime(h.itemView.getContext(), sent));
            } else {
                time.setTag(null);
                time.setText("");
            }
        }


        // Play/pause toggle
        h.playButton.setOnClickListener(v -> {
            // Three states decide what a tap does. If this track is playing, it pauses; if this
            // track is paused, it resumes; otherwise play is asked to start it.
            if (voicePlayback.isPlaying(url)) {
                voicePlayback.pause();
                h.playButton.setImageResource(R.drawable.ic_voice_play);
            } else if (voicePlayback.isPaused(url)) {
                if (voicePlayback.resume()) {
                    h.playButton.setImageResource(R.drawable.ic_voice_pause);
                }
            } else {
                int pos = h.getAdapterPosition();
                // A holder no longer bound to a position does not start playback.
                if (pos == RecyclerView.NO_POSITION) return;
                boolean ok = voicePlayback.play(url, pos, new VoicePlayback.Listener() {
                    @Override public void onProgress(int currentMs, int durationMs) {
                        // Callbacks can arrive after the holder was rebound to another message.
                        // They update the views only while the holder's current message still has
                        // this URL.
                        int pos = h.getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) return;
                        MessagesClass cur = getMessageAt(pos);
                        if (cur == null || !url.equals(cur.getChat_voice())) return;
                        // Time
                        int curSec = currentMs / 1000;
                        int totSec = durationMs > 0 ? durationMs / 1000 : durationSec;
                        h.timeView.setText(fmtVoiceTime(curSec) + " / " + fmtVoiceTime(totSec));
                        // Bar fill
                        float pct = durationMs > 0 ? (currentMs / (float) durationMs) : 0f;
                        h.bars.setProgress(pct);
                    }
                    @Override public void onCompleted() {
                        int pos = h.getAdapterPosition();
                        // On completion, the row is rebound so it returns to the play icon and
                        // stored duration. If the holder now shows another message, playback is
                        // stopped instead.
                        MessagesClass cur = pos == RecyclerView.NO_POSITION ? null : getMessageAt(pos);
                        if (cur != null && url.equals(cur.getChat_voice())) {
                            notifyItemChanged(pos); // rebind to idle
                        } else {
                            voicePlayback.stop(); // stale bind guard
                        }
                    }
                });
                // The pause icon is shown only when play reports that it started.
                if (ok) h.playButton.setImageResource(R.drawable.ic_voice_pause);
            }
        });

        // Tap to seek
        h.bars.setOnTouchListener((view, event) -> {
            int action = event.getAction();
            // Every touch event is consumed, but seeking happens only on ACTION_UP while this URL
            // is playing.
            if (action != MotionEvent.ACTION_UP) return true;
            if (!voicePlayback.isPlaying(url)) return true; // only this track
            int dur2 = voicePlayback.durationMs();
            float w = h.bars.getWidth();
            if (w <= 0 || dur2 <= 0) return true;
            // The tap's x offset is clamped to 0..1 of the bar width. For example, x 150 on a 300
            // px bar with 8000 ms seeks to 4000 ms.
            float pct = event.getX() / w;
            if (pct < 0) pct = 0f;
            if (pct > 1f) pct = 1f;
            voicePlayback.seekTo((int) (pct * dur2));
            return true; // consume
        });
    }

    /**
     * Formats seconds as m:ss; for example, 75 gives 1:15 and 3605 gives 60:05. Minutes are not
     * folded into hours, and negative values become 0:00.
     */
    private static String fmtVoiceTime(int sec) {
        if (sec < 0) sec = 0;
        int m = sec / 60;
        int s = sec % 60;
        return String.format(Locale.getDefault(), "%d:%02d", m, s);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Stops audio when the list lets go of this adapter, so no clip keeps playing without a
        // visible row.
        voicePlayback.stop();
    }

    public void setOnMessageActionsListener(OnMessageActionsListener l) {
        this.actionsListener = l;
    }

    public void setCoinEnvelopeListener(CoinEnvelopeListener listener) {
        this.envelopeListener = listener;
    }

    /**
     * Mirrors bindEnvelopeView for coin requests. Only the receiving side of a pending request
     * gets the pay actions. The label shows the claimed string with the amount only when the
     * status is "paid".
     */
    private void bindRequestView(@NonNull RequestViewHolder holder, MessagesClass m, int itemType) {
        int amount = m.getRequest_amount();
        String status = m.getRequest_status();
        String requestId = m.getRequest_id();
        boolean isLeft = (itemType == MSG_TYPE_REQUEST_LEFT);

        holder.textViewRequestAmount.setText(String.valueOf(amount));
        bindNote(holder.textViewRequestNote, m.getChat_message());

        if (isLeft && "pending".equals(status)) {
            holder.layoutRequestActions.setVisibility(View.VISIBLE);
            holder.buttonPayRequest.setEnabled(true);
            holder.textViewRequestPaid.setVisibility(View.GONE);

            holder.buttonPayRequest.setOnClickListener(v -> {
                // The button disables itself on tap. The holder and 1 go to BooleanResultRelay,
                // which receives the pay outcome.
                v.setEnabled(false);
                if (envelopeListener != null && requestId != null) {
                    envelopeListener.onPayRequest(requestId, new BooleanResultRelay(holder, 1));
                }
            });

        } else {
            holder.layoutRequestActions.setVisibility(View.GONE);
            holder.textViewRequestPaid.setVisibility(View.VISIBLE);

            if ("paid".equals(status)) {
                holder.textViewRequestPaid.setText(
                        context.getString(R.string.claimed) + " • " + amount + " " + context.getString(R.string.default_coin_count)
                );
            }
        }
    }

    /** Removes a message, plus its day header when it was the only message of that day. */
    public void removeMessageById(String objectId) {
        if (objectId == null) return;

        // 1. Remove the message
        for (int i = 0; i < displayItems.size(); i++) {
            Object item = displayItems.get(i);
            // Only the first message with this objectId is removed; headers are never matched.
            if (item instanceof MessagesClass && objectId.equals(((MessagesClass) item).getObjectId())) {
                displayItems.remove(i);
                notifyItemRemoved(i);

                // 2. Check for day header at i-1 (its position might now hold a header)
                int headerPos = i - 1;
                // After the removal, index i holds the row that followed the message. A header at
                // i-1 is dropped when the message was last in the list or a header follows it. For
                // example, removing m1 from [H1, m1, H2, m2] leaves [H1, H2, m2], which then
                // becomes [H2, m2].
                if (headerPos >= 0 && displayItems.size() > headerPos
                        && displayItems.get(headerPos) instanceof DateHeaderItem) {
                    // Remove the header only if:
                    // - It is the last item in the list
                    // - OR the next item is also a header (meaning: this was the only message for this date)
                    if (i >= displayItems.size() || displayItems.get(i) instanceof DateHeaderItem) {
                        displayItems.remove(headerPos);
                        notifyItemRemoved(headerPos);
                    }
                }
                break;
            }
        }
    }

    /**
     * Keeps the passed list itself rather than a copy, and turns the size change into
     * notifications on the failed tail.
     */
    public void setFailedList(final List<FailedTemp> list) {
        final int oldFailed = (failedTemps != null) ? failedTemps.size() : 0;
        this.failedTemps = (list != null) ? list : new ArrayList<>();
        final int newFailed = this.failedTemps.size();

        final int headers = displayItems.size();

        // At the same size the failed rows may still have new content, so all of them are rebound.
        if (oldFailed == newFailed) {
            // only rebind failed rows; no blind range change
            if (newFailed > 0) notifyItemRangeChanged(headers, newFailed);
            return;
        }

        // When the list grows, new rows are inserted after the old ones. For example, 10 display
        // items with 2 failed rows going to 3 inserts one row at position 12; earlier failed rows
        // are not rebound.
        if (newFailed > oldFailed) {
            // we added new failed temps; only the newly added ones changed
            int start = headers + oldFailed;
            int count = newFailed - oldFailed;
            notifyItemRangeInserted(start, count);
        } else {
            // we removed some failed temps; notify remove range after shrink
            int start = headers + newFailed;
            int count = oldFailed - newFailed;
            notifyItemRangeRemoved(start, count);
            if (newFailed > 0) notifyItemRangeChanged(headers, newFailed);
        }
    }

    /**
     * Lets callers stop audio without detaching the adapter.
     */
    public void stopVoicePlayback() {
        voicePlayback.stop();
    }

    @Override
    public void refreshVisibleTimes(RecyclerView rv) {
        if (rv == null) return;
        // Only attached child views are updated. Each label is reformatted from the Date held in
        // its tag, and a row whose tag is not a Date keeps its text.
        for (int i = 0, n = rv.getChildCount(); i < n; i++) {
            View child = rv.getChildAt(i);
            if (child == null) continue;

            RecyclerView.ViewHolder rawHolder = rv.getChildViewHolder(child);
            if (rawHolder == null) continue;

            // date headers
            if (rawHolder instanceof DateHeaderViewHolder) {
                DateHeaderViewHolder dh = (DateHeaderViewHolder) rawHolder;
                Object tag = dh.textViewDateHeader.getTag();
                if (tag instanceof java.util.Date) {
                    dh.textViewDateHeader.setText(
                            com.talrivex.xcodedevelopers.Extra.DateUtils.getDateHeaderText(dh.itemView.getContext(), (java.util.Date) tag));
                }
                // message rows (regular + unknown)
            } else if (rawHolder instanceof ViewHolder) {
                ViewHolder vh = (ViewHolder) rawHolder;
                TextView time = vh.textViewChatMessageTime;
                if (time != null) {
                    Object tag = time.getTag();
                    if (tag instanceof java.util.Date) {
                        time.setText(
                                com.talrivex.xcodedevelopers.Extra.DateUtils.getChatTime(vh.itemView.getContext(), (java.util.Date) tag));
                    }
                }
                // voice rows
            } else if (rawHolder instanceof VoiceViewHolder) {
                // Voice holders do not extend ViewHolder, so they are handled here, with the time
                // view found by id as in bindVoiceView.
                VoiceViewHolder vvh = (VoiceViewHolder) rawHolder;
                // the voice time TextView shares the id R.id.textViewChatMessageTime
                TextView time = vvh.itemView.findViewById(R.id.textViewChatMessageTime);
                if (time != null) {
                    Object tag = time.getTag();
                    if (tag instanceof java.util.Date) {
                        time.setText(
                                com.talrivex.xcodedevelopers.Extra.DateUtils.getChatTime(vvh.itemView.getContext(), (java.util.Date) tag));
                    }
                }
            }
        }
    }

    private static boolean containsMarkdown(String s) {
        // Any one marker character, such as * _ ` [ # > ~ or |, sends the text through Markwon. No
        // syntax is checked, so "5 * 3" is rendered as markdown too.
        if (s == null) return false;
        // cheap check for common markdown toggles
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '*' || c == '_' || c == '`' || c == '[' || c == '#' || c == '>' || c == '~' || c == '|') return true;
        }
        return false;
    }

    /**
     * Row identity for DiffUtil: headers match by date text, and messages match by objectId when
     * both have one, else by client uuid when both have one, else only as the same instance. A
     * header never matches a message.
     */
    private static boolean sameItem(Object oldItem, Object newItem) {
        // Date headers: use the date text as identity
        if (oldItem instanceof DateHeaderItem && newItem instanceof DateHeaderItem) {
            return equalsSafe(((DateHeaderItem) oldItem).getDateText(),
                    ((DateHeaderItem) newItem).getDateText());
        }

        if (oldItem instanceof MessagesClass && newItem instanceof MessagesClass) {
            MessagesClass a = (MessagesClass) oldItem;
            MessagesClass b = (MessagesClass) newItem;

            if (a.getObjectId() != null && b.getObjectId() != null) {
                return a.getObjectId().equals(b.getObjectId());
            }
            // This lets a local message without an objectId and its saved copy count as the same
            // row, provided both carry the client uuid.
            if (a.getClient_uuid() != null && b.getClient_uuid() != null) {
                return a.getClient_uuid().equals(b.getClient_uuid());
            }
            return a == b;
        }
        return false;
    }

    /**
     * Content check for DiffUtil: only the text, image, seen flag, the two delete fields and the
     * send instant are compared. A change in any other field, such as voice or envelope data, does
     * not by itself rebind a row.
     */
    private static boolean sameItemContent(Object oldItem, Object newItem) {
        if (oldItem instanceof MessagesClass && newItem instanceof MessagesClass) {
            MessagesClass a = (MessagesClass) oldItem;
            MessagesClass b = (MessagesClass) newItem;
            return equalsSafe(a.getChat_message(),      b.getChat_message())
                    && equalsSafe(a.getChat_image(),        b.getChat_image())
                    && equalsSafe(a.getChat_seenchat(),     b.getChat_seenchat())
                    && equalsSafe(a.getDelete_sender(),     b.getDelete_sender())
                    && equalsSafe(a.getDelete_receiver(),   b.getDelete_receiver())
                    && sameInstant(a.getChat_datesent(),    b.getChat_datesent());
        }
        // Headers count as unchanged because sameItem has already matched them by their date text.
        return true; // headers and mixed types count as unchanged
    }
}
