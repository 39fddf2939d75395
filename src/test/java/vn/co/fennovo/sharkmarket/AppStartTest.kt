/*
 * Checks MainActivity's start-up against AppTest's local store server. The splash is up right
 * after setup, the configuration is fetched from its REST path, and the WebView loads only once
 * that arrives. A 500 answer closes the splash with nothing loaded. A link extra on the store
 * origin is loaded as given and keeps the activity open, while one on another host falls back to
 * the store's home page.
 */
package vn.co.fennovo.sharkmarket

import android.content.Intent
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

class AppStartTest : AppTest() {
    @Test
    fun startShowsSplashFetchesConfigAndLoadsStore() {
        serveConfig()
        val activity = launch().get()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // takeRequest waits up to ten seconds for the fetch, which is made off the main thread,
        // without idling the looper.
        assertEquals("/rest/V1/store/storeConfigs", store.takeRequest(10, TimeUnit.SECONDS)!!.path)
        idleUntil { activity.loadedUrl != null }
        // The page is the fixed store origin, not the mock server URL the configuration came from.
        assertEquals("https://www.storeapp.example", activity.loadedUrl)
    }

    @Test
    fun failedConfigClosesSplashAndLoadsNothing() {
        answers["/rest/V1/store/storeConfigs"] = MockResponse().setResponseCode(500)
        val activity = launch().get()
        val splash = ShadowDialog.getLatestDialog()
        idleUntil { !splash.isShowing }
        assertNull(activity.loadedUrl)
    }

    @Test
    fun storeLinkExtraIsLoadedAndOtherSiteIsNot() {
        serveConfig()
        val activity = launch(Intent().putExtra("link", "https://www.storeapp.example/sale")).get()
        idleUntil { activity.loadedUrl != null }
        assertEquals("https://www.storeapp.example/sale", activity.loadedUrl)
        assertFalse(activity.isFinishing)
        // A second activity in the same test, served the same configuration answer.
        val other = launch(Intent().putExtra("link", "https://other.example/sale")).get()
        idleUntil { other.loadedUrl != null }
        assertEquals("https://www.storeapp.example", other.loadedUrl)
    }
}
