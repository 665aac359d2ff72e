/*
 * Shows one thumbnail per drawn path, reading paths and pathSettings as parallel lists at the same
 * index. The context must be a PhotoDrawingActivity. The adapter reads and stores the thumbnail
 * scale factors sfX and sfY on it and forwards item clicks to its openEditSettings. Each card's
 * frame takes the given dimension ratio. The scale is thumbnail size over canvas size, measured
 * once after layout and then shared by all cards. removeItem and restoreItem only notify, so the
 * caller changes the lists first.
 */
package com.welledor.ig.adapters;

import android.content.Context;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.welledor.ig.PathSettings;
import com.welledor.ig.R;
import com.welledor.ig.activities.PhotoDrawingActivity;
import com.welledor.ig.views.LayerThumbView;

import java.util.ArrayList;

public class LayersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;

    /**
     * Same length and order as paths; getItemCount counts paths only.
     */
    ArrayList<PathSettings> pathSettings;
    ArrayList<Path> paths;

    String dimensionRatio;
    float canvasWidth, canvasHeight;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public LayerThumbView thumbView;
        public ConstraintLayout constraintLayout;

        public MyViewHolder(View view) {
            super(view);

            thumbView = view.findViewById(R.id.thumbView);
            constraintLayout = view.findViewById(R.id.constraintLayout);
        }
    }

    public LayersAdapter(Context context, ArrayList<Path> paths, ArrayList<PathSettings> pathSettings, float canvasWidth, float canvasHeight,  String dimensionRatio) {
        this.context = context;
        this.paths = paths;
        this.pathSettings = pathSettings;
        this.dimensionRatio = dimensionRatio;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;

    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final MyViewHolder holder = (MyViewHolder) viewHolder;

        // apply the dimension ratio to the main frame
        ConstraintSet set = new ConstraintSet();
        set.clone(holder.constraintLayout);
        set.setDimensionRatio(R.id.mainFrame,dimensionRatio);
        set.applyTo(holder.constraintLayout);



        // While either factor is still zero, the thumbnail's size is measured after layout and
        // divided by the canvas size. For example, a 200 by 300 pixel thumbnail over a 1000 by
        // 1500 canvas gives 0.2 for both.
        if (((PhotoDrawingActivity) context).sfX == 0 || ((PhotoDrawingActivity) context).sfY == 0) {
            holder.thumbView.post(() -> {
                // The height-based factor goes first and the width-based one second, the same
                // order as the call below.
                holder.thumbView.setScaleFactor(holder.thumbView.getHeight()/canvasHeight,holder.thumbView.getWidth()/canvasWidth);
                holder.thumbView.invalidate();

                ((PhotoDrawingActivity) context).logText("post thumbView w : " +holder.thumbView.getWidth());
                ((PhotoDrawingActivity) context).logText("post thumbView h : " +holder.thumbView.getHeight());
                ((PhotoDrawingActivity) context).logText("post canvasHeight : " +canvasHeight);
                ((PhotoDrawingActivity) context).logText("post canvasWidth : " +canvasWidth);

                ((PhotoDrawingActivity) context).sfY = holder.thumbView.getHeight()/canvasHeight;
                ((PhotoDrawingActivity) context).sfX = holder.thumbView.getWidth()/canvasWidth;

                ((PhotoDrawingActivity) context).logText("post sfx: " +((PhotoDrawingActivity) context).sfX);
                ((PhotoDrawingActivity) context).logText("post sfy : " +((PhotoDrawingActivity) context).sfY);

                // Rebinds this item with the new factors; the payload is passed, but the full bind
                // still runs because no payload-aware bind is defined.
                this.notifyItemChanged(position,this.pathSettings);
            });
        }

        ((PhotoDrawingActivity) context).logText("sfx: " +((PhotoDrawingActivity) context).sfX);
        ((PhotoDrawingActivity) context).logText("sfy : " +((PhotoDrawingActivity) context).sfY);

        // Applies the shared factors; on the first bind they may still be zero until the posted
        // measurement rebinds the item.
        holder.thumbView.setScaleFactor(((PhotoDrawingActivity) context).sfY, ((PhotoDrawingActivity) context).sfX);
        holder.thumbView.setPathSettings(pathSettings.get(holder.getAdapterPosition()));
        // The thumbnail gets its own copy of the path, so drawing it leaves the original
        // untouched.
        holder.thumbView.setmPath(new Path(paths.get(holder.getAdapterPosition())));
        holder.thumbView.invalidate();


        // The position is read at click time, and NO_POSITION, as for an item being removed, is
        // ignored.
        holder.itemView.setOnClickListener(view -> {
            int clickedPosition = holder.getAdapterPosition();
            if (clickedPosition == RecyclerView.NO_POSITION) return;
            ((PhotoDrawingActivity) context).openEditSettings(clickedPosition, pathSettings.get(clickedPosition));

        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layer, parent, false);
        return new MyViewHolder(view);
    }


    /**
     * Only notifies; the caller must already have removed the entry from both lists.
     */
    public void removeItem(int position) {
        notifyItemRemoved(position);
    }


    /**
     * Notifies an insert at the last index, so the restored entry must already be appended to the
     * end of both lists.
     */
    public void restoreItem() {
        notifyItemInserted(getItemCount() - 1);
    }
}
