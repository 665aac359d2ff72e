/*
 * Walks the app's launch path screen by screen, five at most. Each activity is built from the
 * intent the previous one started and run until it starts another or eight seconds pass. Its
 * visible text is then printed and its window drawn to a PNG. The local server from stubs/server
 * answers the app's requests. An intent with no component is printed and ends the walk.
 */
package com.welledor.ig;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program under Robolectric as Android does: the Application's onCreate, then the
 * manifest's MAIN/LAUNCHER activity, and each activity it opens in turn. Prints each activity
 * reached with the text on its screen and writes a PNG of each screen under target/start/.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        LocalServer.start(new File("stubs/server"));
        File out = new File("target/start");
        out.mkdirs();
        // Starts from the manifest's launcher intent. A null intent ends the loop before the first
        // screen.
        Intent next = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (int screen = 1; next != null && screen <= 5; screen++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            // The app's work on other threads answers through the main looper: run it until the
            // screen opens the next one, or for a few seconds.
            Intent opened = null;
            // Uses a wall-clock deadline. Each pass advances the looper 100 ms and sleeps 10 ms,
            // so that work on other threads can post back.
            for (long end = System.currentTimeMillis() + 8000; opened == null && System.currentTimeMillis() < end; ) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
                // Reads from the application's queue, so starts made through any context are seen,
                // and only the first one is kept.
                opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            View root = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            collectTexts(root, texts);
            System.out.println("Activity " + screen + ": " + type.getName());
            System.out.println("  Text on screen: " + texts);
            // createBitmap throws if the decor view has a width or height of zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Names such as 1-HomeActivity.png sort in the order the screens were reached.
            File png = new File(out, screen + "-" + type.getSimpleName() + ".png");
            try (FileOutputStream stream = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("  Screen: " + png.getPath());
            next = opened;
            // An intent without a component names no class to build, so it is printed and the walk
            // stops.
            if (next != null && next.getComponent() == null) {
                System.out.println("  Opens: " + next);
                next = null;
            }
        }
    }

    /**
     * Walks the views depth first. A hidden view's children are skipped even when they are visible
     * themselves, and empty texts are left out.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
