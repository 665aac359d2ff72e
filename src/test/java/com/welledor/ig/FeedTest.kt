/*
 * Drives the home feed from the cached remote configuration. An empty feed shows the error layout,
 * and unparseable JSON falls back to the app's own feed. A purchase replaces the offer row, and a
 * pull to refresh loads a remote post. remoteFeed writes straight into the preferences the
 * configuration is read from, so each step changes the feed first and then makes the screen
 * reload. All steps share one activity and one list, and the main looper only moves when idle or
 * awaitMain runs it.
 */
package com.welledor.ig

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.billingclient.api.PlayStoreStandIn
import com.telriro.premium.PremiumRouteApi
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.awaitMain
import com.welledor.ig.activities.HomeActivity
import com.welledor.ig.views.ToroViewHolder
import im.ene.toro.widget.Container
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class FeedTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The feed in the remote configuration, as Toto last gave it. */
    private fun remoteFeed(json: String) =
        app.getSharedPreferences("toto_config", Context.MODE_PRIVATE).edit().putString("scribbl_feed_v2", json).commit()

    /**
     * Moves the main looper's clock 1500 ms forward by default and runs every task posted within
     * that time.
     */
    private fun idle(millis: Long = 1500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The names on the rows shown, the share row last. */
    private fun shownRows(list: Container) = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.isVisible }
        .map { if (it.findViewById<View>(R.id.mainView).isVisible) it.findViewById<TextView>(R.id.txt_name).text.toString() else "share" }

    /**
     * Sends the touch events of a finger pressed at y 10, dragged down in 60-pixel steps to y 900
     * over one second, and lifted, all at the layout's horizontal centre.
     */
    private fun pullToRefresh(layout: SwipeRefreshLayout) {
        val time = SystemClock.uptimeMillis()
        val x = layout.width / 2f
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10f, 0))
        for (y in 60..900 step 60) layout.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y.toFloat(), 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x, 900f, 0))
        // Robolectric runs the spinner's view animation but, unlike a screen's drawing, doesn't tell the spinner it
        // ended: the layout refreshes on that call.
        val spinner = layout.getChildAt(1)
        // Child 1 of the swipe layout is taken as the spinner view. The wait ends once its
        // animation has been cleared, and only then is the end callback forced.
        awaitMain { spinner.takeIf { it.animation == null } }
        ReflectionHelpers.callInstanceMethod<Unit>(spinner, "onAnimationEnd")
    }

    @Test
    fun feedComesFromTheRemoteConfigElseTheAppsFileReloadsAndFollowsThePurchase() {
        // An empty feed array leaves nothing to show, so the error layout appears and the list
        // stays hidden.
        remoteFeed("""{"feed": []}""")
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        idle()
        val list = home.findViewById<Container>(R.id.list_videos)
        assertTrue(home.findViewById<View>(R.id.error_layout).isVisible)
        assertFalse(list.isVisible)

        // On the retry the unparseable JSON gives the app's own feed. It shows the app row, a
        // Scribbl Pro offer row and the share row, and the first row's video plays.
        remoteFeed("not json")
        home.findViewById<View>(R.id.refresh_btn).performClick()
        idle()
        assertFalse(home.findViewById<View>(R.id.error_layout).isVisible)
        assertEquals(listOf("scribbl", "Scribbl Pro", "share"), shownRows(list))
        assertTrue((list.getChildViewHolder(list.getChildAt(0)) as ToroViewHolder).isPlaying)

        // Clears earlier starts so the next read comes from the click on the offer row.
        shadowOf(app).clearNextStartedActivities()
        list.getChildAt(1).performClick()
        assertEquals("feed_offer", shadowOf(home).nextStartedActivity.getStringExtra(PremiumRouteApi.ARG_SOURCE))

        // Records a monthly subscription, then has the billing helper fetch active purchases on
        // the main dispatcher. After the pause and resume, the offer row has become a second
        // scribbl row.
        PlayStoreStandIn.recordPurchase(app, "com.welledor.ig.monthly")
        val refresh = GlobalScope.launch(Dispatchers.Main) { PremiumHelper.getInstance().billing.getActivePurchases() }
        // takeIf gives the job only once it has completed, so awaitMain keeps running the main
        // looper until the purchase query ends.
        awaitMain { refresh.takeIf { it.isCompleted } }
        controller.pause().resume()
        idle()
        assertEquals(listOf("scribbl", "scribbl", "share"), shownRows(list))

        // The post's media point at a local server, and only its username is checked here.
        val feed = "http://127.0.0.1:8642/feed"
        remoteFeed("""{"posts":[{"type":0,"video":"$feed/video_1.mp4","sound":1,"profile_pic":"$feed/user_1.png","icon":"$feed/icon.png",
            "thumbnail":"$feed/thumb_1.png","username":"remote","link":"openurl://$feed/video_1.mp4"}]}""")
        pullToRefresh(home.findViewById(R.id.container))
        idle()
        assertEquals(listOf("remote", "share"), shownRows(list))
    }
}
