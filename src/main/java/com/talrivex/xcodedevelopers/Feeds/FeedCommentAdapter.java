/*
 * Renders feed comments in a RecyclerView: each row shows the text, a relative date, and the
 * author's name and avatar, which load asynchronously through ParseUtilities.getProfile and
 * ProfileBinder. The adapter keeps its own copy of the list, which setComments replaces and
 * appendComment extends. Taps on the avatar or name and long presses on a row go to a
 * CommentRowActions callback. Every row also gets a touch listener that keeps an enclosing
 * RecyclerView from taking vertical drags while the inner comment list can still scroll that way,
 * so the inner list scrolls first.
 */
package com.talrivex.xcodedevelopers.Feeds;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivex.xcodedevelopers.Extra.DateUtils;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.talrivex.xcodedevelopers.Parse.ProfileBinder;
import com.talrivex.xcodedevelopers.R;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedCommentAdapter extends RecyclerView.Adapter {

    /**
     * Row callbacks from the host; when the adapter is given null, taps and long presses do
     * nothing beyond consuming the long press.
     */
    public
    interface CommentRowActions {
        void openAuthorProfile(View anchor, String authorUid);
        void showOptions(FeedCommentClass comment);
    }

    private final CommentRowActions actions;
    /**
     * Never null; the constructor and setComments copy their input, so later changes to the
     * caller's list do not reach the adapter.
     */
    private List<FeedCommentClass> comments = new ArrayList<>();

    public FeedCommentAdapter(List<FeedCommentClass> initial, CommentRowActions actions) {
        comments = initial != null ? new ArrayList<>(initial) : new ArrayList<>();
        this.actions = actions;
    }

    @Override
    public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feeds_comment_item, parent, false);

        // Walk up the parent chain to find the outer RecyclerView.
        RecyclerView innerList = (parent instanceof RecyclerView) ? (RecyclerView) parent : null;
        View outerList = null;
        // Starts above parent and skips parent itself, so the first RecyclerView found is the
        // enclosing list; stays null if there is none.
        for (ViewParent p = parent.getParent(); p != null; p = p.getParent()) {
            if (p instanceof RecyclerView && p != parent) {
                outerList = (View) p;
                break;
            }
        }
        final View finalOuter = outerList;
        final RecyclerView finalInner = innerList;

        view.setOnTouchListener(new View.OnTouchListener() {
            // A one-element array holds the previous Y between touch events.
            final float[] lastY = new float[1];
            boolean tracking = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastY[0] = event.getY();
                        tracking = true;
                        // On down the outer list is held at once, so it cannot intercept before
                        // the first move has been judged.
                        holdOuter(v, true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (tracking) {
                            float dy = event.getY() - lastY[0];
                            lastY[0] = event.getY();
                            // Example: the finger moves down, so dy > 0 and the content would move
                            // toward its top, which is checked with canScrollVertically(-1); at
                            // the top this is false and the outer list is released to take the
                            // drag.
                            if (dy != 0 && finalInner != null) {
                                boolean canScroll = dy > 0
                                        ? finalInner.canScrollVertically(-1)
                                        : finalInner.canScrollVertically(1);
                                holdOuter(v, canScroll);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Up or cancel always releases the outer list so later gestures are not
                        // blocked.
                        tracking = false;
                        holdOuter(v, false);
                        break;
                }
                // Return false so the view still handles the event itself.
                return false;
            }

            // The request goes to the outer list, and ViewGroup passes it on up the
            // ancestor chain.
            private void holdOuter(View v, boolean disallow) {
                // If no outer list was found when the holder was created, the row's current
                // parents are searched at touch time, skipping the inner list.
                View target = finalOuter;
                if (target == null) {
                    for (ViewParent p = v.getParent(); p != null; p = p.getParent()) {
                        if (p instanceof RecyclerView && p != finalInner) {
                            target = (View) p;
                            break;
                        }
                    }
                }
                if (target != null) ((ViewGroup) target).requestDisallowInterceptTouchEvent(disallow);
            }
        });

        return new CommentHolder(view);
    }

    /**
     * Replaces the whole list with a copy and redraws every row.
     */
    public void setComments(List<FeedCommentClass> newComments) {
        this.comments = newComments != null ? new ArrayList<>(newComments) : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void appendComment(FeedCommentClass comment) {
        if (comment == null) return;
        comments.add(comment);
        // The new item's index is the last one: three comments become four, so position 3 is
        // announced.
        notifyItemInserted(comments.size() - 1);
    }

    public FeedCommentClass getItem(int position) {
        // An out-of-range position returns null instead of throwing.
        if (position < 0 || position >= comments.size()) return null;
        return comments.get(position);
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((CommentHolder) holder, position);
    }

    public void onBindViewHolder(final CommentHolder holder, int position) {
        // An out-of-range position gets a blank row with the default avatar and no date.
        if (position < 0 || position >= comments.size()) {
            holder.textViewFeedCommentUser.setText("");
            holder.textViewFeedCommentText.setText("");
            holder.textViewFeedCommentDate.setVisibility(View.GONE);
            holder.imageFeedCommentAvatar.setImageResource(R.drawable.profile_image);
            return;
        }
        FeedCommentClass comment = comments.get(position);
        holder.textViewFeedCommentText.setText(comment.getComment_text() != null ? comment.getComment_text() : "");
        Date date = comment.getComment_date();
        if (date != null) {
            holder.textViewFeedCommentDate.setText(
                    DateUtils.getRelativeTime(holder.itemView.getContext(), comment.getComment_date()));
            holder.textViewFeedCommentDate.setVisibility(View.VISIBLE);
        } else {
            holder.textViewFeedCommentDate.setVisibility(View.GONE);
        }

        final String commentAuthor = comment.getComment_user();
        // The tag records which author this holder is bound to; the profile callback compares it,
        // so a holder recycled for another author ignores a late result for the old one.
        holder.itemView.setTag(commentAuthor);
        holder.textViewFeedCommentUser.setText("");
        // Reset before the async load so a recycled row does not show the previous author's name
        // or picture.
        holder.imageFeedCommentAvatar.setImageResource(R.drawable.profile_image);

        if (commentAuthor != null) {
            ParseUtilities.getProfile(commentAuthor, new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    if (e == null && parseObject != null && commentAuthor.equals(holder.itemView.getTag())) {
                        ProfileBinder.bind(parseObject, holder.textViewFeedCommentUser, holder.imageFeedCommentAvatar, false);
                    }
                }
            });
        }

        holder.imageFeedCommentAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commentAuthor may be null and is passed on as-is.
                if (actions != null) actions.openAuthorProfile(v, commentAuthor);
            }
        });
        holder.textViewFeedCommentUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actions != null) actions.openAuthorProfile(v, commentAuthor);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press even when no actions are set.
                if (actions != null) actions.showOptions(comment);
                return true;
            }
        });
    }

    /**
     * Looks up the four row views once per holder so binding avoids repeated findViewById calls.
     */
    public static class CommentHolder extends RecyclerView.ViewHolder {
        final CircleImageView imageFeedCommentAvatar;
        final TextView textViewFeedCommentUser;
        final TextView textViewFeedCommentDate;
        final TextView textViewFeedCommentText;

        public CommentHolder(View itemView) {
            super(itemView);
            imageFeedCommentAvatar = itemView.findViewById(R.id.imageFeedCommentAvatar);
            textViewFeedCommentUser = itemView.findViewById(R.id.textViewFeedCommentUser);
            textViewFeedCommentDate = itemView.findViewById(R.id.textViewFeedCommentDate);
            textViewFeedCommentText = itemView.findViewById(R.id.textViewFeedCommentText);
        }
    }
}
