/*
 * A WebChromeClient that keeps the activity it was given and overrides nothing.
 */
package app.webauth

import android.app.Activity
import android.webkit.WebChromeClient

class MainChromeClient(private val activity: Activity) : WebChromeClient()
