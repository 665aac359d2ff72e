/*
 * Shared helpers for the Robolectric tests: a minimal main activity, a restart of the premium
 * helper with its stored data cleared, and a launch from the launcher intent through the splash to
 * Home. It also holds awaitMain, which every test uses wherever a result arrives later through the
 * main looper.
 */
package com.telriro.premiumhelper

import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.telriro.premiumhelper.configuration.appconfig.PremiumHelperConfiguration
import com.welledor.ig.activities.HomeActivity
import com.welledor.ig.activities.SplashActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's main activity in these tests.
 */
class MainTestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate because AppCompatActivity needs an AppCompat
        // theme when it sets up its window.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
    }
}

/**
 * Starts the premium helper again with the test's main activity, as on a first app start: the app's
 * own start (its Application) is forgotten.
 */
fun initPremiumHelper(configure: PremiumHelperConfiguration.Builder.() -> Unit = {}) {
    val application = RuntimeEnvironment.getApplication()
    // commit writes synchronously, so initialize never sees data left by an earlier test.
    application.getSharedPreferences("premium_helper_data", Context.MODE_PRIVATE).edit().clear().commit()
    // configure is applied last, after mainActivityClass, so a test's own builder settings can
    // override the ones set here.
    PremiumHelper.initialize(
        application,
        PremiumHelperConfiguration.Builder(application, false).useTestAds(false)
            .mainActivityClass(MainTestActivity::class.java).apply(configure).build()
    )
}

/**
 * The app's own start: the launcher's splash waits for the start-up work, then opens Home.
 */
fun launchHome(): HomeActivity {
    val application = RuntimeEnvironment.getApplication()
    // The launch intent resolves to the manifest's launcher activity, SplashActivity.
    val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)
    val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
    // The splash starts Home only after its start-up work, so its next started activity is polled;
    // that intent then builds Home.
    val home = awaitMain { shadowOf(splash).nextStartedActivity }
    return Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
}

/**
 * Runs the main looper, and its clock, until value gives something: the app's work on other
 * threads (store, network) answers through it.
 */
fun <T : Any> awaitMain(value: () -> T?): T {
    // The deadline is 20,000 ms of wall-clock time, after which check throws an
    // IllegalStateException with "Timed out".
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        // value is tried before the first idle, so a value that is already there returns without
        // advancing the clock.
        value()?.let { return it }
        check(System.currentTimeMillis() < end) { "Timed out" }
        // Each round advances the looper clock by 50 ms, running posts due in that span, then
        // sleeps 5 ms of real time so other threads can post their answers. For example, a post
        // delayed by 300 ms runs by the sixth round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}
