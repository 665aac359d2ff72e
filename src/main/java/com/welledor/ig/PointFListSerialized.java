/*
 * A Serializable wrapper around a list of points. getSize reads the list directly, so it throws
 * NullPointerException until setPoints has supplied a list.
 */
package com.welledor.ig;

import java.io.Serializable;
import java.util.ArrayList;

public class PointFListSerialized implements Serializable {
    private ArrayList<PointFSerialized> points;

    public ArrayList<PointFSerialized> getPoints() {
        return points;
    }

    public int getSize() { return points.size(); }

    public void setPoints(ArrayList<PointFSerialized> points) {
        this.points = points;
    }
}
