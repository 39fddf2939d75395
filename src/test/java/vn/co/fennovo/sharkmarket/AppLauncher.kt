/*
 * Drives one real-time start of MainActivity and reports it. After signing the package, it may
 * make the store server's host and port the JVM's HTTP proxy, then builds a launcher or VIEW
 * intent from the system properties. It lets background work post back to the main looper for six
 * seconds, then prints the front view, the last loaded URL, the splash state and the activities
 * started.
 */
package vn.co.fennovo.sharkmarket

import android.content.Intent
import android.net.Uri
import android.os.Looper
import appconfig.AppBuildConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Not a test: starts the app under Robolectric as Android does (README) and prints what a user
 * would see. -DstoreUrl= the store server, -Durl= a VIEW intent's URL, -Dlink= a "link" extra.
 * The connectivity check stays on this machine: it goes through the store server as an HTTP proxy,
 * unless -Dhttp.proxyHost and -Dhttp.proxyPort name another.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        giveSignature(app)
        // Uri.port is -1 without an explicit port, so only a store URL with a port becomes the
        // proxy, e.g. port 8080 sets http.proxyPort to 8080. An http.proxyHost that was already
        // given is left alone.
        Uri.parse(AppBuildConfig.storeUrl).takeIf { it.port > 0 && System.getProperty("http.proxyHost") == null }?.let {
            System.setProperty("http.proxyHost", it.host)
            System.setProperty("http.proxyPort", it.port.toString())
        }
        val intent = System.getProperty("url")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("link")?.let { intent.putExtra("link", it) }
        println("store server: ${AppBuildConfig.storeUrl}")
        val activity = launch(intent).get()
        // The newest dialog right after setup is the splash; the same object is checked again
        // after the wait.
        val splash = ShadowDialog.getLatestDialog()
        println("splash showing: ${splash.isShowing}")
        val end = System.currentTimeMillis() + 6_000
        // Robolectric's paused main looper runs posted work only when idled. Sleeping and idling
        // in turn lets network results from other threads land.
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("after 6 s:")
        println("  in front: ${if (activity.viewInFront == activity.webView) "web view" else "offline view"}")
        println("  web view URL: ${activity.loadedUrl}")
        println("  splash showing: ${splash.isShowing}")
        // generateSequence stops at the first null, so this drains every recorded start in order.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("  started: $it") }
        // Lets another run in the same JVM start Koin again.
        stopKoin()
    }
}
