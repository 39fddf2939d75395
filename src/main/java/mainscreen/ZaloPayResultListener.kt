/*
 * Answers g_2's three callbacks by loading a page on the fixed store origin in MainActivity: b
 * loads the activity's processingPath, and a and c load its failedPath.
 */
package mainscreen

import pd.f_2
import pd.g_2
import vn.co.fennovo.sharkmarket.features.main.MainActivity

class ZaloPayResultListener(private val activity: MainActivity) : g_2 {
    override fun a() = activity.loadUrl("https://www.storeapp.example" + activity.failedPath)

    override fun b(transId: String?, zpToken: String?, appTransId: String?) =
        activity.loadUrl("https://www.storeapp.example" + activity.processingPath)

    override fun c(result: f_2?, zpToken: String?, appTransId: String?) =
        activity.loadUrl("https://www.storeapp.example" + activity.failedPath)
}
