/*
 * Forwards debug lines to Android's Log only in debug builds; log is another name for debug.
 */
package logging

import android.util.Log
import appconfig.AppBuildConfig

object Logger {
    const val TAG = "SharkMarket"
    val isEnabled = AppBuildConfig.IS_BUILD_DEBUG

    fun debug(tag: String, msg: String) {
        if (isEnabled) Log.d(tag, msg)
    }

    fun log(tag: String, msg: String) = debug(tag, msg)
}
