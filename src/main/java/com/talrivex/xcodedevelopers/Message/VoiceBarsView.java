package com.talrivex.xcodedevelopers.Message;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.talrivex.xcodedevelopers.R;

import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;

/**
 * Minimal bars for a voice: every level is drawn as one bar in an equal slot
 * across the full width, and when playback progress is set the bars split
 * into played and unplayed colors in place.
 */
public class VoiceBarsView extends View
{
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int barColor;
    private int brandColor;
    private int playedColor;
    private int unplayedColor;
    /**
     * setLevels uses postInvalidate and may run on any thread, so every access to levels holds its
     * lock.
     */
    private final List<Integer> levels = new ArrayList<>();

    /// -1f = no progress — all bars draw as unplayed.
    private float playedFraction = -1f;

    public VoiceBarsView(Context context)
    {
        super(context);
        init(context);
    }

    public VoiceBarsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        barColor = ContextCompat.getColor(context, R.color.colorBlackLight);
        brandColor = ContextCompat.getColor(context, R.color.colorPrimary);
        // Played bars use the normal bar color until setProgressColors changes it.
        playedColor = barColor;
        unplayedColor = ContextCompat.getColor(context, R.color.border);
        barPaint.setColor(barColor);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        setContentDescription(context.getString(R.string.voice_bars_description));
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        final int count;
        final List<Integer> snapshot;
        synchronized (levels)
        {
            snapshot = new ArrayList<>(levels);
            count = snapshot.size();
        }
        final float viewWidth = getWidth();
        final float viewHeight = getHeight();
        if (viewWidth <= 0 || viewHeight <= 0)
        {
            return;
        }

        if (count == 0)
        {
            // No levels: a flat center line.
            barPaint.setColor(unplayedColor);
            // The stroke is 6% of the height but at least 2px, e.g. 2.4px on a 40px view.
            barPaint.setStrokeWidth(Math.max(2f, viewHeight * 0.06f));
            final float centerY = viewHeight / 2f;
            canvas.drawLine(0, centerY, viewWidth, centerY, barPaint);
            return;
        }

        // For example, 300px wide with 60 levels gives 5px slots and 2.5px bars. With 600 levels
        // on 300px, slots are 0.5px but bars stay 2px, so they overlap.
        final float slotWidth = viewWidth / count;
        final float barWidth = Math.max(2f, slotWidth * 0.5f);

        // Faint full-width timeline below the bars.
        barPaint.setColor(brandColor);
        // 60 of 255 is about 24% opacity. Alpha is reset to opaque before the bars are drawn.
        barPaint.setAlpha(60);
        barPaint.setStrokeWidth(Math.max(1f, viewHeight * 0.04f));
        // Sits at 84% of the height, e.g. 42px on a 50px view.
        final float lineY = viewHeight / 2f + viewHeight * 0.34f;
        canvas.drawLine(0, lineY, viewWidth, lineY, barPaint);
        barPaint.setAlpha(255);

        // With 10 bars and a fraction of 0.5 this gives index 4. A fraction of 0, or no progress,
        // gives -1.
        final int progressBar = playedFraction < 0 ? -1
                : (int) Math.floor(playedFraction * count) - 1;
        for (int i = 0; i < count; i++)
        {
            final int level = snapshot.get(i);
            // Map level 0..9 to 16%..96% of the view height.
            final float fraction = 0.16f + 0.8f * (level / 9f);
            final float barHeight = viewHeight * fraction;
            final float cx = slotWidth * i + slotWidth / 2f;
            // The last played bar is drawn in the brand color.
            final boolean isPlayed = playedFraction >= 0 && (i + 1) / (float) count <= playedFraction;
            barPaint.setStrokeWidth(barWidth);
            barPaint.setColor(i == progressBar && isPlayed ? brandColor
                    : isPlayed ? playedColor : unplayedColor);
            // Bars are centered vertically.
            canvas.drawLine(cx, (viewHeight - barHeight) / 2f,
                    cx, (viewHeight + barHeight) / 2f, barPaint);
        }
    }

    /// Sets the amplitude level array (each clamped to 0..9, at most 600
    /// entries). The bar count equals the array length.
    public void setLevels(final List<Integer> amplitudes)
    {
        synchronized (levels)
        {
            levels.clear();
            if (amplitudes != null)
            {
                // Entries past 600 are dropped and null entries count as 0. Values are clamped,
                // e.g. 12 becomes 9 and -3 becomes 0.
                final int max = Math.min(amplitudes.size(), 600);
                for (int i = 0; i < max; i++)
                {
                    final Integer value = amplitudes.get(i);
                    levels.add(value == null ? 0 : Math.max(0, Math.min(9, value)));
                }
            }
        }
        postInvalidate();
    }

    /// Sets playback progress (bars left of the fraction draw as played, bars
    /// to the right as unplayed). The fraction is clamped to 0..1.
    public void setProgress(final float fraction)
    {
        final float clamped;
        if (fraction < 0)
        {
            // Any negative value becomes 0, so the no-progress state (-1) can't be set again here.
            // At 0, no bar is played.
            clamped = 0f;
        } else
        {
            clamped = fraction > 1f ? 1f : fraction;
        }
        // An unchanged fraction skips the redraw.
        if (clamped == playedFraction)
        {
            return;
        }
        playedFraction = clamped;
        postInvalidate();
    }

    /// Overrides the played/unplayed bar colors, e.g. to keep contrast on a
    /// differently colored bubble.
    public void setProgressColors(final int playedColor, final int unplayedColor)
    {
        this.playedColor = playedColor;
        this.unplayedColor = unplayedColor;
        postInvalidate();
    }
}
