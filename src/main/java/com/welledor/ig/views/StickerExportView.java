/*
 * Renders the current sticker layout onto a canvas so it can be captured as an export frame. On
 * every draw the view reads the activity's sticker list and decodes each sticker file from disk.
 * It then applies the sticker's colour filter and matrix, and frees the bitmap. It keeps no state
 * of its own beyond the activity reference.
 */
package com.welledor.ig.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.welledor.ig.StickerSettings;
import com.welledor.ig.activities.VideoStickersActivity;

/**
 * Draws one export frame: every sticker frame in the activity's stickerSettingsList at its
 * matrix, sized as the sticker view shows it, multiplied by its overlay colour when one is set. The
 * context must be a VideoStickersActivity.
 */
public class StickerExportView extends View {

    private final VideoStickersActivity activity;

    public StickerExportView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast throws ClassCastException for any other kind of context.
        activity = (VideoStickersActivity) context;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (activity.stickerSettingsList == null) return;
        for (StickerSettings stickerSettings : activity.stickerSettingsList) {
            Bitmap bitmap = BitmapFactory.decodeFile(stickerSettings.getPath());
            // A file that cannot be decoded is skipped, and the rest of the frame still draws.
            if (bitmap == null) continue;
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            // Bounds at the intrinsic size place the sticker at the origin, so the matrix alone
            // sets its position, scale and rotation.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            if (stickerSettings.getOverlayColor() != 0)
                drawable.setColorFilter(new PorterDuffColorFilter(stickerSettings.getOverlayColor(), PorterDuff.Mode.MULTIPLY));
            // save and restore keep each sticker's matrix from compounding into the next one.
            canvas.save();
            canvas.concat(stickerSettings.getMatrix());
            drawable.draw(canvas);
            canvas.restore();
            // Recycled only after drawing, because the drawable still uses this bitmap and drawing
            // a recycled bitmap fails.
            bitmap.recycle();
        }
    }
}
