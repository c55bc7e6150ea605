package com.talrivex.xcodedevelopers.Extra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Scales [android.widget.ImageView] like [ImageView.ScaleType.CENTER_CROP] but keeps the top of the drawable visible (no vertical centering).
 */
public class TopCropImageView extends AppCompatImageView {

    private final Matrix topCropMatrix = new Matrix();

    public TopCropImageView(Context context) {
        this(context, null);
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // MATRIX is forced so the image matrix set below is actually applied.
        super.setScaleType(ImageView.ScaleType.MATRIX);
    }

    private void updateTopCropMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        // Waits until the view is laid out and the drawable has a size. Drawables without one
        // report -1.
        if (viewWidth <= 0 || viewHeight <= 0 || intrinsicWidth <= 0 || intrinsicHeight <= 0) {
            return;
        }

        // The larger ratio covers both dimensions. E.g. a 100x200 view and a 50x50 image give
        // scale 4: 200x200, with 50 px cut from each side.
        float scale = Math.max((float) viewWidth / intrinsicWidth, (float) viewHeight / intrinsicHeight);
        topCropMatrix.reset();
        topCropMatrix.postScale(scale, scale);
        float scaledWidth = intrinsicWidth * scale;
        // Horizontal overflow is centered. The vertical offset stays 0, so extra height is cut
        // from the bottom only.
        float dx = (viewWidth - scaledWidth) / 2f;
        topCropMatrix.postTranslate(dx, 0f);
        setImageMatrix(topCropMatrix);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Recomputed on each draw, so a newly set drawable is fitted without a size change.
        updateTopCropMatrix();
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTopCropMatrix();
    }

    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        // Any requested type is ignored; the view always stays in MATRIX mode.
        super.setScaleType(ImageView.ScaleType.MATRIX);
    }
}
