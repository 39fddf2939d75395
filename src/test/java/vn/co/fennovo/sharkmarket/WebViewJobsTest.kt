/*
 * Tests what MainActivity's WebView does beyond plain browsing, each test launching the activity
 * against AppTest's local servers. The link tests push URLs straight into the WebViewClient
 * through follow, then read what the activity started through started, which consumes one record
 * per read. Other tests cover payment and start deep links in the launch intent, page callbacks,
 * the file chooser round trip, and the offline view driven by the connectivity check. The rest
 * cover back navigation, the notification permission prompt, and forwarding pause, resume and
 * destroy to the WebView.
 */
package vn.co.fennovo.sharkmarket

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.ValueCallback
import android.widget.Button
import mainscreen.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vn.co.fennovo.sharkmarket.features.main.MainActivity

class WebViewJobsTest : AppTest() {
    /**
     * The fixed store origin the app loads, not the mock server's URL.
     */
    private val site = "https://www.storeapp.example"
    /**
     * Each read pops the next started activity, or gives null when none is left.
     */
    private val MainActivity.started get() = shadowOf(this).nextStartedActivity

    /**
     * Makes packageName resolvable as a launcher app whose main activity is packageName.Main.
     */
    private fun installLauncher(packageName: String) {
        val component = ComponentName(packageName, "$packageName.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun pageLinksOpenTheirApps() {
        // Only these two packages are installed, so only their app_call links find a launch
        // intent.
        installLauncher("com.zing.zalo")
        installLauncher("com.kakao.talk")
        val activity = launch().get()
        // Each pair is a link the page may follow and the action and data of the intent it must
        // start; e.g. tel:19001234 must dial, not call.
        for ((url, opened) in listOf(
            "momo://app?action=pay" to "${Intent.ACTION_VIEW} momo://app?action=pay",
            "market://details?id=com.example" to "${Intent.ACTION_VIEW} market://details?id=com.example",
            "mailto:help@storeapp.example" to "${Intent.ACTION_SENDTO} mailto:help@storeapp.example",
            "tel:19001234" to "${Intent.ACTION_DIAL} tel:19001234",
            "sharkmarket://app_call/web?url=https://news.example/a" to "${Intent.ACTION_VIEW} http://news.example/a",
            "https://promos.partner.example/deal" to "${Intent.ACTION_VIEW} https://promos.partner.example/deal",
        )) {
            // The URL doubles as the failure message, naming the case.
            assertTrue(url, activity.follow(url))
            assertEquals(opened, activity.started.let { "${it.action} ${it.dataString}" })
        }
        // The app_call links start the installed package's launcher activity.
        assertTrue(activity.follow("sharkmarket://app_call/zalo"))
        assertEquals("com.zing.zalo", activity.started.component!!.packageName)
        assertTrue(activity.follow("sharkmarket://app_call/kakaotalk"))
        assertEquals("com.kakao.talk", activity.started.component!!.packageName)

        // An intent: URI whose fragment names a scheme and a target package.
        val scan = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"
        assertTrue(activity.follow(scan))
        // Nothing resolves the parsed intent yet, so the link is taken but nothing is started.
        assertNull(activity.started)
        // Registers a resolver for exactly the intent the activity builds: the parsed URI plus the
        // BROWSABLE category.
        val browsable = Intent.parseUri(scan, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE)
        shadowOf(app.packageManager).addResolveInfoForIntent(browsable, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.scanner"; name = "Scan" }
        })
        assertTrue(activity.follow(scan))
        // Once it resolves, it is started carrying BROWSABLE as its only category.
        assertEquals(setOf(Intent.CATEGORY_BROWSABLE), activity.started.categories)

        // A page on the store origin stays in the WebView: false, and nothing is started.
        assertFalse(activity.follow("$site/catalog"))
        assertNull(activity.started)
    }

