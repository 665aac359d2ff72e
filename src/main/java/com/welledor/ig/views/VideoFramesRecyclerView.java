/*
 * RecyclerView whose flings move horizontally at 70% of the requested velocity, with vertical
 * velocity passed through unchanged.
 */
package com.welledor.ig.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class VideoFramesRecyclerView extends RecyclerView {

    Context context;


    /**
     * Only this constructor stores the context; the XML constructors leave the field null.
     */
    public VideoFramesRecyclerView(Context context) {
        super(context);
        this.context=context;


    }

    public VideoFramesRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    public VideoFramesRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Slow down horizontal flings
        velocityX *= .7;
        return super.fling(velocityX, velocityY);
    }


}
