/*
 * Holds one sticker's animation state in a Java-serializable form: a name, a list of paths, a
 * frame count, a start time and length on a timeline, a first-transform flag and index, an overlay
 * color and a list of transform matrices. Matrices are kept as nine-float arrays because Matrix
 * itself is not Serializable. setMatrixList and updateMatrixProperty copy the values in, and
 * getMatrixList rebuilds fresh Matrix objects on each call.
 */
package com.welledor.ig;

import android.graphics.Matrix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StickerProperties implements Serializable {

    private String  animName;
    private List<String> animPathList;
    /**
     * Stays null until setMatrixList runs, and both updateMatrixProperty and getMatrixList
     * dereference it, so setMatrixList must come first.
     */
    private List<float[]> matrixValuesList;
    private int totalFrames;
    private long startDuration;
    private long totalDuration;
    private boolean firstTransformed;
    private int firstTransformIndex;
    private int overlayColor;

    /**
     * Starts with overlay color 0, first transform index 0 and not yet transformed. Durations and
     * frame count start at zero as field defaults.
     */
    public StickerProperties() {
        overlayColor = 0;
        firstTransformIndex = 0;
        firstTransformed = false;
    }

    public void setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
    }

    public int getOverlayColor() {
        return  this.overlayColor;
    }

    public void setTotalFrames(int totalFrames) {
        this.totalFrames = totalFrames;
    }

    public int getTotalFrames() {
        return  this.totalFrames;
    }

    public void setFirstTransformIndex(int firstTransformIndex) { this.firstTransformIndex = firstTransformIndex; }

    public int getFirstTransformIndex() {
        return this.firstTransformIndex;
    }

    public void setFirstTransformed(boolean firstTransformed) {
        this.firstTransformed = firstTransformed;
    }

    public boolean getFirstTransformed() {
        return  this.firstTransformed;
    }

    public void setStartDuration(long startDuration) {
        this.startDuration = startDuration;
    }

    public long getStartDuration() {
        return  this.startDuration;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public long getTotalDuration() {
        return  this.totalDuration;
    }

    /**
     * Uses the same unit as both durations: a start of 1500 plus a length of 2000 gives 3500.
     */
    public long getEndDuration() {
        return  this.startDuration + this.totalDuration;
    }

    /**
     * Replaces any earlier list with a snapshot of each matrix's values, so later changes to the
     * passed matrices are not seen.
     */
    public void setMatrixList(List<Matrix> matrixList) {
        matrixValuesList = new ArrayList<>();
        for(int i = 0; i < matrixList.size(); i++) {
            float[] values = new float[9];
            matrixList.get(i).getValues(values);
            matrixValuesList.add(values);
        }
    }

    /**
     * An index at or past the list size is ignored, so this can only overwrite entries and never
     * grow the list.
     */
    public void updateMatrixProperty(int index, Matrix matrix) {
        if(this.matrixValuesList.size() > index) {
            float[] values = new float[9];
            matrix.getValues(values);
            this.matrixValuesList.set(index, values);
        }
    }

    /**
     * The returned matrices are new objects, so changes to them are kept only when passed back
     * through updateMatrixProperty or setMatrixList.
     */
    public List<Matrix> getMatrixList() {
        List<Matrix> matrixList = new ArrayList<>();

        for(int i = 0; i < this.matrixValuesList.size(); i++) {
            Matrix matrix = new Matrix();
            matrix.reset();
            matrix.setValues(this.matrixValuesList.get(i));
            matrixList.add(matrix);
        }

        return matrixList;
    }

    public void setAnimName(String animName) {
        this.animName = animName;
    }
    public String getAnimName() {
        return this.animName;
    }

    public void setAnimPathList(List<String> animPathList) {
        this.animPathList = animPathList;
    }
    public List<String> getAnimPathList() {
        return this.animPathList;
    }
}
