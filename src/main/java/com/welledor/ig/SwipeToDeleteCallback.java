/*
 * Base ItemTouchHelper callback for swipe-to-delete lists. It allows only left swipes with no
 * dragging, and while a row slides it paints a colored strip with a tinted delete icon behind it.
 * The constructor picks the colors from an item style and caches the icon and its size for
 * onChildDraw to use on every frame. Subclasses are left to implement onSwiped, which runs once a
 * swipe completes.
 */
package com.welledor.ig;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public abstract class SwipeToDeleteCallback extends ItemTouchHelper.Callback {

    Context context;

    private int backgroundColor;
    /**
     * Drawing with the CLEAR transfer mode erases pixels to transparent instead of painting a
     * color.
     */
    private Paint mClearPaint;
    private ColorDrawable mBackground;
    private Drawable deleteDrawable;
    /**
     * The icon's intrinsic size is read once here and reused to place it on every frame.
     */
    private int intrinsicWidth;
    private int intrinsicHeight;

    public SwipeToDeleteCallback(Context context, int itemStyle) {

        this.context = context;
        mBackground = new ColorDrawable();
        mClearPaint = new Paint();
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        deleteDrawable = ContextCompat.getDrawable(this.context, R.drawable.ic_delete);
        intrinsicWidth = deleteDrawable.getIntrinsicWidth();
        intrinsicHeight = deleteDrawable.getIntrinsicHeight();

        // style 0: red background with white icon, otherwise white background with red icon
        if(itemStyle == 0) {
            backgroundColor = Color.parseColor("#e53935");
            deleteDrawable.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
        } else {
            backgroundColor = Color.parseColor("#ffffff");
            deleteDrawable.setColorFilter(Color.parseColor("#e53935"), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Erases the given rectangle so no leftover strip shows behind a row at rest.
     */
    private void clearCanvas(Canvas c, Float left, Float top, Float right, Float bottom) {
        c.drawRect(left, top, right, bottom, mClearPaint);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Declines every drop target; dragging is also off through the zero drag flags below.
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                @NonNull RecyclerView.ViewHolder viewHolder) {
        // No drag directions (0) are allowed, and LEFT is the only swipe direction.
        return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        // A row must be moved past 70% of its width before release counts as a swipe, for example
        // 700 px on a 1000 px row.
        return 0.7f;
    }

    @Override
    public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {

        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getHeight();
        int itemWidth = itemView.getWidth();

        // The strip is drawn while the row is offset or still held by a finger; otherwise the area
        // is cleared.
        if(dX != 0 || isCurrentlyActive) {
            mBackground.setColor(backgroundColor);
            // The strip runs from the row's right edge back by the swipe distance. dX is negative
            // on a left swipe, so with right edge 1080 and dX -300 it covers x 780 to 1080.
            mBackground.setBounds(
                    itemView.getRight() + (int) dX,
                    itemView.getTop(),
                    itemView.getRight(),
                    itemView.getBottom()
            );
            mBackground.draw(canvas);

            // Centres the icon vertically: with a 200 px row and a 48 px icon, the top is the row
            // top plus 76.
            int deleteIconTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
            // With a row from 0 to 1080 and a square 48 px icon, the margin is 516, so the icon
            // spans x 516 to 564 in the row's horizontal middle. It shows only once the strip has
            // passed that point.
            int deleteIconMargin = (itemWidth - intrinsicHeight) / 2;
            int deleteIconLeft = itemView.getRight() - deleteIconMargin - intrinsicWidth;
            int deleteIconRight = itemView.getRight() - deleteIconMargin;
            int deleteIconBottom = deleteIconTop + intrinsicHeight;
            deleteDrawable.setBounds(
                    deleteIconLeft,
                    deleteIconTop,
                    deleteIconRight,
                    deleteIconBottom
            );
            deleteDrawable.draw(canvas);

            // The base implementation runs again in both branches, so the row keeps following the
            // current dX and dY.
            super.onChildDraw(
                    canvas,
                    recyclerView,
                    viewHolder,
                    dX,
                    dY,
                    actionState,
                    isCurrentlyActive
            );
        } else {
            // At rest, the strip area is erased instead of painted.
            clearCanvas(
                    canvas,
                    itemView.getRight() + dX,
                    (float) itemView.getTop(),
                    (float) itemView.getRight(),
                    (float) itemView.getBottom()
            );

            super.onChildDraw(
                    canvas,
                    recyclerView,
                    viewHolder,
                    dX,
                    dY,
                    actionState,
                    isCurrentlyActive
            );
        }
    }
}
