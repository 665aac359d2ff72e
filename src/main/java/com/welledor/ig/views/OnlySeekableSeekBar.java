/*
 * A SeekBar that only takes a drag that starts close to its current thumb value. On ACTION_DOWN it
 * converts the touch x position into a progress value. If that value is 10 or more units away from
 * the current progress, it returns false and ignores the gesture. All other events go to the
 * normal SeekBar handling.
 */
package com.welledor.ig.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class OnlySeekableSeekBar extends SeekBar{
    public OnlySeekableSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public OnlySeekableSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnlySeekableSeekBar(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                int bounds = this.getWidth();
                // Width of the track between paddings. The touch offset from the left padding is
                // divided by it to give a fraction from 0 to 1.
                int w = bounds - this.getPaddingLeft() - this.getPaddingRight();
                int tX = (int) event.getX();
                float pos;

                // Touches on the padding clamp to the ends of the track.
                if (tX < this.getPaddingLeft())
                    pos = 0f;
                else if (tX > bounds - this.getPaddingRight()){
                    pos = 1f;
                }

                else
                    pos = (tX - this.getPaddingLeft()) / (float) w;

                // For example, width 500 with 20 padding on each side gives w = 460. A touch at x
                // = 250 gives pos 0.5, and with max 100 that gives 50. If progress is 45, the gap
                // of 5 is under 10, so the touch is accepted.
                float val = pos * this.getMax();
                float val2 = val + 0f;
                float val3 = val2 < 0f ? 0f : (val2 > this.getMax() ? this.getMax() : val2);

                if (Math.abs(val3 - this.getProgress()) < 10f)
                    return super.onTouchEvent(event);
                else
                    return false;
        }

        return super.onTouchEvent(event);
    }
}
