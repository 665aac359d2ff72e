package com.welledor.ig;

import android.content.Context;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.welledor.ig.activities.PhotoDrawingActivity;

import java.util.ArrayList;

/**
 * LayersAdapter is a custom adapter to display list of paths created inside RecyclerView.
 */
public class LayersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * The context must be a PhotoDrawingActivity, because every bind, click and scale update casts
     * it and reads or writes its sfX and sfY.
     */
    private final Context context;
    ArrayList<Path> paths;
    ArrayList<PathSettings> pathSettings;
    /**
     * dimensionRatio is the dimension ratio applied to the main frame of every item.
     */
    String dimensionRatio;
    float canvasHeight, canvasWidth;


    /**
     * Constructor.
     *
     * @param context
     * @param paths         Arraylist of paths to be displayed inside a list.
     * @param pathSettings  Arraylist of settings relative to paths to be displayed inside a list.
     * @param canvasWidth   Canvas width using which the scaleFactor of the drawn paths is determined.
     * @param canvasHeight  Canvas height using which the scaleFactor of the drawn paths is determined.
     * @param dimensionRatio Dimension ratio applied to the main frame of every item.
     */
    public LayersAdapter(Context context, ArrayList<Path> paths, ArrayList<PathSettings> pathSettings, float canvasWidth, float canvasHeight, String dimensionRatio)
    {
        this.context = context;
        this.paths = paths;
        this.pathSettings = pathSettings;
        this.dimensionRatio = dimensionRatio;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layer, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        MyViewHolder viewHolder = (MyViewHolder) holder;
        // The stored ratio is applied through a clone of the item's ConstraintSet, so the other
        // constraints from item_layer are kept on every bind.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(viewHolder.constraintLayout);
        constraintSet.setDimensionRatio(R.id.mainFrame, dimensionRatio);
        constraintSet.applyTo(viewHolder.constraintLayout);

        /** when either sfX or sfY is zero, update thumb scale factors */
        if (((PhotoDrawingActivity) context).sfX == 0 || ((PhotoDrawingActivity) context).sfY == 0)
        {
            // Zero in sfX or sfY means no thumbnail has been measured yet. post() defers the
            // update until after layout, when getWidth and getHeight are no longer 0.
            viewHolder.thumbView.post( () -> updateThumbScale(viewHolder, position) );
        }

        ((PhotoDrawingActivity) context).logText("sfx: " + ((PhotoDrawingActivity) context).sfX);
        ((PhotoDrawingActivity) context).logText("sfy : " + ((PhotoDrawingActivity) context).sfY);

        // setScaleFactor takes the vertical factor first, then the horizontal one;
        // updateThumbScale uses the same order.
        viewHolder.thumbView.setScaleFactor(((PhotoDrawingActivity) context).sfY, ((PhotoDrawingActivity) context).sfX);
        viewHolder.thumbView.setPathSettings(pathSettings.get(viewHolder.getAdapterPosition()));
        // The thumbnail gets its own Path copy, so any change it makes leaves the entry in paths
        // untouched.
        viewHolder.thumbView.setmPath(new Path(paths.get(viewHolder.getAdapterPosition())));
        viewHolder.thumbView.invalidate();

        viewHolder.itemView.setOnClickListener( view -> onThumbClick(viewHolder, view) );
    }

    @Override
    public int getItemCount()
    {
        // The count follows paths, so pathSettings must hold at least as many entries.
        return paths.size();
    }

    private void updateThumbScale(MyViewHolder holder, int position)
    {
        // For example, a 200x150 thumbnail on a 1080x810 canvas gives sfY = 150/810 ≈ 0.185 and
        // sfX = 200/1080 ≈ 0.185. The int-by-float division keeps the fraction.
        holder.thumbView.setScaleFactor( holder.thumbView.getHeight() / canvasHeight , holder.thumbView.getWidth() / canvasWidth);
        holder.thumbView.invalidate();
        ((PhotoDrawingActivity) context).logText("post thumbView w : " + holder.thumbView.getWidth() );
        ((PhotoDrawingActivity) context).logText("post thumbView h : " + holder.thumbView.getHeight() );
        ((PhotoDrawingActivity) context).logText("post canvasHeight : " + canvasHeight);
        ((PhotoDrawingActivity) context).logText("post canvasWidth : " + canvasWidth);

        ((PhotoDrawingActivity) context).sfY = holder.thumbView.getHeight() / canvasHeight;
        ((PhotoDrawingActivity) context).sfX = holder.thumbView.getWidth() / canvasWidth;

        ((PhotoDrawingActivity) context).logText("post sfx: " + ((PhotoDrawingActivity) context).sfX);
        ((PhotoDrawingActivity) context).logText("post sfy : " + ((PhotoDrawingActivity) context).sfY);

        // The rebind picks up the stored factors. They are now nonzero, so that bind does not post
        // another update.
        notifyItemChanged(position,pathSettings);
    }


    /**
     * This only notifies. The entry must already be gone from both paths and pathSettings.
     */
    public void removeItem(int position)
    {
        notifyItemRemoved(position);

    }

    public void restoreItem()
    {
        // The restored item is assumed to be appended, so it is announced at the last index.
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * onThumbClick is called on item clicked inside the list, selecting that particular item
     *
     * @param holder MyViewHolder of the clicked view.
     * @param view   View of that viewHolder.
     */
    private void onThumbClick(MyViewHolder holder, View view)
    {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION)
        {
            return;
        }
        ((PhotoDrawingActivity) context).openEditSettings(position, pathSettings.get(position));
    }

    /**
     * Custom view holder.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder
    {
        public LayerThumbView thumbView;
        public ConstraintLayout constraintLayout;

        /**
         * item_layer must contain both thumbView and constraintLayout.
         */
        public MyViewHolder(View view)
        {
            super(view);
            thumbView = view.findViewById(R.id.thumbView);
            constraintLayout = view.findViewById(R.id.constraintLayout);
        }
    }
}
