/*
 * Follows the giveaway link from the pro purchase screen into the web screen and drives its error
 * and refresh handling. The test reads the requested URL from the WebView's shadow and calls the
 * screen's WebViewClient itself. After each step it checks which of the web view, the error layout
 * and the loading circle show.
 */
package com.welledor.ig

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.welledor.ig.activities.BuyProActivity
import com.welledor.ig.activities.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPageTest {

    @Test
    fun giveawayPageLoadsShowsTheErrorAndRefreshes() {
        val buyPro = Robolectric.buildActivity(BuyProActivity::class.java).setup().get()
        // A tap on the link, given to the window as the touch screen gives it: it lands only on a link that shows.
        val giveaway = buyPro.findViewById<View>(R.id.txt_giveaway)
        // stroke is given a single point, the link's centre.
        VideoDrawingTest.stroke(giveaway, giveaway.width / 2f, giveaway.height / 2f)
        val web = Robolectric.buildActivity(WebActivity::class.java, shadowOf(buyPro).nextStartedActivity).setup().get()
        val webView = web.findViewById<WebView>(R.id.webView)
        val engine = shadowOf(webView)
        assertEquals("http://control.example/scribbl/giveaway.html?hl=en", engine.lastLoadedUrl)

        // No browser engine runs here: the test reports the page's load as one would.
        engine.webViewClient.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", engine.lastLoadedUrl)
        assertEquals(View.VISIBLE, web.findViewById<View>(R.id.error_layout).visibility)
        assertEquals(View.GONE, webView.visibility)

        web.findViewById<View>(R.id.refresh_btn).performClick()
        // The refresh asks the web view for a reload, counted once.
        assertEquals(1, engine.reloadInvocations)
        assertEquals(View.GONE, web.findViewById<View>(R.id.error_layout).visibility)
        // Reported in the order a real engine uses: start, then finish.
        engine.webViewClient.onPageStarted(webView, engine.lastLoadedUrl, null)
        engine.webViewClient.onPageFinished(webView, engine.lastLoadedUrl)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, web.findViewById<View>(R.id.loadingCircle).visibility)
    }
}
