/*
 * Tests the contact picker round trip between MainActivity and ContactListActivity. The first test
 * follows the contact-list link and answers the WebView's language script with ko, en and vi in
 * turn. Each answer must start ContactListActivity for result with request code 2400 and a title
 * in that language. The second test installs TwoContacts as the contacts provider, walks the
 * picker through its permission request and checks both rows. It then taps the second row and
 * feeds the picker's result back to MainActivity, which must load the top-up page for that number.
 */
package vn.co.fennovo.sharkmarket

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import vn.co.fennovo.sharkmarket.features.main.contactlist.ContactListActivity

class ContactListTest : AppTest() {
    /**
     * Fake provider that answers every query with the same two rows in the same order, whatever
     * projection, selection or sort is asked; writes change nothing.
     */
    class TwoContacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?) =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply {
                addRow(arrayOf("An", "0901234567"))
                addRow(arrayOf("Binh", "0912345678"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun contactLinkOpensPickerTitledForThePageLanguage() {
        val activity = launch().get()
        // The language values carry quotes because evaluateJavascript hands its result to the
        // callback as a JSON string.
        for ((language, title) in listOf("\"ko\"" to "연락처", "\"en\"" to "CONTACT BOOK", "\"vi\"" to "DANH BẠ CỦA BẠN")) {
            // true: the client takes the link away from the WebView.
            assertEquals(true, activity.follow("sharkmarket://contact-list"))
            // The picker waits for the page's i18nextLng value from localStorage, read by script.
            assertEquals("javascript:window.localStorage.getItem('i18nextLng')", shadowOf(activity.webView).lastEvaluatedJavascript)
            // Answering this callback is what starts the picker.
            shadowOf(activity.webView).lastEvaluatedJavascriptCallback.onReceiveValue(language)
            // Reading a start record consumes it, so each loop round sees only its own start.
            val started = shadowOf(activity).nextStartedActivityForResult
            // Every language starts the picker under the same request code.
            assertEquals(2400, started.requestCode)
            assertEquals(ContactListActivity::class.java.name, started.intent.component!!.className)
            assertEquals(title, started.intent.getStringExtra(ContactListActivity.EXTRA_TITLE))
        }
    }

    @Test
    fun pickedContactOpensTopUpForItsNumber() {
        // Registers the fake under ContactsContract.AUTHORITY, so Phone.CONTENT_URI queries reach
        // it.
        Robolectric.setupContentProvider(TwoContacts::class.java, ContactsContract.AUTHORITY)
        val main = launch().get()
        main.follow("sharkmarket://contact-list")
        shadowOf(main.webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"ko\"")
        val request = shadowOf(main).nextStartedActivityForResult

        // The picker is built from MainActivity's own request intent, which carries the title
        // extra.
        val picker = Robolectric.buildActivity(ContactListActivity::class.java, request.intent).setup().get()
        assertEquals("연락처", picker.title)
        // READ_CONTACTS is not yet granted, so onCreate asks for it instead of listing.
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), shadowOf(picker).lastRequestedPermission.requestedPermissions.toList())
        // Robolectric shows no permission dialog, so the grant and its callback are made by hand,
        // with the picker's request code 1.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        picker.onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val list = picker.findViewById<ListView>(R.id.contactList)
        // Rows keep the provider's order, each as name, newline, number.
        assertEquals(listOf("An\n0901234567", "Binh\n0912345678"), (0 until list.adapter.count).map { list.adapter.getItem(it) })

        // Row 1 is Binh, so the result carries 0912345678.
        shadowOf(list).performItemClick(1)
        assertEquals(true, picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // Delivers the picker's result to MainActivity as the answer to its original request.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The returned number becomes the phoneNumber query of the top-up page on the fixed store
        // origin.
        assertEquals("https://www.storeapp.example/top-up/topup_mobile?phoneNumber=0912345678", main.loadedUrl)
    }
}
