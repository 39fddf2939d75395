/*
 * Hosts the store website in a full-screen AdvancedWebView and connects it to native features:
 * payment apps, sharing, a contact picker, the dialer, mail and notification permission. onCreate
 * shows a splash dialog, configures the web view and cookies, and starts the store-config fetch
 * through MainViewModel. When the config arrives, it loads currentUrl unless a payment return link
 * has already loaded a result page. A poll every 2 seconds decides whether the web view or the
 * offline container is on top. handleExternalLinkAction decides, per URL, whether to launch
 * something native or return false so the page loads normally. Results from launched apps come
 * back through onActivityResult, onNewIntent and fallbackProcedure, and usually end by loading a
 * success, failed or processing checkout page under the store origin.
 */
package vn.co.fennovo.sharkmarket.features.main

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.Toast
import androidx.core.content.ContextCompat
import appconfig.AppBuildConfig
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.error.DefaultErrorHandler
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.strategy.WalledGardenInternetObservingStrategy
import com.zing.zalo.zalosdk.oauth.ZaloSDK
import d1.s_2
import im.delight.android.webview.AdvancedWebView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import logging.Logger
import mainscreen.BaseActivity
import app.webauth.MainChromeClient
import mainscreen.MainViewModel
import mainscreen.MainWebViewClient
import mainscreen.ZaloPayResultListener
import org.koin.androidx.viewmodel.ext.android.getViewModel
import pd.f_2
import screen.ResumeHandler
import timber.log.Timber
import vn.co.fennovo.sharkmarket.R
import vn.co.fennovo.sharkmarket.features.main.contactlist.ContactListActivity
import java.lang.ref.WeakReference
import java.net.URISyntaxException
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Implements AdvancedWebView.Listener, so page start, finish and error events for the content web
 * view are delivered to the overrides below. currentUrl is shared state: it is written by the
 * launch extra, deep links and onPageStarted, and read by the retry button and the config-loaded
 * observer.
 */
class MainActivity : BaseActivity(), AdvancedWebView.Listener {

    /**
     * Backing store for findViewCached, keyed by view id. Entries live as long as the activity, so
     * each view is looked up once after setContentView.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    // return url when finish
    private val successPath: String = "/checkout/onepagefinal/success"
    /**
     * Appended to the store origin to form result pages. failedPath is used for any unsuccessful
     * or unreadable payment result. processingPath is used when a result carries both a
     * transaction id and a token, or a code of "1".
     */
    val failedPath: String = "/checkout/onepagefinal/failed"
    val processingPath: String = "/checkout/onepagefinal/processing"

