// Stand-in for the sticker view library: a sticker that draws a Drawable, tinted with the overlay colour of
// its StickerProperties when one is set.
package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public class DrawableSticker extends Sticker {
    private Drawable drawable;
    /** An own copy to set bounds and tint on, as the given drawable may be shown elsewhere too. */
    private Drawable drawn;

    public DrawableSticker(Drawable drawable) {
        setDrawable(drawable);
    }

    @Override
    public void draw(Canvas canvas) {
        int overlayColor = getStickerProperties() != null ? getStickerProperties().getOverlayColor() : 0;
        drawn.setColorFilter(overlayColor != 0 ? new PorterDuffColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY) : null);
        canvas.save();
        canvas.concat(getMatrix());
        drawn.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public DrawableSticker setDrawable(Drawable drawable) {
        this.drawable = drawable;
        Drawable.ConstantState state = drawable.getConstantState();
        drawn = state != null ? state.newDrawable().mutate() : drawable;
        drawn.setBounds(0, 0, getWidth(), getHeight());
        return this;
    }
}
