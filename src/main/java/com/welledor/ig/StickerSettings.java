/*
 * Carries a sticker's overlay color, path and transform matrix through Java serialization even
 * though Matrix is not Serializable. The matrix is transient. Custom writeObject and readObject
 * hooks store its nine values as a float array after the default fields and rebuild a Matrix from
 * them on read.
 */
package com.welledor.ig;

import android.graphics.Matrix;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class StickerSettings implements Serializable {

    private int overlayColor;
    private String path;
    private transient Matrix matrix;

    /**
     * A null matrix is written as a null array and stays null after reading. The array must be
     * read in the same position it was written, right after the default fields.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        float[] values = null;
        if (matrix != null) {
            values = new float[9];
            matrix.getValues(values);
        }
        out.writeObject(values);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        float[] values = (float[]) in.readObject();
        if (values != null) {
            matrix = new Matrix();
            matrix.setValues(values);
        }
    }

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
