/*
 * Shared Robolectric harness for the app's tests. Before each test it starts two MockWebServers.
 * store answers by exact request path from answers, and its URL becomes AppBuildConfig.storeUrl.
 * internet becomes the JVM-wide HTTP proxy and answers every request with 204, or with 500 while
 * online is false, so a test can switch the connectivity check from its own thread. It also signs
 * the package and grants POST_NOTIFICATIONS. After each test it stops Koin, restarts RxJava's
 * schedulers and shuts both servers down. The top-level helpers launch MainActivity, pump the main
 * looper until a condition holds, and read the WebView's state through shadows.
 */
package vn.co.fennovo.sharkmarket

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.Signature
import android.os.Looper
import android.view.ViewGroup
import appconfig.AppBuildConfig
import io.reactivex.schedulers.Schedulers
import im.delight.android.webview.AdvancedWebView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import vn.co.fennovo.sharkmarket.features.main.MainActivity

/** The host's part of a run, which a phone gives the app: a signature for the package. */
fun giveSignature(app: Application) {
    // Sets the signatures that Robolectric's package manager reports for the app's own package, so
    // code that reads them finds one.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("5a4d"))
}

/**
 * setClass aims any intent at MainActivity and keeps its action, data and extras. setup() runs
 * create, start, postCreate, resume and visible, so the activity returned is resumed.
 */
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup()

/** Runs the main looper until done() holds, for at most ten seconds. */
fun idleUntil(done: () -> Boolean) {
    // Deadline measured in wall-clock time, because the work waited on runs on real background
    // threads.
    val end = System.currentTimeMillis() + 10_000
    // done() is checked before each round, so a condition that already holds returns at once
    // without idling.
    while (!done()) {
        // Throws IllegalStateException "timed out" once ten seconds have passed.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        // Runs whatever background threads posted to the paused main looper while this thread
        // slept.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * The WebView with id contentWebView in MainActivity's layout.
 */
val MainActivity.webView: AdvancedWebView get() = findViewById(R.id.contentWebView)
/**
 * Null until loadUrl has been called on the WebView.
 */
val MainActivity.loadedUrl: String? get() = shadowOf(webView).lastLoadedUrl
/**
 * The parent's last child, which is drawn on top; tests compare it with the WebView or the
 * no-internet container.
 */
val MainActivity.viewInFront get() = (webView.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }

/**
 * Calls the client's deprecated String overload directly; the result tells whether the client took
 * the URL away from the WebView.
 */
@Suppress("DEPRECATION")
fun MainActivity.follow(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)

/** Robolectric with a store server on localhost and the connectivity check routed to a local server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()
    // Serves the app's REST calls; its base URL replaces storeUrl.
    val store = MockWebServer()
    /** The store server's answers by path; 404 for any other. */
    val answers = mutableMapOf<String, MockResponse>()
    // Receives every plain HTTP request the proxy settings route to it, the connectivity checks
    // among them.
    val internet = MockWebServer()
    // Volatile because the test thread flips it while MockWebServer's threads read it in dispatch.
    @Volatile
    var online = true

    @Before
    fun startHost() {
        store.dispatcher = object : Dispatcher() {
            // request.path includes any query string, so keys must match it exactly; any other
            // path gets 404.
            override fun dispatch(request: RecordedRequest) = answers[request.path] ?: MockResponse().setResponseCode(404)
        }
        internet.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(if (online) 204 else 500)
        }
        // removeSuffix drops the trailing slash of url(""), so base +
        // "/rest/V1/store/storeConfigs" has a single slash.
        AppBuildConfig.storeUrl = store.url("").toString().removeSuffix("/")
        // JVM-wide proxy properties, so a changed online value is seen by every later check.
        System.setProperty("http.proxyHost", internet.hostName)
        System.setProperty("http.proxyPort", internet.port.toString())
        giveSignature(app)
        // Granted up front so the start does not ask for it; the permission test denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stopHost() {
        // Koin was started by the Application's onCreate; stopping it lets the next test's
        // Application start it.
        stopKoin()
        // Activities of a test are never destroyed: a fresh RxJava thread pool ends their polling.
        Schedulers.shutdown()
        // The next test gets fresh schedulers after the shutdown above.
        Schedulers.start()
        store.shutdown()
        internet.shutdown()
    }

    fun serveConfig() {
        // A one-element configuration list; every field not given takes StoreConfig's default.
        answers["/rest/V1/store/storeConfigs"] = MockResponse().setBody("""[{"code":"default","id":1}]""")
    }
}
