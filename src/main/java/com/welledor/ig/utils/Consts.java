/*
 * Holds two shared string constants for animation preview locations.
 */
package com.welledor.ig.utils;

public class Consts {
    public static final String animationPreviewDirectory="animations";
    public static final String animationPreviewGif="preview.gif?inline=false/";
}
