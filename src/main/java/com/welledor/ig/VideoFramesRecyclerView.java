/*
 * RecyclerView that damps horizontal flings to 70 % of their velocity and leaves vertical flings
 * unchanged.
 */
package com.welledor.ig;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class VideoFramesRecyclerView extends RecyclerView {
    public VideoFramesRecyclerView(Context context) {
        super(context);
    }

    public VideoFramesRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoFramesRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public boolean fling(int velocityX, int velocityY) {
        // The cast truncates toward zero, so 2000 px/s becomes 1400 and -1001 becomes -700.
        return super.fling((int) (velocityX * 0.7), velocityY);
    }
}