    /**
     * LazyThreadSafetyMode.NONE skips synchronisation. The view model is only touched from
     * main-thread lifecycle callbacks here, first in onCreate after super.onCreate.
     */
    private val viewModel: MainViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel(clazz = MainViewModel::class)
    }

    private var actionBar: androidx.appcompat.app.ActionBar? = null

    /**
     * Start page. It can be replaced by the "link" launch extra, by a referral deep link, and by
     * every onPageStarted. It is reloaded by the retry button and when the store config arrives.
     */
    private var currentUrl = "https://www.storeapp.example"
    /**
     * Set by fallbackProcedure for payment return links. The config observer checks it so that a
     * result page already loaded is not replaced by currentUrl. The config event is posted to the
     * main thread, so the observer reads the flag only after onPostCreate has had its chance to
     * set it.
     */
    private var isDeepLinkReturn = false
    /**
     * Full-screen dialog shown in onCreate. Only dismissSplashDialog clears it, and it sets the
     * field to null so repeated calls do nothing.
     */
    private var splashDialog: Dialog? = null
    private var webView: WebView? = null
    private var pendingUrl: String = ""
    private val userAgent = "Mozilla/5.0 (Linux; U; Android 2.3.3; en-gb; Nexus S Build/GRI20) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1"
    /**
     * Overwritten by setContactBookTitle just before the contact list is launched. The initial
     * value is never shown as a title by the code here.
     */
    private var contactBookTitle: String = "en"
    /**
     * Subscription to the connectivity poll. It is disposed in onDestroy so that no tick reaches
     * views after they are torn down.
     */
    private var connectivityDisposable: Disposable? = null

    override fun onPageError(message: String?, failingUrl: String?) {
        Logger.debug("LLLNNN>>>", "onPageError>>>>$message")
        Logger.debug("LLLNNN>>>", "onPageError>>>>failingUrl:$failingUrl")
        if (message?.contains("ERR_UNKNOWN_URL_SCHEME") == true && !failingUrl.isNullOrEmpty() && failingUrl.startsWith("momo://")) {
            Logger.debug("LLLNNN>>>", "onPageError>>>>MOMOMO")
            try {
                val pay = Intent(Intent.ACTION_VIEW)
                pay.data = Uri.parse(failingUrl)
                startActivity(pay)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Dispatches on request code. Every branch except the permission toast ends by loading a store
     * page or feeding a callback, and the final log reads the web view URL after dispatch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.debug("LLLNNN>>>", "onActivityResult>>>requestCode: $requestCode")
        Logger.debug("LLLNNN>>>", "onActivityResult>>>resultCode: $resultCode")
        Logger.debug("LLLNNN>>>", "onActivityResult>>>data: $data")
        when (requestCode) {
            // A result counts as progress only when both transactionId and zpTransToken are
            // non-empty. A missing extra, an empty extra or a null data intent all load the failed
            // page. The "code" extra (default 4) is only logged.
            64207 -> if (data != null) {
                Logger.debug("LLLNNN>>>", "onActivityResult>>>resultJCode: " + data.getIntExtra("code", 4))
                val transactionId = data.getStringExtra("transactionId")
                val token = data.getStringExtra("zpTransToken")
                if (!transactionId.isNullOrEmpty() && !token.isNullOrEmpty()) {
                    loadUrl("https://www.storeapp.example" + processingPath)
                } else {
                    loadUrl("https://www.storeapp.example" + failedPath)
                }
            } else {
                loadUrl("https://www.storeapp.example" + failedPath)
            }

            // Result from the contact list launched with 2400. MESSAGE is URL-encoded into the
            // top-up page's phoneNumber parameter, for example "+84 90" becomes "%2B84+90". A null
            // data intent, such as after pressing back, loads nothing.
            2400 -> if (data != null) {
                loadUrl("https://www.storeapp.example" + "/top-up/topup_mobile?phoneNumber=" + URLEncoder.encode(data.getStringExtra("MESSAGE").orEmpty(), "utf-8"))
            }

            // 1001 is also the permission request code, forwarded here from
            // onRequestPermissionsResult with null data. The branch rechecks the permission itself
            // instead of reading grant results, and shows a toast only on API 33 and above.
            1001 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Toast.makeText(
                        this,
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) "Notification Permission Granted" else "Notification Permission Denied",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            else -> {
                // The file-picker request code was set to 51426 in onCreate. Every code that
                // reaches this branch, including the file-picker one, is also passed to ZaloSDK
                // afterwards.
                val advancedWebView = findViewCached(R.id.contentWebView) as AdvancedWebView
                if (requestCode == advancedWebView.mRequestCodeFilePicker) {
                    if (resultCode == RESULT_OK) {
                        if (data != null) {
                            // Exactly one upload callback is pending: the first takes a single
                            // Uri, the second takes an array. Each is set to null after delivery
                            // so the next file input starts fresh.
                            if (advancedWebView.mFileUploadCallbackFirst != null) {
                                advancedWebView.mFileUploadCallbackFirst.onReceiveValue(data.data)
                                advancedWebView.mFileUploadCallbackFirst = null
                            } else if (advancedWebView.mFileUploadCallbackSecond != null) {
                                var results: Array<Uri?>? = null

                                try {
                                    // A single pick arrives in dataString, and multi-select
                                    // arrives in clipData. For clipData the array is sized to the
                                    // item count, and if reading an item throws, the loop stops
                                    // and leaves the remaining slots null. With neither present,
                                    // null is delivered, meaning no files.
                                    if (data.dataString != null) {
                                        results = arrayOf<Uri?>(Uri.parse(data.dataString))
                                    } else if (data.clipData != null) {
                                        val numSelectedFiles = data.clipData!!.itemCount
                                        val selectedFiles = arrayOfNulls<Uri>(numSelectedFiles)
                                        results = selectedFiles

                                        for (i in 0 until numSelectedFiles) {
                                            try {
                                                selectedFiles[i] = data.clipData!!.getItemAt(i).uri
                                            } catch (ignored: Exception) {
                                                break
                                            }
                                        }
                                    }
                                } catch (ignored: Exception) { // ignore this error
                                }

                                advancedWebView.mFileUploadCallbackSecond.onReceiveValue(results as Array<Uri>?)
                                advancedWebView.mFileUploadCallbackSecond = null
                            }
                        }
                    } else {
                        // make sure to notify the event listeners that we got no result, otherwise the file input will stop working for the next time
                        if (advancedWebView.mFileUploadCallbackFirst != null) {
                            advancedWebView.mFileUploadCallbackFirst.onReceiveValue(null)
                            advancedWebView.mFileUploadCallbackFirst = null
                        } else if (advancedWebView.mFileUploadCallbackSecond != null) {
                            advancedWebView.mFileUploadCallbackSecond.onReceiveValue(null)
                            advancedWebView.mFileUploadCallbackSecond = null
                        }
                    }
                }
                // Zalo SDK receives every request code not matched by the explicit branches.
                ZaloSDK.Instance.onActivityResult(this, requestCode, resultCode, data)
            }
        }

        // loadUrl is asynchronous, so the URL logged here may still be the page shown before this
        // result was handled.
        Logger.debug("LLLNNN>>>","onActivityResult>>>url: ${(findViewCached(R.id.contentWebView) as AdvancedWebView).url} \n${requestCode} \n${resultCode} \n${data?.scheme}")
    }

    /**
     * Reuses the 1001 branch of onActivityResult for the toast. RESULT_OK and null data are
     * placeholders that the branch does not read.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1001) onActivityResult(requestCode, RESULT_OK, null)
    }

    /**
     * Back first walks the web view's history and only falls through to the default behaviour when
     * there is no page to go back to.
     */
    override fun onBackPressed() {
        val webView = findViewCached(R.id.contentWebView) as WebView
        if (webView.canGoBack()) webView.goBack()
        else super.onBackPressed()
    }


    /**
     * Order matters: the layout must be set before any findViewCached call, the web view is
     * configured before the config fetch can trigger loadUrl, and the observers are registered
     * before onPostCreate handles deep links.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        supportActionBar?.hide()

        // Covers the screen while the store config loads. In this class it is dismissed only when
        // the config fails.
        splashDialog = Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen)
        splashDialog!!.setContentView(R.layout.activity_splash)
        splashDialog?.show()

        // The "link" extra is used only when it is a non-empty String whose URI is https on the
        // store host. An http link, or a link on any other host, is ignored and the default start
        // page stays.
        intent?.extras?.let { bundle ->
            bundle.get("link").let {
                if (it is String) {
                    if (!it.isNullOrEmpty() && isStoreUrl(Uri.parse(it))) {
                        currentUrl = it
                        pendingUrl = it
                    }
                }
            }
        }


        (findViewCached(R.id.contentWebView) as AdvancedWebView).mActivity = WeakReference(this)
        (findViewCached(R.id.contentWebView) as AdvancedWebView).mListener = this
        (findViewCached(R.id.contentWebView) as AdvancedWebView).mRequestCodeFilePicker = 51426


        (findViewCached(R.id.contentWebView) as AdvancedWebView).clearCache(true)
        // JavaScript and DOM storage must stay enabled: handleExternalLinkAction reads
        // localStorage keys through evaluateJavascript.
        val myWebSettings = (findViewCached(R.id.contentWebView) as AdvancedWebView).settings
        myWebSettings.javaScriptEnabled = true
        myWebSettings.domStorageEnabled = true
        myWebSettings.loadWithOverviewMode = true
        myWebSettings.useWideViewPort = true

        myWebSettings.allowFileAccess = true
        myWebSettings.javaScriptCanOpenWindowsAutomatically = true
        // With multiple windows off, window.open and target=_blank navigate inside this same web
        // view.
        myWebSettings.setSupportMultipleWindows(false)
        // Compatibility mode lets an https page load some http subresources instead of blocking
        // all of them.
        myWebSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // Third-party cookies are disabled by default for a web view and are enabled here for the
        // content view only.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(findViewCached(R.id.contentWebView) as AdvancedWebView, true)
        }

        // Both clients are constructed with this activity as their argument.
        MainChromeClient(this).apply { (findViewCached(R.id.contentWebView) as AdvancedWebView).webChromeClient = this }
        MainWebViewClient(this).apply { (findViewCached(R.id.contentWebView) as AdvancedWebView).webViewClient = this }

        Timber.d("LLLNNN>>>>MainActivity>>>url: $currentUrl")

        // Load the store configuration
        Logger.debug("LLLNNN>>>", "MainViewModel>>>>loadStoreConfig")
        // Runs on the IO scheduler. postValue hands the result to the main thread, where the
        // observers below run. doOnError only logs before the error is forwarded to
        // storeConfigErrorEvent. The disposable is held in the view model's disposables.
        val storeConfigDisposable = viewModel.storeRepository.fetchStoreConfig()
            .subscribeOn(Schedulers.io()).doOnError { Timber.e(it) }.subscribeBy(
            { error: Throwable -> viewModel.storeConfigErrorEvent.postValue(error) },
            { config -> viewModel.storeConfigEvent.postValue(config) }
        )
        viewModel.disposables.add(storeConfigDisposable)
        // The first real page load happens here, once the config arrives, unless a payment return
        // link already loaded a result page.
        viewModel.storeConfigEvent.observeEvent(this) { if (!isDeepLinkReturn) loadUrl(currentUrl) }

        // Retry button
        (findViewCached(R.id.retryButton) as Button).setOnClickListener {
            // Reloads the last page that started loading, because onPageStarted keeps currentUrl
            // current.
            loadUrl(currentUrl)
        }

        // Poll internet connectivity and switch between the web view and the offline view
        val errorHandler = DefaultErrorHandler()
        // The first tick fires immediately and later ticks every 2000 ms on IO. Each tick blocks
        // for a probe that expects HTTP 204 within 2000 ms. Repeated equal states are dropped, an
        // upstream error is turned into false, and the 1-second debounce delays each change by
        // about a second before the view is switched on the main thread.
        val strategy = WalledGardenInternetObservingStrategy()
        connectivityDisposable = Observable.interval(0L, 2000L, TimeUnit.MILLISECONDS, Schedulers.io())
            .map { strategy.checkInternetConnectivity("http://clients3.google.com/generate_204", 80, 2000, 204, errorHandler).blockingGet() }.distinctUntilChanged()
            .onErrorReturnItem(false).distinctUntilChanged()
            .debounce(1, TimeUnit.SECONDS, Schedulers.computation()).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ isConnected -> showWebOrOfflineView(isConnected) }, { error -> Timber.e(error) })

        // On a config failure, only the splash is dismissed. No page is loaded until the retry
        // button or a later navigation.
        viewModel.storeConfigErrorEvent.observeEvent(this) { dismissSplashDialog(this) }

        // Hashes each signing certificate with "SHA", the Java alias for SHA-1, and Base64-encodes
        // the digest. trim removes the trailing newline that Base64.DEFAULT adds. The first
        // non-blank encoding is kept and logged.
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        var sha1: String? = null
        for (signature in info.signatures) {
            val md = MessageDigest.getInstance("SHA")
            md.update(signature.toByteArray())
            val encoded = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim()
            if (encoded.trim { it <= ' ' }.isNotEmpty()) {
                sha1 = encoded
                break
            }
        }
        Timber.d("LLLNNN>>>>MainActivity>>>sh1: $sha1")

        // Notification permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The permission is requested only when it is not granted and the system does not call
            // for a rationale. The answer comes back in onRequestPermissionsResult under 1001.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        }
    }

    /**
     * The poll is stopped first so that no tick touches views during teardown. The web view is
     * then detached, emptied and destroyed before super.onDestroy. If it has no parent, the cast
     * throws, and that exception is swallowed.
     */
    override fun onDestroy() {
        connectivityDisposable?.dispose()

        val webView: AdvancedWebView = findViewCached(R.id.contentWebView) as AdvancedWebView
        try {
            (webView.parent as ViewGroup).removeView(webView)
        } catch (e: Exception) {
        }
        try {
            webView.removeAllViews()
        } catch (e: Exception) {
        }
        webView.destroy()
        super.onDestroy()
        Logger.debug("LLLNNN>>>", "onDestroy")
    }

    /**
     * Handles a return URI for the handler stored in api.b by the zalopay_internal branch of
     * handleExternalLinkAction. A non-numeric "code" calls callback.c with FAIL and empty strings.
     * Code 4 calls callback.a, code 1 calls callback.b with transactionId, zpTransToken and
     * appTransID, and any other code calls callback.c with FAIL. api.b is then cleared, so a
     * repeated intent finds no handler.
     */
    override fun onNewIntent(newIntent: Intent?) {
        super.onNewIntent(newIntent)
        Logger.debug("LLLNNN>>>", "onNewIntent")
        val api = s_2.f() as pd.b_2
        newIntent?.data?.let { uri ->
            api.b?.let { handler ->
                val cbZPResult = f_2.FAIL
                with(handler) {
                    a?.let { callback ->
                        val codeStr = pd.e_2.b(uri, "code")
                        val code = try {
                            // The parsed code is also stored into b.h before any outcome is
                            // chosen.
                            Integer.parseInt(codeStr).also { b.h = it }
                        } catch (e: NumberFormatException) {
                            pd.d_2.a(rd.b_2(b), "")
                            callback.c(cbZPResult, "", "")
                            e.toString()
                            null
                        }
                        if (code != null) {
                            val zpTransToken = pd.e_2.b(uri, "zpTransToken")
                            val appTransId = pd.e_2.b(uri, "appTransID")
                            val zalopayId = pd.e_2.b(uri, "zaloPayId")
                            val clickId = pd.e_2.b(uri, "ZTSClickID")
                            b.b = zpTransToken
                            b.g = appTransId
                            b.i = clickId
                            // return@let leaves only the callback lambda, so for codes 4 and 1 the
                            // m4.a_2.L() call is skipped, but api.b is still cleared.
                            if (code == 4) {
                                pd.d_2.a(rd.b_2(b), zalopayId)
                                callback.a()
                                return@let
                            }
                            // transactionId is read only once the code is not 4. For example,
                            // code=1&transactionId=T&zpTransToken=Z calls callback.b("T", "Z",
                            // appTransID).
                            val transId = pd.e_2.b(uri, "transactionId")
                            b.f = transId
                            if (code == 1) {
                                pd.d_2.a(rd.b_2(b), zalopayId)
                                callback.b(transId, zpTransToken, appTransId)
                                return@let
                            }
                            pd.d_2.a(rd.b_2(b), zalopayId)
                            callback.c(cbZPResult, zpTransToken, appTransId)
                        }
                        m4.a_2.L()
                    }
                }
                // Clearing this makes the handler single-use: only the first return intent after a
                // payment launch is delivered.
                api.b = null
            }
        }
    }

    /**
     * Deep links are processed here, after onCreate has registered the observers and started the
     * config fetch. onNewIntent does not call fallbackProcedure, so a VIEW intent delivered to a
     * running instance takes only the onNewIntent path.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        Logger.debug("LLLNNN>>>", "onPostCreate")
        if (intent != null && intent.action == Intent.ACTION_VIEW) fallbackProcedure(intent)
    }

    /**
     * Classifies a VIEW deep link by substring, in order. Payment returns load a result page
     * immediately and set isDeepLinkReturn. A referral link only rewrites currentUrl for the
     * config-triggered load. Any other https store URL replaces currentUrl.
     */
    private fun fallbackProcedure(intent: Intent) {
        Logger.debug("LLLNNN>>>", "fallbackProcedure")
        intent.data?.let { onDataIntent ->
            Logger.debug("LLLNNN>>>", "fallbackProcedure>>>intent.data: ${intent.data}")
            // Every '#' becomes ':', so any fragment text becomes part of the string that is
            // matched and parsed. A link without '#' is unchanged.
            val url = onDataIntent.toString().replace("#", ":")
            Logger.debug("LLLNNN>>>", "fallbackProcedure>>>url: $url")
            when {
                // errorCode "0" loads the success page. Any other value, or a missing errorCode,
                // loads the failed page. partnerCode is only logged.
                url.contains("sharkmarket://momo") -> {
                    isDeepLinkReturn = true
                    val uri = Uri.parse(url)
                    Logger.debug("LLLNNN>>>", "fallbackProcedure>>>getQueryParameterNames: ${uri.queryParameterNames}")
                    val errorCode = uri.getQueryParameter("errorCode")
                    val partnerCode = uri.getQueryParameter("partnerCode")
                    Logger.debug("LLLNNN>>>", "fallbackProcedure>>>errorCode: $errorCode")
                    Logger.debug("LLLNNN>>>", "fallbackProcedure>>>partnerCode: $partnerCode")
                    if (errorCode == "0") loadUrl("https://www.storeapp.example" + successPath)
                    else loadUrl("https://www.storeapp.example" + failedPath) }


                // No load happens here. currentUrl becomes the create-account page, and the config
                // observer loads it later. ref is URL-encoded, and a missing ref becomes empty.
                // tab is inserted as is, so a missing tab yields tab=null.
                url.contains("://kakaolink?") -> {

                    val uri = Uri.parse(url)

                    val referral_code = uri.getQueryParameter("ref")

                    currentUrl = "https://www.storeapp.example"+"/create-account?"+"""tab=${uri.getQueryParameter("tab")}&ref=${URLEncoder.encode(referral_code.orEmpty(),"utf-8")}"""
                }

                // Only code "1" loads the processing page. Any other code, or a missing code,
                // loads the failed page.
                url.contains("sharkmarket://zalopay") -> {
                    isDeepLinkReturn = true
                    Uri.parse(url).getQueryParameter("code").also { card_error ->
                        if (card_error != "1") loadUrl("https://www.storeapp.example" + failedPath)
                        else loadUrl("https://www.storeapp.example" + processingPath)
                    }
                }

                else -> if (isStoreUrl(onDataIntent)) currentUrl = onDataIntent.toString()
            }
        }

        Logger.debug("LLLNNN>>>", "onPostCreate")
        // Resetting the stored intent to MAIN with empty data means a recreated activity no longer
        // sees ACTION_VIEW in onPostCreate, so the same link is not handled twice.
        with(intent) {
            action = Intent.ACTION_MAIN
            data = Uri.EMPTY
            // refresh the intent to keep the intent data clear
            setIntent(this)
        }
    }

    override fun e() {

    }

    /**
     * Keeps currentUrl on the latest page so that retry reloads where the user was.
     */
    override fun onPageStarted(url: String?) {
        Logger.debug("LLLNNN>>>", "onPageStarted>>>url: $url")
        if (url != null) currentUrl = url
    }

    override fun h() {
    }

    override fun onPageFinished(url: String?) {
        Logger.debug("LLLNNN>>>", "onPageFinished: " + url)
    }

    /**
     * The web view is paused before the activity and resumed after it, mirroring the lifecycle
     * order.
     */
    override fun onPause() {
        (findViewCached(R.id.contentWebView) as AdvancedWebView).onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        ResumeHandler.onActivityResumed(this)
        (findViewCached(R.id.contentWebView) as AdvancedWebView).onResume()
    }


    /**
     * getOrPut also re-runs the lookup when the stored value is null, so an id missing from the
     * layout is searched for again on every call. Call sites cast the result without a null check.
     */
    private fun findViewCached(id: Int): View? = viewCache.getOrPut(id) { findViewById(id) }

    /**
     * Requires the https scheme and a host equal to the store host, ignoring case. Port and path
     * are not checked, so an http URL or any other subdomain is rejected.
     */
    private fun isStoreUrl(uri: Uri): Boolean {
        val storeHost = Uri.parse("https://www.storeapp.example").host
        return "https".equals(uri.scheme, ignoreCase = true) && storeHost.equals(uri.host, ignoreCase = true)
    }

    /**
     * key is the raw evaluateJavascript result, a JSON string literal, so characters 1–2 sit just
     * after the opening quote. For example, "\"ko-KR\"" gives "ko" and the Korean title. A stored
     * null arrives as "null", gives "ul" and falls to the default title. key must be at least
     * three characters long, or substring throws.
     */
    fun setContactBookTitle(key: String) {

        val languageCode = key.substring(1, 3)
        contactBookTitle = when (languageCode.lowercase(Locale.getDefault())) {
            "en" -> "CONTACT BOOK"
            "ko" -> "연락처"
            "ja" -> "CONTACT BOOK"
            else -> "DANH BẠ CỦA BẠN"
        }

    }

    /**
     * Every page load in this class goes through here, so each one is logged.
     */
    fun loadUrl(url: String){
        Logger.debug("LLLNNN>>>", "loadURL>>>url: $url")
        (findViewCached(R.id.contentWebView) as AdvancedWebView).loadUrl(url)
    }


    /**
     * Hands the URL to any ACTION_VIEW handler. Returns false when launching throws, for example
     * when no app can open it.
     */
    fun openBrowser(urlValue: String?): Boolean {
        Logger.debug("LLLNNN>>>","openBrowser: ${urlValue}")

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlValue))

        return try {
            startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }

    }

    /**
     * Both views stay in the hierarchy, and bringToFront only reorders them, so the chosen one
     * covers the other in their shared parent. Both ids must exist in the layout, or the non-null
     * assertion throws.
     */
    fun showWebOrOfflineView(isOnline: Boolean) {
        val view = if (isOnline) findViewCached(R.id.contentWebView)
        else findViewCached(R.id.noInternetContainer)
        view!!.bringToFront()
    }

    companion object Handlers {

        const val INITIAL_CODE = 0
        private const val zaloPackageName = "com.zing.zalo"
        private const val kakaoPackageName = "com.kakao.talk"

        @JvmStatic
        fun handleExternalLinkAction(activity: MainActivity, url: String?): Boolean {
            Logger.debug("LLLNNN>>>","handleExternalLinkAction: ${url}")


            with(activity) {
                url?.apply {

                    when {

                        startsWith("momo://") -> {
                            try {
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(this)
                                startActivity(intent)
                                return true
                            } catch (e: ActivityNotFoundException) {
                                e.printStackTrace()
                            }
                        }

                        startsWith("market://") -> {
                            try {
                                Intent(Intent.ACTION_VIEW, Uri.parse(this)).apply { startActivity(this) }
                            } catch (e: ActivityNotFoundException) {
                                e.printStackTrace()
                            }
                            return true
                        }

                        // parseUri builds an Intent from the link. The added BROWSABLE category,
                        // together with the cleared component and selector, leaves the choice of
                        // target to normal intent resolution. If nothing resolves, nothing starts
                        // but true is still returned. A URISyntaxException is logged and falls
                        // through to false.
                        startsWith("intent://") -> {

                            try {
                                val intent = Intent.parseUri(this, Intent.URI_INTENT_SCHEME)
                                if (intent != null) {
                                    // Web content may only open browsable activities
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                    intent.component = null
                                    intent.selector = null
                                    if (packageManager.resolveActivity(
                                            intent,
                                            PackageManager.MATCH_DEFAULT_ONLY
                                        ) != null
                                    ) {
                                        startActivity(intent)
                                    }
                                    return true
                                }
                            } catch (ex: URISyntaxException) {
                                Timber.e(ex)
                            }

                        }

                        startsWith("mailto:") -> {
                            try {
                                Intent(Intent.ACTION_SENDTO, Uri.parse(this)).apply { startActivity(this) }
                            } catch (e: ActivityNotFoundException) {
                                e.printStackTrace()
                            }
                            return true
                        }

                        // ACTION_DIAL opens the dialer with the number filled in; it does not
                        // place the call.
                        startsWith("tel:") -> {
                            try {
                                Intent(Intent.ACTION_DIAL, Uri.parse(this)).apply {
                                    startActivity(this)
                                }
                            } catch (e: ActivityNotFoundException) {
                                e.printStackTrace()
                            }
                            return true
                        }

                        // The url parameter is opened in an external app. A value beginning with
                        // "https" (ignoring case) has that prefix replaced by "http". A missing
                        // parameter becomes an empty string. The return value is openBrowser's
                        // result.
                        startsWith("sharkmarket://app_call/web?url") -> {

                            val uri = Uri.parse(this)
                            val new_url = uri.getQueryParameter("url").orEmpty().let {
                                if (it.startsWith("https")) it.replaceFirst("https", "http", true) else it
                            }
                            Logger.debug("LLLNNN>>>>", "webUrl: $new_url")
                            Intent.makeMainSelectorActivity(Intent.ACTION_VIEW, "android.intent.category.APP_BROWSER")
                            return openBrowser(new_url)
                        }

                        // Mở zalo
                        startsWith("sharkmarket://app_call/zalo") -> {
                            // Launches the app through its launcher intent only if it is
                            // installed. Either way the link is consumed.
                            packageManager.getLaunchIntentForPackage(zaloPackageName)?.apply { startActivity(this) }
                            return true
                        }
                        // Mở kakaotalk
                        startsWith("sharkmarket://app_call/kakaotalk") -> {
                            packageManager.getLaunchIntentForPackage(kakaoPackageName)?.apply { startActivity(this) }
                            return true
                        }
                        // Mở danh bạ
                        startsWith("sharkmarket://contact-list") -> {

                            // Copies this activity's launch extras onto the contact-list intent.
                            // The launch waits for the localStorage language read, so it happens
                            // after this method has already returned true. The picked number comes
                            // back under request code 2400.
                            val intent = Intent(activity, ContactListActivity::class.java)
                            activity.intent.extras?.apply { intent.putExtras(this) }
                            (activity.findViewCached(R.id.contentWebView) as AdvancedWebView).evaluateJavascript(
                                "javascript:window.localStorage.getItem('" + "i18nextLng" + "')",
                                { v ->
                                    setContactBookTitle(v)
                                    intent.putExtra(ContactListActivity.EXTRA_TITLE, contactBookTitle)
                                    startActivityForResult(intent, 2400)
                                }
                            )

                            return true
                        }
                        // Shares the logged-in email through the chosen app. The email is read
                        // from localStorage asynchronously, so the chooser appears after true has
                        // been returned.
                        startsWith("sharkmarket://app_share/zalo") || startsWith("sharkmarket://app_share/kakaotalk") -> {
                            val packageName = when {
                                startsWith("sharkmarket://app_share/zalo") -> zaloPackageName.apply { Logger.debug("LLLNNN>>>","startsWith: $zaloPackageName") }
                                startsWith("sharkmarket://app_share/kakaotalk") -> kakaoPackageName.apply { Logger.debug("LLLNNN>>>","startsWith: $kakaoPackageName") }
                                else -> ""
                            }

                            Logger.debug("LLLNNN>>>","getLoggedInEmail")
                            (activity.findViewCached(R.id.contentWebView) as AdvancedWebView).evaluateJavascript(
                                "window.localStorage.getItem('current_email');",
                                { v ->

                                    val intent = Intent().setAction(Intent.ACTION_SEND)
                                    // These are the calling-package and calling-activity extras
                                    // that androidx ShareCompat sets, written under both the
                                    // androidx and legacy support keys.
                                    intent.putExtra("androidx.core.app.EXTRA_CALLING_PACKAGE", activity.packageName)
                                    intent.putExtra("android.support.v4.app.EXTRA_CALLING_PACKAGE", activity.packageName)

                                    var ctx: Context? = activity
                                    var callingActivity: Activity? = null
                                    // The walk stops on the first Activity found. Since this
                                    // activity is itself an Activity, it finishes on the first
                                    // step.
                                    while (ctx != null) {
                                        if (ctx is Activity) {
                                            callingActivity = ctx
                                            break
                                        }
                                        ctx = if (ctx is ContextWrapper) ctx.baseContext else null
                                    }

                                    if (callingActivity != null) {
                                        val caller: ComponentName = callingActivity.componentName
                                        intent.putExtra("androidx.core.app.EXTRA_CALLING_ACTIVITY", caller)
                                        intent.putExtra("android.support.v4.app.EXTRA_CALLING_ACTIVITY", caller)
                                    }

                                    // The package is always non-empty here, because this branch is
                                    // entered only on one of the two prefixes. The chooser is
                                    // therefore limited to that app's share targets.
                                    if (packageName.trim { it <= ' ' }.length > 0) intent.setPackage(packageName)
                                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET

                                    // evaluateJavascript returns JSON, so a stored "\"a@b\""
                                    // becomes a@b and a missing value ("null") becomes an empty
                                    // string.
                                    val loggedInEmail = v?.takeIf { it != "null" }?.removeSurrounding("\"").orEmpty()

                                    intent.apply {
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_TEXT, loggedInEmail)
                                        action = Intent.ACTION_SEND
                                        // Clear any EXTRA_STREAM's or ClipData's which have been previously set.
                                        // Without this, old files that are not part of this message may get attached as well.
                                        removeExtra(Intent.EXTRA_STREAM)
                                        clipData = null
                                        // Clears only the read-URI grant bit and keeps the other
                                        // flags.
                                        flags = flags and Intent.FLAG_GRANT_READ_URI_PERMISSION.inv()
                                    }

                                    activity.startActivity(Intent.createChooser(intent, "Chooser title", ))
                                }
                            )

                            return true
                        }

                        // Share link
                        startsWith("sharkmarket://app_share/mobile") -> {
                            // Takes everything after the first '=', without URL-decoding. For
                            // example, "?text=a=b" shares "a=b". With no '=', the whole link is
                            // kept. Only a link ending in '=' yields empty text, in which case
                            // nothing is shared but true is still returned.
                            val text = substringAfter('=')
                            if (text.isNotEmpty()) {
                                val intent = Intent().setAction(Intent.ACTION_SEND)
                                intent.putExtra("androidx.core.app.EXTRA_CALLING_PACKAGE", activity.packageName)
                                intent.putExtra("android.support.v4.app.EXTRA_CALLING_PACKAGE", activity.packageName)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)

                                var context: Context = activity
                                var callingActivity: Activity? = null
                                // Activity is a ContextWrapper, so this loop also stops on its
                                // first step with this activity.
                                while (context is ContextWrapper) {
                                    if (context is Activity) {
                                        callingActivity = context
                                        break
                                    }
                                    context = context.baseContext
                                }
                                if (callingActivity != null) {
                                    val caller: ComponentName = callingActivity.componentName
                                    intent.putExtra("androidx.core.app.EXTRA_CALLING_ACTIVITY", caller)
                                    intent.putExtra("android.support.v4.app.EXTRA_CALLING_ACTIVITY", caller)
                                }

                                intent.type = "text/plain"
                                intent.putExtra(Intent.EXTRA_TEXT, text)
                                intent.action = Intent.ACTION_SEND
                                intent.removeExtra(Intent.EXTRA_STREAM)
                                intent.clipData = null
                                intent.flags = intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION.inv()
                                startActivity(Intent.createChooser(intent, "Chooser title"))
                            }

                            return true
                        }

                        // ZaloPay
                        startsWith("sharkmarket://zalopay_internal") -> {

                            // appid must parse as an Int. A missing appid becomes empty, and a
                            // missing or non-numeric appid throws NumberFormatException, which is
                            // logged and skips the setup below. Debug builds pass pd.a_2.SANDBOX,
                            // and release builds pass pd.a_2.PRODUCTION.
                            val uri = Uri.parse(this)
                            val zpToken = uri.getQueryParameter("zp_trans_token").orEmpty()
                            val appId = uri.getQueryParameter("appid").orEmpty()

                            // Re-initialise the ZaloPay SDK for the app id of this order
                            try {
                                s_2.c = null
                                val zpAppId: Int
                                val environment: pd.a_2
                                if (AppBuildConfig.IS_BUILD_DEBUG) {
                                    zpAppId = Integer.valueOf(appId)
                                    environment = pd.a_2.SANDBOX
                                } else {
                                    zpAppId = Integer.valueOf(appId)
                                    environment = pd.a_2.PRODUCTION
                                }
                                if (s_2.c != null) {
                                    Log.isLoggable("ZPDK", Log.WARN)
                                } else {
                                    s_2.c = s_2(zpAppId, environment)
                                    val trackingConfig = qd.c.a_2()
                                    trackingConfig.a = "https://tracking.zalopay.vn"
                                    trackingConfig.b = 15000
                                    qd.b_2.b = qd.d_2(sd.a_2(), qd.c(trackingConfig))
                                }
                            } catch (ignore: NumberFormatException) {
                                if (Logger.isEnabled) Timber.tag(Logger.TAG).e(ignore)
                            }

                            // getPackageInfo throws when a package is absent. Release builds check
                            // one package. Debug builds try a second package if the first is
                            // missing. Any failure leaves isPackageInstalled false.
                            var isPackageInstalled = false
                            try {
                                val pm = activity.packageManager
                                if (AppBuildConfig.IS_BUILD_DEBUG) {
                                    try {
                                        pm.getPackageInfo("vn.com.vng.zalopay.sb1", 1)
                                    } catch (ignore: Exception) {
                                        pm.getPackageInfo("vn.com.vng.zalopay.sbmc", 1)
                                    }
                                } else {
                                    pm.getPackageInfo("vn.com.vng.zalopay", 1)
                                }
                                isPackageInstalled = true
                            } catch (ignore: Exception) { /* do nothing */ }

                            if (isPackageInstalled) {
                                // Stores a new handler in sdk.b. This is the same slot that
                                // onNewIntent reads as api.b and clears once the return URI
                                // arrives.
                                val sdk = s_2.f() as pd.b_2
                                val listener = ZaloPayResultListener(activity)
                                val sdkAppId = sdk.a
                                val request = xd.a_2(sdkAppId, zpToken)
                                val orderInfo = sdk.c
                                orderInfo.a = sdkAppId
                                orderInfo.b = zpToken
                                orderInfo.c = WebSettings.getDefaultUserAgent(activity)

                                val params = HashMap<String, Any?>()
                                params["appID"] = orderInfo.a
                                params["zptranstoken"] = orderInfo.b
                                params["sdkVersion"] = orderInfo.d
                                params["timeStamp"] = System.currentTimeMillis()
                                params["userAgent"] = orderInfo.c
                                // A fresh random id is assigned before each submit, so every
                                // payment attempt is recorded under its own id.
                                qd.b_2.a = UUID.randomUUID().toString()
                                qd.b_2.c.submit(qd.a_2("03.1000.001", "", params))

                                val handler = pd.d_2(listener)
                                sdk.b = handler
                                val cb = f_2.FAIL
                                // If the activity is finishing, the listener is told FAIL at once
                                // and nothing is launched.
                                if (activity.isFinishing) {
                                    listener.c(cb, "", "")
                                } else {
                                    val handlerInfo = handler.b
                                    handlerInfo.a = sdkAppId
                                    handlerInfo.b = zpToken
                                    handlerInfo.c = WebSettings.getDefaultUserAgent(activity)
                                    try {
                                        // On success the method returns here, so m4.a_2.L() runs
                                        // only after the finishing path or a launch exception.
                                        activity.runOnUiThread(pd.c(handler, activity, request))
                                        return true
                                    } catch (e: Exception) {
                                        handler.a.c(cb, request.b, "")
                                        e.toString()
                                    }
                                }
                                m4.a_2.L()
                            } else (s_2.f() as pd.b_2).a(activity)

                            return true
                        }

                        else -> {
                            // Only http(s) URLs containing the partner promo host go to an
                            // external app. Everything else returns false and loads in the web
                            // view.
                            if (contains("promos.partner.example") && startsWith("http")) return openBrowser(this)
                            return false
                        }
                    }
                }
            }
            return false
        }
        

        /**
         * Dismisses and clears the dialog only if it is currently showing. A dialog that exists
         * but is not showing is left in the field.
         */
        @JvmStatic
        fun dismissSplashDialog(activity: MainActivity) {
            if (activity.splashDialog != null
                && activity.splashDialog!!.isShowing) {
                activity.splashDialog?.dismiss()
                activity.splashDialog = null
            }
        }
    }
}
