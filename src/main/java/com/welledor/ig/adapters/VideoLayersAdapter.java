/*
 * Lists each stroke layer as a thumbnail cell whose frame keeps the drawing's baseWidth:baseHeight
 * ratio through a ConstraintSet. Each cell draws the layer's ScribblVideoPath scaled to fit. The
 * scale factors sx and sy are shared by all cells and start at 0. The first bind measures a
 * laid-out thumb view, stores the ratios, and rebinds that item so it draws at the measured scale.
 * Touching a cell asks the hosting VideoDrawingActivity to highlight that layer with showRect, and
 * releasing or cancelling calls hideRect.
 */
package com.welledor.ig.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.welledor.ig.R;
import com.welledor.ig.ScribblVideoPath;
import com.welledor.ig.activities.VideoDrawingActivity;
import com.welledor.ig.views.VideoLayerThumbView;

import java.util.ArrayList;

public class VideoLayersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    ArrayList<ScribblVideoPath> paths;
    /**
     * Shared scale factors; 0 marks "not yet measured" and makes the next bind post a measurement.
     */
    public float sx = 0;
    public float sy = 0;
    float baseWidth, baseHeight;
    private final VideoDrawingActivity activity;

    public VideoLayersAdapter(Context context, ArrayList<ScribblVideoPath> paths, float baseWidth, float baseHeight) {
        this.context = context;
        // The cast ties this adapter to a VideoDrawingActivity context; any other Context throws
        // ClassCastException.
        this.activity = (VideoDrawingActivity) context;
        this.paths = paths;
        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        MyViewHolder myViewHolder = (MyViewHolder) holder;

        // Applied on every bind because the constraint layout is recycled. The base sizes are
        // floats, so 1080 and 1920 give the ratio string "1080.0:1920.0".
        ConstraintSet set = new ConstraintSet();
        set.clone(myViewHolder.constraintLayout);
        String ratio = baseWidth + ":" + baseHeight;
        set.setDimensionRatio(R.id.mainFrame, ratio);
        set.applyTo(myViewHolder.constraintLayout);

        activity.logText("layer : " + position);
        if (sx == 0 || sy == 0) {
            // Posted so getWidth and getHeight return laid-out sizes instead of 0. Every bind that
            // runs before the first post completes queues its own measurement.
            myViewHolder.thumbView.post(() -> {
                myViewHolder.thumbView.setScaleFactor(myViewHolder.thumbView.getHeight() / baseHeight, myViewHolder.thumbView.getWidth() / baseWidth);
                myViewHolder.thumbView.invalidate();
                // Example: a thumb 135 px tall over a 1920 base gives sy = 135 / 1920 = 0.0703.
                sy = ((float) (myViewHolder.thumbView.getHeight()) / (float) baseHeight);
                sx = ((float) (myViewHolder.thumbView.getWidth()) / (float) baseWidth);
                // Once both factors are non-zero, this rebind skips the posting branch and draws
                // with the stored values.
                notifyItemChanged(position, paths);
            });
        }

        // Before measurement this passes zeros; the posted step above replaces them.
        myViewHolder.thumbView.setScaleFactor(sy, sx);
        myViewHolder.thumbView.setmPath(paths.get(myViewHolder.getAdapterPosition()));
        myViewHolder.thumbView.invalidate();
        // A fresh listener is set on every bind. Returning true consumes ACTION_DOWN, so the cell
        // also receives the up or cancel that ends the highlight.
        myViewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        int current = myViewHolder.getAdapterPosition();
                        // The check skips cells being removed, whose adapter position is
                        // NO_POSITION.
                        if (current != RecyclerView.NO_POSITION) activity.showRect(current);
                        break;
                    case MotionEvent.ACTION_UP:
                        activity.hideRect();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        activity.hideRect();
                        break;
                }
                return true;
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_layer, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * Only notifies; the layer must already be removed from the shared paths list.
     */
    public void removeItem(int position) {
        notifyItemRemoved(position);
    }

    /**
     * Announces an insertion at the last index, so the restored layer is expected to have been
     * appended to the list.
     */
    public void restoreItem() {
        notifyItemInserted(getItemCount() - 1);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public VideoLayerThumbView thumbView;
        public ConstraintLayout constraintLayout;

        public MyViewHolder(View itemView) {
            super(itemView);

            thumbView = (VideoLayerThumbView) itemView.findViewById(R.id.thumbView);
            constraintLayout = itemView.findViewById(R.id.constraintLayout);

        }
    }
}
