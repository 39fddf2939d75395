/*
 * Posts a push token to the store server as a one-field JSON object. Any failure, a non-2xx answer
 * included, becomes a debug log line.
 */
package data

import appconfig.AppBuildConfig
import logging.Logger
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class TokenRepository {
    /** Sends the push token to the store server; a failure is logged, never thrown. */
    fun sendRegistrationToken(token: String) {
        try {
            // Blocks the calling thread from connecting until the answer code is read.
            val connection = URL(AppBuildConfig.storeUrl + "/rest/V1/push/token").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // use closes the stream once the body is written; e.g. token abc is sent as
            // {"token":"abc"}.
            connection.outputStream.use { it.write(JSONObject().put("token", token).toString().toByteArray()) }
            // Reading responseCode waits for the answer. E.g. a 500 becomes IOException "HTTP
            // 500", which is caught below like any network error.
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
        } catch (e: Exception) {
            Logger.debug("TokenRepository", "sendRegistrationToken failed: $e")
        }
    }
}
