/*
 * Starts the app from its launcher intent, which must name SplashActivity. The splash title is in
 * capitals, bold and drawn with a shader on its paint. The splash then starts HomeActivity within
 * ten seconds, and Home holds its video list. The wait is written out by hand rather than through
 * awaitMain.
 */
package com.welledor.ig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.TextView;

import com.welledor.ig.activities.HomeActivity;
import com.welledor.ig.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The launcher's splash shows the restyled title, then the Home screen opens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsTheSplashThenOpensHome() throws InterruptedException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        TextView title = splash.findViewById(R.id.ph_splash_title_text);
        assertTrue(title.isAllCaps());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        // A shader on the paint means the title is not drawn in one flat colour.
        assertNotNull(title.getPaint().getShader());

        Intent opened = null;
        // Each round advances the looper clock by 100 ms and sleeps 10 ms of real time. The loop
        // stops at the first started activity or after 10 s of wall-clock time; in the second case
        // opened stays null and the next line throws NullPointerException.
        for (long end = System.currentTimeMillis() + 10_000; opened == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            opened = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, opened).setup().get();
        assertNotNull(home.findViewById(R.id.list_videos));
    }
}
