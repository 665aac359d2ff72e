/*
 * A Serializable set of per-stroke options with plain getters and setters. PathGenerator reads
 * only delay and loop: delay gives the number of 30-frame blocks of blank frames before the
 * animation, and loop chooses whether trailing frames repeat the animation or stay blank.
 */
package com.welledor.ig;

import java.io.Serializable;

public class PathSettings implements Serializable {

    private int style;
    private int color_style;
    private int color;
    private int animation;
    /**
     * Counted in 30-frame blocks; e.g. 2 yields 60 leading blank frames.
     */
    private int delay;
    private float size;
    private boolean loop;

    public int getAnimation() {
        return animation;
    }

    public int getColor() {
        return color;
    }

    public int getColorStyle() {
        return color_style;
    }

    public int getDelay() {
        return delay;
    }

    public boolean getLoop() {
        return loop;
    }

    public float getSize() {
        return size;
    }

    public int getStyle() {
        return style;
    }

    public void setAnimation(int animation) {
        this.animation = animation;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setColorStyle(int color_style) {
        this.color_style = color_style;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setStyle(int style) {
        this.style = style;
    }

}
