/*
 * Holds one stroke's drawing attributes and keeps its CustomPath as a Base64 string of
 * Java-serialized bytes, so this holder itself stores only plain fields. setPath serializes the
 * path and encodes the bytes; getPath decodes the string and deserializes it back. Neither method
 * throws: on failure, setPath leaves an empty string and getPath returns null.
 */
package com.welledor.ig;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ScribblVideoPath {
    /**
     * Defaults to FREE_DRAW until setPathType is called.
     */
    private CustomPath.PathType pathType = CustomPath.PathType.FREE_DRAW;
    private String path;
    private float radius;
    private int style;
    private int color;
    private int color2;
    private float size;
    private int x_adjustment;
    private int y_adjustment;
    private int currentPosition;
    private boolean glow;
    private boolean isEraser;

    /**
     * Stores the value read back by getCurrentPosition, despite the name lacking a set prefix.
     */
    public void currentPosition(int position) {
        this.currentPosition = position;
    }

    public int getColor() {
        return color;
    }

    public int getColor2() {
        // A color2 of 0, the int default, falls back to color, so a single-color stroke needs only
        // setColor.
        return color2 == 0 ? color : color2;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public boolean getGlow() {
        return glow;
    }

    public boolean isEraser() {
        return isEraser;
    }

    public CustomPath getPath() {
        // read the object from Base64 string
        CustomPath readPath = null;
        try {
            // Decoding uses the same DEFAULT flag as the encoding in setPath. Any failure,
            // including path still being null before setPath has run, is caught and printed, and
            // null is returned.
            byte[] data = Base64.decode(path.getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bais);
            readPath = (CustomPath) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return readPath;
    }

    public CustomPath.PathType getPathType() {
        return pathType;
    }

    public float getRadius() {
        return radius;
    }

    public float getSize() {
        return size;
    }

    public int getStyle() {
        return style;
    }

    public int getX_adjustment() {
        return x_adjustment;
    }

    public int getY_adjustment() {
        return y_adjustment;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setColor2(int color2) {
        this.color2 = color2;
    }

    public void setGlow(boolean glow) {
        this.glow = glow;
    }

    public void setIsEraser(boolean isEraser) {
        this.isEraser = isEraser;
    }

    public void setPath(CustomPath path) {

        // convert the Object to Base64 string
        String outputString = "";
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(path);
            oos.flush();
            // If serialization fails, the stack trace is printed and path becomes the empty
            // string.
            outputString = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.path = outputString;
    }

    public void setPathType(CustomPath.PathType pathType) {
        this.pathType = pathType;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setXAdjustment(int x_adjustment) {
        this.x_adjustment = x_adjustment;
    }

    public void setYAdjustment(int y_adjustment) {
        this.y_adjustment = y_adjustment;
    }

}
