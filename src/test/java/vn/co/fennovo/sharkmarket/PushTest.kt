/*
 * Tests MyFirebaseMessagingService by calling its callbacks directly on a Robolectric-built
 * instance. message builds a RemoteMessage from raw bundle keys. notification adds gcm.n.e, a
 * title, a body and optional data. A notification message posts a system notification whose
 * content intent opens MainActivity with the link extra. While MainActivity is resumed, its body
 * also pops up in a dialog. An empty or missing body still posts, but shows no popup. A data-only
 * message posts nothing and runs MyWorker to success. A new token is posted to the store server
 * unless it is empty.
 */
package vn.co.fennovo.sharkmarket

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import vn.co.fennovo.sharkmarket.features.main.MainActivity
import vn.co.fennovo.sharkmarket.pushnotification.MyFirebaseMessagingService
import vn.co.fennovo.sharkmarket.pushnotification.MyWorker
import java.util.concurrent.TimeUnit

class PushTest : AppTest() {
    /**
     * lazy, so the service is created inside the test body, after initWorkManager has run.
     */
    private val service by lazy { Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get() }
    /**
     * Read again at each access, so it holds every notification posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Installs WorkManager's test instance, whose synchronous executor finishes enqueued work
     * before enqueue returns.
     */
    @Before
    fun initWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app)

    private fun message(vararg values: Pair<String, String>) =
        RemoteMessage(Bundle().apply { values.forEach { putString(it.first, it.second) } })

    private fun notification(body: String, vararg data: Pair<String, String>) =
        message("gcm.n.e" to "1", "gcm.n.title" to "Sale", "gcm.n.body" to body, *data)

    @Test
    fun notificationOpensAppOnItsLinkAndShowsPopupOnResumedActivity() {
        // launch leaves MainActivity resumed, which the popup needs.
        launch()
        service.onMessageReceived(notification("50% off", "link" to "https://www.storeapp.example/sale"))
        // Runs the broadcast delivery and the dialog posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        // single fails unless exactly one notification was posted; savedIntent is the intent its
        // PendingIntent wraps.
        val opened = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("https://www.storeapp.example/sale", opened.getStringExtra("link"))
        assertEquals("50% off", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    @Test
    fun emptyOrMissingBodyAndTitlePostNotificationWithoutPopup() {
        launch()
        // One message with an empty body, then one with no title or body at all; both still post.
        service.onMessageReceived(notification(""))
        service.onMessageReceived(message("gcm.n.e" to "1"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, notifications.size)
        // No alert dialog was shown at any point in this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun dataMessageRunsWorker() {
        // Only a data key, so no notification is posted.
        service.onMessageReceived(message("order" to "42"))
        assertEquals(0, notifications.size)
        // Looked up by the worker's class name, a tag WorkManager adds to each request for that
        // class.
        val work = WorkManager.getInstance(app).getWorkInfosByTag(MyWorker::class.java.name).get()
        // One request, already finished thanks to the synchronous executor.
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), work.map { it.state })
    }

    @Test
    fun newTokenIsPostedToStoreServerAndEmptyTokenIsNot() {
        // Sent before any answer is set; if it made a request, that request would still be counted
        // below.
        service.onNewToken("")
        // The POST must be made, and onNewToken must return normally, even though the server
        // answers 500.
        answers["/rest/V1/push/token"] = MockResponse().setResponseCode(500)
        service.onNewToken("fcm-token")
        // takeRequest waits up to five seconds, in case the POST runs off the test thread.
        val request = store.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST /rest/V1/push/token", "${request.method} ${request.path}")
        assertEquals("""{"token":"fcm-token"}""", request.body.readUtf8())
        // Exactly one request: the empty token sent none.
        assertEquals(1, store.requestCount)
    }
}
