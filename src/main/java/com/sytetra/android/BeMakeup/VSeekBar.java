/*
 * Shows a stock SeekBar turned upright. Measure and size calls pass width and height swapped, and
 * drawing rotates the canvas. The bar then lays out its horizontal track along the view's height.
 * Touches are handled here rather than by SeekBar: the finger's height sets the progress, and the
 * result goes to a Listener.
 */
package com.sytetra.android.BeMakeup;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A vertical SeekBar: the minimum at the bottom, the maximum at the top.
 */
public class VSeekBar extends SeekBar {

    public interface Listener {
        /** While the user drags. */
        void onSeekChanged(int progress);

        /** When the user lets go. */
        void onSeekStopped(int progress);
    }

    private Listener listener = null;

    public VSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Sets the progress from code, without telling the listener. */
    public void setNewProgress(int progress) {
        setProgress(progress);
        // Reruns the swapped size pass so the bar recomputes its drawing for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures as if lying down, then swaps the result so the view comes out tall and narrow.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // With these two steps a drawing point (x, y) lands at (y, height - x): x of 0 reaches the
        // bottom edge and x of height the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Skips touches while disabled, and avoids dividing by a zero height before layout.
        if (!isEnabled() || getHeight() == 0) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
            // Height 400, max 100, touch at y 100: progress is 100 - 25 = 75; a touch above the
            // top gives more than max, which setProgress clamps.
            setNewProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
            if (listener != null) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    listener.onSeekStopped(getProgress());
                } else {
                    listener.onSeekChanged(getProgress());
                }
            }
            break;
        }
        return true;
    }
}
