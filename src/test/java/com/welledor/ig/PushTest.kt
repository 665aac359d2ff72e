/*
 * Feeds messages of types update, normal and image to the Firebase messaging service and checks
 * the notifications it posts and where tapping them leads. It then checks that a new token reaches
 * the app API encrypted. Each receive waits for the one notification with its title, so titles
 * must differ between messages. The local server serves the image and records what the app posts
 * to it. The key property is set before anything is encrypted, so the app and the decrypting
 * CryptLib below use the same key.
 */
package com.welledor.ig

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.os.bundleOf
import com.google.firebase.messaging.RemoteMessage
import com.telriro.premiumhelper.awaitMain
import com.welledor.ig.activities.HomeActivity
import java.io.File
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    @Test
    fun messagesBecomeNotificationsAndANewTokenReachesTheServerEncrypted() {
        LocalServer.start(File("stubs/server"))
        System.setProperty(CryptLib.KEY_SETTING, "test secret")
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager)
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        fun receive(type: String, title: String, url: String? = null): Notification {
            service.onMessageReceived(RemoteMessage(bundleOf("type" to type, "url" to url, "gcm.n.title" to title, "gcm.n.body" to "Body")))
            // singleOrNull gives null while no notification, or more than one, has this title, so
            // the wait goes on.
            return awaitMain { notifications.allNotifications.singleOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title } }
        }

        val update = receive("update", "Update")
        // An update message's tap opens the store details page for this package.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.welledor.ig"),
            shadowOf(update.contentIntent).savedIntent.data)
        val news = receive("normal", "New brushes")
        val channel = app.getString(R.string.default_notification_channel_id)
        assertEquals(channel, news.channelId)
        assertNotNull(manager.getNotificationChannel(channel))
        // Sending the content intent starts HomeActivity, which is read from the application's
        // queue of started activities.
        news.contentIntent.send()
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // The picture is downloaded from the server before its notification shows.
        val picture = receive("image", "Sticker pack", LocalServer.BASE_URL + "/feed/thumb_1.png")
        val served = BitmapFactory.decodeFile("stubs/server/feed/thumb_1.png")
        // sameAs compares pixels, so the notification's picture must match the served file once
        // decoded.
        assertTrue(served.sameAs(picture.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap::class.java)))
        picture.contentIntent.send()
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        service.onNewToken("device-token")
        val prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        // takeIf keeps the wait going while sentType is false. The flag turning true marks that
        // the token has been sent.
        awaitMain { prefs.getBoolean("sentType", false).takeIf { it } }
        val sent = String(LocalServer.received.getValue(LocalServer.APP_API))
        // The body decrypts to JSON holding the token, type 0 and active 1.
        assertEquals("""{"qid":"2","apptoken":"device-token","type":0,"active":1}""", CryptLib().decryptCipherTextWithRandomIV(sent))
    }
}
