/*
 * Drives the app's ZaloPay order links under Robolectric and checks where they lead. Following an
 * order link must start the store listing when no payment app is installed, and otherwise the
 * zalopay pay link that the stub pd.c builds. The payment app's return link, and a result for
 * request 64207, must then load the processing or failed checkout page.
 */
package vn.co.fennovo.sharkmarket

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ZaloPayTest : AppTest() {
    private val order = "sharkmarket://zalopay_internal?zp_trans_token=ZP123&appid=2553"
    private val processing = "https://www.storeapp.example/checkout/onepagefinal/processing"
    private val failed = "https://www.storeapp.example/checkout/onepagefinal/failed"

    @Test
    fun withoutPaymentAppTheLinkOpensItsStoreListing() {
        val activity = launch().get()
        assertEquals(true, activity.follow(order))
        assertEquals("market://details?id=vn.com.vng.zalopay", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun paymentAppReturnLandsOnResultPage() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "vn.com.vng.zalopay.sb1" })
        val controller = launch()
        val activity = controller.get()
        // Code 1 must give processing, while 4, 2 and the non-numeric x must all give failed; code
        // doubles as the assertion message.
        for ((code, page) in listOf("1" to processing, "4" to failed, "x" to failed, "2" to failed)) {
            assertEquals(true, activity.follow(order))
            assertEquals("zalopay://pay?appid=2553&zptranstoken=ZP123", shadowOf(activity).nextStartedActivity.dataString)
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("sharkmarket://zalopay?code=$code&zpTransToken=ZP123&transactionId=77")))
            assertEquals(code, page, activity.loadedUrl)
        }
    }

    @Test
    fun activityResult64207LandsOnProcessingOnlyWithTransaction() {
        val activity = launch().get()
        shadowOf(activity).callOnActivityResult(64207, Activity.RESULT_OK, Intent().putExtra("transactionId", "77").putExtra("zpTransToken", "ZP123"))
        assertEquals(processing, activity.loadedUrl)
        // An empty intent must give failed even with RESULT_OK.
        shadowOf(activity).callOnActivityResult(64207, Activity.RESULT_OK, Intent())
        assertEquals(failed, activity.loadedUrl)
    }
}
