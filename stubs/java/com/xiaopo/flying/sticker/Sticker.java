// Stand-in for the sticker view library (the app's variant): a drawable placed by a matrix, with the
// app's StickerProperties and a show flag.
package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import com.welledor.ig.StickerProperties;

public abstract class Sticker {
    /** A hidden sticker is neither drawn nor touched. */
    public boolean show = true;
    private final Matrix matrix = new Matrix();
    private StickerProperties stickerProperties;

    public abstract void draw(Canvas canvas);

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract Drawable getDrawable();

    public abstract Sticker setDrawable(Drawable drawable);

    public Matrix getMatrix() {
        return matrix;
    }

    public Sticker setMatrix(Matrix matrix) {
        this.matrix.set(matrix);
        return this;
    }

    public StickerProperties getStickerProperties() {
        return stickerProperties;
    }

    public void setStickerProperties(StickerProperties stickerProperties) {
        this.stickerProperties = stickerProperties;
    }

    /** Whether the view point (x, y) falls on the sticker. */
    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) return false;
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[0] <= getWidth() && point[1] >= 0 && point[1] <= getHeight();
    }

    /** The sticker's corners in view coordinates: top-left, top-right, bottom-right, bottom-left. */
    float[] getMappedCorners() {
        float[] corners = {0, 0, getWidth(), 0, getWidth(), getHeight(), 0, getHeight()};
        matrix.mapPoints(corners);
        return corners;
    }
}
