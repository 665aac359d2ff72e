/*
 * Seek bar that ignores a press landing away from the thumb: on ACTION_DOWN it converts the touch
 * x into a progress value and lets the normal SeekBar handling start only when that value is
 * within 10 of the current progress.
 */
package com.welledor.ig;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class OnlySeekableSeekBar extends SeekBar {
    public OnlySeekableSeekBar(Context context) {
        super(context);
    }

    public OnlySeekableSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnlySeekableSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(event);
        }

        int width = getWidth();
        int availableWidth = width - getPaddingLeft() - getPaddingRight();

        int x = (int) event.getX();
        float newProgress = 0;

        // Touches in the padding clamp to the ends. Example: width 500, padding 25 on each side, x
        // 250 gives 225 / 450 = 0.5, which with max 100 becomes 50.
        if (x < getPaddingLeft())
            newProgress = 0;
        else if (x > (width - getPaddingRight()))
            newProgress = 1;
        else
            newProgress = (x - getPaddingLeft()) / (float) availableWidth;

        int maxRange = getMax();

        newProgress = newProgress * maxRange + 0.0f;

        if (newProgress < 0)
            newProgress = 0;
        if (newProgress > maxRange)
            newProgress = maxRange;

        // Only touches close to the current thumb position are handled; taps elsewhere are ignored.
        if (Math.abs(newProgress - getProgress()) < 10.0f) {
            return super.onTouchEvent(event);
        }

        // Returning false on ACTION_DOWN declines the gesture, so the moves and release that
        // follow are not delivered to this view either. The 10 is in progress units, so its width
        // on screen shrinks as max grows.
        return false;
    }
}
