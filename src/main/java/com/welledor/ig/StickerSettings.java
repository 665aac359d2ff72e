package com.welledor.ig;

import android.graphics.Matrix;

import java.io.Serializable;

/**
 * Unlike StickerProperties, the Matrix is kept as the passed object itself, so later changes to it
 * show here.
 */
public class StickerSettings implements Serializable {

    private int overlayColor;
    private String path;
    private Matrix matrix;

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }
    public Matrix getMatrix() {
        return matrix;
    }

    public void setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
    }
    public int getOverlayColor() {
        return overlayColor;
    }

    public void setPath(String path) {
        this.path = path;
    }
    public String getPath() {
        return path;
    }
}
