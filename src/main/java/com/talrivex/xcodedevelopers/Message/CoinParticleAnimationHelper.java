package com.talrivex.xcodedevelopers.Message;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.talrivex.xcodedevelopers.R;

/**
 * One-shot coin burst over a view: a ring of coins flies out from the view's centre and fades.
 * The coins are drawn in the root view's overlay, so nothing is added to the layout.
 */
public class CoinParticleAnimationHelper {

    private static final int PARTICLE_COUNT = 8;
    private static final long DURATION_MS = 600L;
    /** Coin size and flight distance in dp. */
    private static final int COIN_DP = 16;
    private static final int DISTANCE_DP = 56;

    private final View anchor;

    public CoinParticleAnimationHelper(View anchor) {
        this.anchor = anchor;
    }

    public void explode() {
        if (anchor == null || !(anchor.getRootView() instanceof ViewGroup)) return;
        final ViewGroup root = (ViewGroup) anchor.getRootView();
        final ViewGroupOverlay overlay = root.getOverlay();
        final float density = anchor.getResources().getDisplayMetrics().density;
        final int half = (int) (COIN_DP * density / 2);
        final float distance = DISTANCE_DP * density;

        // Centre of the anchor in root coordinates.
        int[] anchorPos = new int[2];
        int[] rootPos = new int[2];
        anchor.getLocationInWindow(anchorPos);
        root.getLocationInWindow(rootPos);
        final int cx = anchorPos[0] - rootPos[0] + anchor.getWidth() / 2;
        final int cy = anchorPos[1] - rootPos[1] + anchor.getHeight() / 2;

        final Drawable[] coins = new Drawable[PARTICLE_COUNT];
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            Drawable d = ContextCompat.getDrawable(anchor.getContext(), R.drawable.ic_coin);
            if (d == null) return;
            coins[i] = d.mutate();
        }
        for (Drawable coin : coins) {
            coin.setBounds(cx - half, cy - half, cx + half, cy + half);
            overlay.add(coin);
        }

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            for (int i = 0; i < PARTICLE_COUNT; i++) {
                // Coins leave at equal angles around the centre.
                double angle = 2 * Math.PI * i / PARTICLE_COUNT;
                int x = cx + (int) (Math.cos(angle) * distance * t);
                int y = cy + (int) (Math.sin(angle) * distance * t);
                coins[i].setBounds(x - half, y - half, x + half, y + half);
                coins[i].setAlpha((int) (255 * (1f - t)));
            }
            root.invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                for (Drawable coin : coins) overlay.remove(coin);
            }
        });
        animator.start();
    }
}
