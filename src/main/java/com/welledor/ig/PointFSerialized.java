/*
 * A Serializable pair of public float coordinates, read directly as x and y.
 */
package com.welledor.ig;

import java.io.Serializable;

public class PointFSerialized implements Serializable {
    public float x;
    public float y;

    public PointFSerialized(float x, float y){
        this.x = x;
        this.y = y;
    }
}
