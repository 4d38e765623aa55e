/*
 * Draws a fixed-size round progress indicator. A full circle is drawn first, then either a
 * rotating strip or a pie wedge on top of it. setMax and setProgress only store values and
 * invalidate. onDraw decides what to paint. The strip keeps itself moving by requesting the next
 * animation frame from each draw, and it stops as soon as progress becomes nonzero.
 */
package com.garlalix.defaultapp.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.garlalix.android.lib.R;

/**
 * A round download indicator: a circle filled clockwise from the top by progress / max. While
 * animating and no progress has arrived yet, a short strip circles round instead.
 */
public class ProgressButton extends View {

    /**
     * Both values are in degrees. The strip is 30° wide and advances 6° per frame, so a full turn
     * takes 60 frames.
     */
    private static final int STRIP_ANGLE = 30;
    private static final int STRIP_STEP = 6;

    /**
     * If max is zero or negative, no fill is drawn, which also avoids dividing by zero.
     */
    private int mMax = 100;
    private int mProgress;
    private int mDrawableSize;
    private boolean mAnimating;
    private int mStripStart;

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public ProgressButton(Context context) {
        super(context);
        mCirclePaint.setColor(getResources().getColor(R.color.progress_default_circle_color));
        mProgressPaint.setColor(getResources().getColor(R.color.progress_default_progress_color));
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    /**
     * Width and height of the button, in pixels.
     */
    public void setDrawableSize(int size) {
        mDrawableSize = size;
        requestLayout();
        invalidate();
    }

    public void startAnimating() {
        mAnimating = true;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored. Until setDrawableSize is called, the view measures 0 by
        // 0.
        setMeasuredDimension(mDrawableSize, mDrawableSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect.set(0, 0, getWidth(), getHeight());
        canvas.drawOval(mRect, mCirclePaint);
        if (mAnimating && mProgress == 0) {
            // Canvas angles start at 3 o'clock, so subtracting 90 moves the start to the top. With
            // useCenter true, the arc is drawn as a wedge.
            canvas.drawArc(mRect, mStripStart - 90, STRIP_ANGLE, true, mProgressPaint);
            // The modulo keeps the angle between 0 and 354, so the value never grows without
            // bound.
            mStripStart = (mStripStart + STRIP_STEP) % 360;
            postInvalidateOnAnimation();
        } else if (mMax > 0) {
            // The 360f makes the calculation floating point, which avoids integer truncation. For
            // example, progress 25 of max 100 gives a sweep of 90°, from the top to 3 o'clock.
            canvas.drawArc(mRect, -90, 360f * mProgress / mMax, true, mProgressPaint);
        }
    }
}
