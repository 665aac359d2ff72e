/*
 * Lets the user trim a video by dragging two handles over a bar split into equal ticks. tickToX
 * maps a tick to pixels and xToTick maps back; both reserve half a thumb width at each end, so
 * handles at tick 0 and tickCount stay fully visible. A down event picks the nearer handle, moves
 * shift start or end, and up or cancel releases it. setTickCount resets the range to the whole
 * bar.
 */
package com.welledor.ig.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.welledor.ig.R;
import com.welledor.ig.Utils;

/**
 * A bar of tickCount ticks (one per second of the video) with two handles that select the range
 * to keep. The handles stay at least one tick apart, and every move of one is reported with the
 * side it came from.
 */
public class VideoCropRangeSlider extends View {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    public interface OnRangeChangeListener {
        void onRangeChange(VideoCropRangeSlider slider, int start, int end, int side);
    }

    private OnRangeChangeListener rangeChangeListener;
    private int tickCount = 1;
    private int start = 0;
    private int end = 1;
    /**
     * LEFT, RIGHT, or -1 while no finger is down; a move arriving with -1 changes nothing.
     */
    private int draggedSide = -1;
    private final float thumbWidth = Utils.dpToPx(12);
    private final Paint barPaint = new Paint();
    private final Paint rangePaint = new Paint();

    public VideoCropRangeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(Color.argb(120, 0, 0, 0));
        rangePaint.setColor(ContextCompat.getColor(context, R.color.colorSecondary));
        rangePaint.setStyle(Paint.Style.STROKE);
        rangePaint.setStrokeWidth(Utils.dpToPx(3));
    }

    public void setRangeChangeListener(OnRangeChangeListener rangeChangeListener) {
        this.rangeChangeListener = rangeChangeListener;
    }

    /**
     * Selects the whole bar. A video shorter than one tick cannot be trimmed, so a count below 1
     * throws IllegalArgumentException.
     */
    public void setTickCount(int tickCount) {
        if (tickCount < 1) throw new IllegalArgumentException("Too few ticks: " + tickCount);
        this.tickCount = tickCount;
        start = 0;
        end = tickCount;
        invalidate();
    }

    private float tickToX(int tick) {
        // Example: with width 212px, thumbWidth 12px and tickCount 10, tick 3 sits at 6 + 3 * 200
        // / 10 = 66px.
        return thumbWidth / 2 + tick * (getWidth() - thumbWidth) / tickCount;
    }

    private int xToTick(float x) {
        // Inverse of tickToX, rounded to the nearest tick and clamped to 0..tickCount. With the
        // same numbers, x = 66 gives round(60 * 10 / 200) = 3 and x = 300 clamps to 10.
        int tick = Math.round((x - thumbWidth / 2) * tickCount / (getWidth() - thumbWidth));
        return Math.max(0, Math.min(tickCount, tick));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = tickToX(start);
        float right = tickToX(end);
        // Shades what is cut off on both sides and frames what is kept.
        canvas.drawRect(0, 0, left, getHeight(), barPaint);
        canvas.drawRect(right, 0, getWidth(), getHeight(), barPaint);
        canvas.drawRect(left, 0, right, getHeight(), rangePaint);
        // The handles are filled, then the style goes back to STROKE so the next frame draws the
        // kept range as an outline again.
        rangePaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(left - thumbWidth / 2, 0, left + thumbWidth / 2, getHeight(), rangePaint);
        canvas.drawRect(right - thumbWidth / 2, 0, right + thumbWidth / 2, getHeight(), rangePaint);
        rangePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer handle wins and a tie goes to LEFT. Returning true claims the
                // gesture, so the later MOVE events reach this view.
                draggedSide = Math.abs(x - tickToX(start)) <= Math.abs(x - tickToX(end)) ? LEFT : RIGHT;
                return true;
            case MotionEvent.ACTION_MOVE:
                int tick = xToTick(x);
                // Clamping against end - 1 keeps start at least one tick short of end: with end 5,
                // a drag to tick 7 sets start to 4. A move that leaves the tick unchanged falls to
                // the else branch, so neither a redraw nor a listener call happens.
                if (draggedSide == LEFT && Math.min(tick, end - 1) != start) {
                    start = Math.min(tick, end - 1);
                } else if (draggedSide == RIGHT && Math.max(tick, start + 1) != end) {
                    end = Math.max(tick, start + 1);
                } else {
                    return true;
                }
                invalidate();
                if (rangeChangeListener != null)
                    rangeChangeListener.onRangeChange(this, start, end, draggedSide);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the side means moves after a release are ignored until the next down.
                draggedSide = -1;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
