/*
 * Asks for a session key by POSTing the client ID as JSON to the session-keys endpoint. A 200 body
 * is parsed with Gson into SardineSessionKey. Any other status, or an Exception, gives null.
 */
package mdi.sdk

import com.caltenor.ai.mdisdk.Options
import com.caltenor.ai.mdisdk.SardineSessionKey
import com.caltenor.ai.mdisdk.UrlBuilder
import com.google.gson.Gson
import java.net.HttpURLConnection
import org.json.JSONObject

internal suspend fun fetchSessionKey(options: Options): SardineSessionKey? {
  return try {
    val url = "${UrlBuilder.buildApiHost(options)}/v1/session-keys"
    val payload = JSONObject().apply { put("clientID", options.clientID) }.toString()
    val response = HttpRequests.post(url, payload, options.clientID)

    if (response.statusCode == HttpURLConnection.HTTP_OK) {
      Gson().fromJson(response.body, SardineSessionKey::class.java)
    } else {
      null
    }
  } catch (e: Exception) {
    // Only Exception is caught, so Errors still propagate to the caller.
    e.printStackTrace()
    null
  }
}
