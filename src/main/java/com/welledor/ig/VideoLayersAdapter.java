/*
 * Shows each ScribblVideoPath of the list as a row whose thumbnail keeps the width:height aspect
 * ratio and draws that one path scaled down. The scale factors sx and sy are worked out once,
 * after the first thumbnail has been laid out, and every row then reuses them. Touching a row asks
 * VideoDrawingActivity to show a rectangle for that layer, and lifting or cancelling hides it.
 * removeItem and restoreItem only send notifications, so the caller must edit the list first.
 */
package com.welledor.ig;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.welledor.ig.activities.VideoDrawingActivity;

import java.util.ArrayList;

public class VideoLayersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final VideoDrawingActivity activity;
    ArrayList<ScribblVideoPath> paths;
    /**
     * Thumbnail-to-canvas ratios shared by all rows; zero means not yet measured.
     */
    public float sx = 0F, sy = 0F;
    float width, height;

    public VideoLayersAdapter(Context context, ArrayList<ScribblVideoPath> paths, float width, float height) {
        this.context = context;
        this.activity = (VideoDrawingActivity) context;
        this.paths = paths;
        this.width = width;
        this.height = height;
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    private void updateThumbScale(MyViewHolder holder, int position) {
        // Each ratio is thumbnail size over canvas size, e.g. a 200 px tall thumbnail for a 1000
        // px canvas gives 0.2; the height ratio goes first, matching setScaleFactor(sy, sx) in
        // onBindViewHolder.
        holder.thumbView.setScaleFactor(holder.thumbView.getHeight() / height, holder.thumbView.getWidth() / width);
        holder.thumbView.invalidate();
        sy = ((float) holder.thumbView.getHeight()) / height;
        sx = ((float) holder.thumbView.getWidth()) / width;
        // Rebinds the row so it draws with the new ratios; they are now non-zero, so that rebind
        // does not post again.
        notifyItemChanged(position, paths);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        MyViewHolder myViewHolder = (MyViewHolder) holder;
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(myViewHolder.constraintLayout);
        constraintSet.setDimensionRatio(R.id.mainFrame, width + ":" + height);
        constraintSet.applyTo(myViewHolder.constraintLayout);
        activity.logText("layer : " + position);

        // The view has no size until it is laid out, so the ratio is computed in a posted
        // runnable, and the first bind draws with zero scale until then.
        if (sx == 0F || sy == 0F) {
            myViewHolder.thumbView.post(() -> updateThumbScale(myViewHolder, position));
        }

        myViewHolder.thumbView.setScaleFactor(sy, sx);
        myViewHolder.thumbView.setmPath(paths.get(myViewHolder.getAdapterPosition()));
        myViewHolder.thumbView.invalidate();


        myViewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        int current = myViewHolder.getAdapterPosition();
                        // NO_POSITION comes back while the row is being removed or a data change
                        // awaits layout, and then no rectangle is shown.
                        if (current != RecyclerView.NO_POSITION) activity.showRect(current);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        activity.hideRect();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        activity.hideRect();
                        break;
                    }
                }
                // Consuming the touch keeps UP and CANCEL coming to this listener after DOWN, so
                // the rectangle is hidden again.
                return true;
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_layer, parent, false);
        return new MyViewHolder(view);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public VideoLayerThumbView thumbView;
        public ConstraintLayout constraintLayout;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.thumbView);
            constraintLayout = itemView.findViewById(R.id.constraintLayout);
        }
    }

    public void removeItem(int position) {
        // The path must already be gone from paths, or the count will not match.
        notifyItemRemoved(position);
    }

    public void restoreItem() {
        // Assumes the restored path was appended, so it sits at the last index.
        notifyItemInserted(getItemCount() - 1);
    }
}
