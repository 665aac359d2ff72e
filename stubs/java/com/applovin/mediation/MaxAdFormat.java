// Stand-in for AppLovin MAX's banner formats (size in dp).
package com.applovin.mediation;

/**
 * Only BANNER and MREC exist here; the SDK's class also defines LEADER and the fullscreen and
 * native formats.
 */
public final class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat(320, 50);
    public static final MaxAdFormat MREC = new MaxAdFormat(300, 250);

    final int width;
    final int height;

    private MaxAdFormat(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidthPx(android.content.Context context) {
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightPx(android.content.Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
