/*
 * Lets the user pick a phone number from the device's contacts and returns it to whoever started
 * the screen. onCreate titles the screen from EXTRA_TITLE, then lists the contacts at once if
 * READ_CONTACTS is held, or asks for it. The answer comes back through onRequestPermissionsResult,
 * which lists them only on a grant. showContacts keeps one list that backs both the rows and the
 * click, so a row's position is its index in that list.
 */
package vn.co.fennovo.sharkmarket.features.main.contactlist

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import mainscreen.BaseActivity
import vn.co.fennovo.sharkmarket.R

/** Lists the phone's contacts; a tap returns the contact's number as extra "MESSAGE". */
class ContactListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_list)
        title = intent.getStringExtra(EXTRA_TITLE)
        // Without a grant the list stays empty until the answer arrives; a denial leaves it empty
        // with the screen still open.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) showContacts()
        else ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_READ_CONTACTS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull covers an empty result, which comes when the request is interrupted.
        // Anything but a grant for this request code does nothing.
        if (requestCode == REQUEST_READ_CONTACTS && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) showContacts()
    }

    private fun showContacts() {
        val contacts = mutableListOf<Pair<String, String>>()
        // One row per phone number, ordered by display name, so a contact with two numbers shows
        // twice. A null cursor leaves the list empty, and use closes the cursor.
        contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, Phone.DISPLAY_NAME)?.use {
            // Null columns become empty strings rather than the text null.
            while (it.moveToNext()) contacts += it.getString(0).orEmpty() to it.getString(1).orEmpty()
        }
        val list = findViewById<ListView>(R.id.contactList)
        // E.g. contact An with 0901234567 becomes the row "An\n0901234567".
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, contacts.map { "${it.first}\n${it.second}" })
        // position indexes contacts directly, since the adapter was built from that same list in
        // the same order.
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra("MESSAGE", contacts[position].second))
            finish()
        }
    }

    companion object {
        /**
         * Key under which callers pass the picker's title.
         */
        const val EXTRA_TITLE = "contactBookTitle"
        /**
         * Request code that onRequestPermissionsResult matches; other codes are ignored.
         */
        private const val REQUEST_READ_CONTACTS = 1
    }
}