    @Test
    fun shareLinksOpenChooser() {
        val activity = launch().get()
        // The mobile share link opens a chooser for a plain text share of its text parameter.
        activity.follow("sharkmarket://app_share/mobile?text=$site/p/1")
        val chooser = activity.started
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("$site/p/1", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        for ((app, packageName) in listOf("zalo" to "com.zing.zalo", "kakaotalk" to "com.kakao.talk")) {
            // These two share links are taken at once, but nothing starts until the page's script
            // answers.
            assertTrue(activity.follow("sharkmarket://app_share/$app"))
            assertNull(activity.started)
            // The answer is a JSON string; its unquoted value becomes the share text, aimed at the
            // matching package.
            shadowOf(activity.webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"buyer@storeapp.example\"")
            val share = activity.started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(packageName, share.`package`)
            assertEquals("buyer@storeapp.example", share.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun paymentDeepLinksAtStartLandOnTheirResultPage() {
        serveConfig()
        // Cases for the two payment schemes: errorCode 0 lands on success and 49 on failed; code 1
        // lands on processing and -1 on failed.
        for ((link, page) in listOf(
            "sharkmarket://momo?errorCode=0" to "/success", "sharkmarket://momo?errorCode=49" to "/failed",
            "sharkmarket://zalopay?code=1" to "/processing", "sharkmarket://zalopay?code=-1" to "/failed",
        )) {
            val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link))).get()
            // Waits for the configuration event; the result page must be loaded by then.
            idleUntil { activity.getViewModel(clazz = MainViewModel::class).storeConfigEvent.value != null }
            // The link is the failure message, naming the case.
            assertEquals(link, "$site/checkout/onepagefinal$page", activity.loadedUrl)
        }
    }

    @Test
    fun startLinksSetTheUrlLoaded() {
        serveConfig()
        // The custom-scheme link's query moves to create-account re-encoded: %20 becomes + while
        // %26 stays. A store link loads as given, and another host falls back to the home page.
        for ((link, loaded) in listOf(
            "kakao1234://kakaolink?tab=signup&ref=A%20B%26C" to "$site/create-account?tab=signup&ref=A+B%26C",
            "$site/p/9" to "$site/p/9", "https://other.example/p/9" to site,
        )) {
            val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link))).get()
            idleUntil { activity.loadedUrl != null }
            assertEquals(link, loaded, activity.loadedUrl)
        }
    }

    @Test
    fun pageEventsReachTheActivity() {
        serveConfig()
        val activity = launch().get()
        val splash = ShadowDialog.getLatestDialog()
        // The client installed on the WebView, called directly to simulate page events.
        val client = shadowOf(activity.webView).webViewClient
        client.onPageStarted(activity.webView, "$site/cat/2", null)
        // Retry reloads the URL of the last page started, here cat/2.
        activity.findViewById<Button>(R.id.retryButton).performClick()
        assertEquals("$site/cat/2", activity.loadedUrl)

        // A page with a non-web scheme that then fails with ERR_UNKNOWN_URL_SCHEME is opened as an
        // intent instead.
        client.onPageStarted(activity.webView, "momo://app?action=pay", null)
        @Suppress("DEPRECATION")
        client.onReceivedError(activity.webView, -10, "net::ERR_UNKNOWN_URL_SCHEME", "momo://app?action=pay")
        assertEquals("momo://app?action=pay", activity.started.dataString)

        // The splash outlives page starts and errors, and closes only on onPageFinished.
        assertTrue(splash.isShowing)
        client.onPageFinished(activity.webView, "$site/cat/2")
        assertFalse(splash.isShowing)
    }

    @Test
    fun fileInputGetsPickedFilesOrNull() {
        val activity = launch().get()
        // The chrome client on the WebView; onShowFileChooser hands the input's callback to the
        // activity.
        val chrome = shadowOf(activity.webView).webChromeClient
        var files: List<Uri>? = null
        val input = ValueCallback<Array<Uri>> { files = it?.toList() }
        val one = Uri.parse("content://files/1")
        val two = Uri.parse("content://files/2")

        chrome.onShowFileChooser(activity.webView, input, null)
        // Each file request starts a picker for result under the same request code.
        assertEquals(51426, shadowOf(activity).nextStartedActivityForResult.requestCode)
        // A single pick arrives as the result's data URI.
        shadowOf(activity).callOnActivityResult(51426, Activity.RESULT_OK, Intent().setData(one))
        assertEquals(listOf(one), files)

        chrome.onShowFileChooser(activity.webView, input, null)
        // Several picks arrive as ClipData items and reach the callback in item order.
        val both = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) }
        shadowOf(activity).callOnActivityResult(51426, Activity.RESULT_OK, Intent().apply { clipData = both })
        assertEquals(listOf(one, two), files)

        chrome.onShowFileChooser(activity.webView, input, null)
        // A cancel hands the callback null, so files is cleared.
        shadowOf(activity).callOnActivityResult(51426, Activity.RESULT_CANCELED, null)
        assertNull(files)
    }

    @Test
    fun offlineViewWhileConnectivityCheckFailsAndNoCheckAfterDestroy() {
        // Set before launch, so the first check already gets a 500.
        online = false
        val controller = launch()
        val activity = controller.get()
        // The no-internet container comes to the front while checks fail, and the WebView returns
        // once they succeed, so checks repeat while the activity lives.
        idleUntil { activity.viewInFront.id == R.id.noInternetContainer }
        online = true
        idleUntil { activity.viewInFront == activity.webView }
        // Destroyed through the controller, so the activity's destroy path runs.
        controller.pause().stop().destroy()
        // Lets any check that is already in flight land before counting.
        Thread.sleep(300)
        val checks = internet.requestCount
        // The count must stay fixed over 2.5 seconds, showing that polling stopped with destroy.
        Thread.sleep(2500)
        assertEquals(checks, internet.requestCount)
    }

    @Test
    fun backGoesBackInTheWebViewOrCloses() {
        val activity = launch().get()
        // Back goes back in the WebView's history when it can, without finishing; with no history
        // it finishes the activity.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationPermissionIsAskedAtStartAndItsResultToasted() {
        val permission = Manifest.permission.POST_NOTIFICATIONS
        // Denied again after AppTest's grant, so launch requests POST_NOTIFICATIONS.
        shadowOf(app).denyPermissions(permission)
        val activity = launch().get()
        // 1001 is the request code the start uses.
        assertEquals(1001, shadowOf(activity).lastRequestedPermission.requestCode)
        // The answer is fed by hand; each outcome is reported in a toast.
        activity.onRequestPermissionsResult(1001, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Notification Permission Denied", ShadowToast.getTextOfLatestToast())
        shadowOf(app).grantPermissions(permission)
        activity.onRequestPermissionsResult(1001, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Notification Permission Granted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pauseResumeAndDestroyReachTheWebView() {
        val controller = launch()
        val webView = shadowOf(controller.get().webView)
        // setup() resumed the activity, and the activity resumed the WebView.
        assertTrue(webView.wasOnResumeCalled())
        controller.pause()
        assertTrue(webView.wasOnPauseCalled())
        // stop is not checked on its own; destroy must reach the WebView.
        controller.stop().destroy()
        assertTrue(webView.wasDestroyCalled())
    }
}
