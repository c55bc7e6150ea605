// A small stand-in for the card-stack library (com.yuyakaido.android:card-stack-view), which no
// registry this machine reaches serves. Written for this app from its callers: only the members the
// Swipe screen uses.
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

/**
 * Lays out the cards from getTopPosition() on, top card in front, the ones under it scaled down.
 * Dragging the top card moves it; released past the swipe threshold in an allowed direction it is
 * swiped, otherwise it goes back. Swipes and rewinds take effect at once (no animation), so the
 * listener is told before the call returns; onCardAppeared for a card not laid out yet comes with
 * the next layout.
 */
public class CardStackLayoutManager extends RecyclerView.LayoutManager {

    private final CardStackListener listener;
    private StackFrom stackFrom = StackFrom.None;
    private int visibleCount = 3;
    private float scaleInterval = 0.95f;
    private float swipeThreshold = 0.3f;
    private float maxDegree = 20f;
    private List<Direction> directions = Arrays.asList(Direction.values());
    private boolean canScrollHorizontal = true;
    private boolean canScrollVertical = true;
    private SwipeableMethod swipeableMethod = SwipeableMethod.AutomaticAndManual;
    private SwipeAnimationSetting swipeAnimationSetting = new SwipeAnimationSetting.Builder().build();
    private RewindAnimationSetting rewindAnimationSetting = new RewindAnimationSetting.Builder().build();

    private int topPosition = 0;
    /** The top position last passed to onCardAppeared, -1 if none since the adapter was set. */
    private int appearedPosition = -1;
    /** How far the top card is dragged from its place, in pixels. */
    private float dragX, dragY;

    public CardStackLayoutManager(Context context, CardStackListener listener) {
        this.listener = listener;
    }

    public int getTopPosition() { return topPosition; }

    public void setTopPosition(int topPosition) {
        this.topPosition = topPosition;
        requestLayout();
    }

    public void setStackFrom(StackFrom stackFrom) { this.stackFrom = stackFrom; }
    public void setVisibleCount(int visibleCount) { this.visibleCount = visibleCount; }
    public void setScaleInterval(float scaleInterval) { this.scaleInterval = scaleInterval; }
    public void setSwipeThreshold(float swipeThreshold) { this.swipeThreshold = swipeThreshold; }
    public void setMaxDegree(float maxDegree) { this.maxDegree = maxDegree; }
    public void setDirections(List<Direction> directions) { this.directions = directions; }
    public void setCanScrollHorizontal(boolean canScrollHorizontal) { this.canScrollHorizontal = canScrollHorizontal; }
    public void setCanScrollVertical(boolean canScrollVertical) { this.canScrollVertical = canScrollVertical; }
    public void setSwipeableMethod(SwipeableMethod swipeableMethod) { this.swipeableMethod = swipeableMethod; }
    public void setSwipeAnimationSetting(SwipeAnimationSetting setting) { this.swipeAnimationSetting = setting; }
    public void setRewindAnimationSetting(RewindAnimationSetting setting) { this.rewindAnimationSetting = setting; }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        appearedPosition = -1;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int last = Math.min(topPosition + visibleCount, state.getItemCount()) - 1;
        // The deepest card is added first, so the top card is drawn over the others.
        for (int position = last; position >= topPosition; position--) {
            View card = recycler.getViewForPosition(position);
            addView(card);
            measureChildWithMargins(card, 0, 0);
            layoutDecoratedWithMargins(card, getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            place(card, position - topPosition);
        }
        if (topPosition <= last) reportAppeared(findViewByPosition(topPosition));
    }

    /** Scales a card by its depth in the stack; the top card (depth 0) follows the drag. */
    private void place(View card, int depth) {
        float scale = 1f - depth * (1f - scaleInterval);
        card.setScaleX(scale);
        card.setScaleY(scale);
        card.setTranslationX(depth == 0 ? dragX : 0f);
        card.setTranslationY(depth == 0 ? dragY : 0f);
        card.setRotation(depth == 0 && getWidth() > 0 ? maxDegree * Math.max(-1f, Math.min(1f, dragX / getWidth())) : 0f);
    }

    private void reportAppeared(View card) {
        if (appearedPosition == topPosition) return;
        appearedPosition = topPosition;
        listener.onCardAppeared(card, topPosition);
    }

    @Override
    public boolean canScrollHorizontally() {
        return canScrollHorizontal && swipeableMethod == SwipeableMethod.AutomaticAndManual && topPosition < getItemCount();
    }

    @Override
    public boolean canScrollVertically() {
        return canScrollVertical && swipeableMethod == SwipeableMethod.AutomaticAndManual && topPosition < getItemCount();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        dragX -= dx;
        onDragged();
        return dx;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        dragY -= dy;
        onDragged();
        return dy;
    }

    private void onDragged() {
        View top = findViewByPosition(topPosition);
        if (top != null) place(top, 0);
        listener.onCardDragging(dragDirection(), dragRatio());
    }

    private Direction dragDirection() {
        if (ratio(dragX, getWidth()) >= ratio(dragY, getHeight())) return dragX < 0 ? Direction.Left : Direction.Right;
        return dragY < 0 ? Direction.Top : Direction.Bottom;
    }

    private float dragRatio() {
        return Math.min(1f, Math.max(ratio(dragX, getWidth()), ratio(dragY, getHeight())));
    }

    private static float ratio(float distance, int size) {
        return size > 0 ? Math.abs(distance) / size : 0f;
    }

    /** A released drag: swipe past the threshold in an allowed direction, otherwise put the card back. */
    @Override
    public void onScrollStateChanged(int state) {
        if (state != RecyclerView.SCROLL_STATE_IDLE || (dragX == 0f && dragY == 0f)) return;
        Direction direction = dragDirection();
        if (dragRatio() >= swipeThreshold && directions.contains(direction)) {
            swipeTop(direction);
        } else {
            dragX = 0f;
            dragY = 0f;
            View top = findViewByPosition(topPosition);
            if (top != null) place(top, 0);
            listener.onCardCanceled();
        }
    }

    /** top + 1 swipes the top card in the swipe setting's direction; top - 1 rewinds the last one. */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        if (position == topPosition + 1 && topPosition < getItemCount()) {
            swipeTop(swipeAnimationSetting.direction);
        } else if (position == topPosition - 1 && topPosition > 0) {
            dragX = 0f;
            dragY = 0f;
            topPosition--;
            requestLayout();
            listener.onCardRewound();
        }
    }

    private void swipeTop(Direction direction) {
        View swiped = findViewByPosition(topPosition);
        dragX = 0f;
        dragY = 0f;
        topPosition++;
        requestLayout();
        listener.onCardDisappeared(swiped, topPosition - 1);
        listener.onCardSwiped(direction);
        View next = findViewByPosition(topPosition);
        if (next != null) reportAppeared(next);
    }
}
