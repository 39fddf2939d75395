/*
 * Hands WebView navigation to MainActivity. Each URL the page tries to open goes to
 * handleExternalLinkAction, and a true answer keeps the WebView from loading it. Each finished
 * page dismisses the splash dialog.
 */
package mainscreen

import android.webkit.WebView
import android.webkit.WebViewClient
import vn.co.fennovo.sharkmarket.features.main.MainActivity

class MainWebViewClient(private val activity: MainActivity) : WebViewClient() {
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean =
        MainActivity.handleExternalLinkAction(activity, url)

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        MainActivity.dismissSplashDialog(activity)
    }
}
