/*
 * Static helpers with no state, shared across screens.
 */
package com.welledor.ig;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Screen sizes, dp conversion and window insets shared by the activities and adapters.
 */
public class Utils {

    /**
     * Uses the system display density, so it needs no context; for example, 72 dp at density 3
     * gives 216 px.
     */
    public static int dpToPx(int dp) {
        // Math.round rounds half up: 1 dp at density 2.625 gives 2.625, which becomes 3 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * For edge-to-edge screens: pads the content view by the system bars and the display cutout,
     * so no control sits under them.
     */
    public static void handleFullscreenInsets(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            // Asks for the union of both inset types, so each side gets the larger of the bar and
            // the cutout.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // CONSUMED stops child views from receiving the same insets, so they are not padded
            // twice.
            return WindowInsetsCompat.CONSUMED;
        });
    }
}
