/*
 * Fetches the remote configuration by posting a short JSON description of the client to the config
 * endpoint, stores the raw response through ConfigStore and turns it into a RemoteConfig.
 * fetchConfig handles the network step, and parseConfig handles the JSON step. Both fall back to a
 * default RemoteConfig on a non-200 status or a thrown error, so callers get a RemoteConfig rather
 * than an exception.
 */
package mdi.sdk

import android.content.Context

import com.caltenor.ai.mdisdk.Options
import com.caltenor.ai.mdisdk.UrlBuilder

import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject

object ConfigFetcher {

    @JvmStatic
    fun fetchConfig(context: Context, options: Options, fetcher: ConfigFetcher): RemoteConfig {
        try {
            // The request body carries the platform, the SDK version string and the client ID,
            // e.g. {"platform":"android","version":"1.3.0","clientID":...}.
            val config = JSONObject()
            config.put("platform", "android")
            config.put("version", "1.3.0")
            config.put("clientID", options.clientID)
            val configEndpoint = UrlBuilder.buildConfigUrl(options)
            val response = HttpRequests.post(configEndpoint, config.toString(), options.clientID)
            if (response.statusCode == HttpURLConnection.HTTP_OK) {
                val configString = response.body
                // The raw body is persisted before parsing, so it is stored even when parseConfig
                // then falls back to the default.
                ConfigStore.getInstance().saveConfig(context, configString)
                SardineLogger.debug("successfully fetched remote config")
                return parseConfig(configString)
            } else {
                SardineLogger.error("error while fetching config: ${response.statusCode}")
                // Any status other than 200 yields the fixed default error-reporting URL with
                // netstat use turned off.
                return RemoteConfig("https://<ORG_ID>.ingest.sentry.io/api/<PROJECT_ID>/store/?sentry_key=<SENTRY_KEY>", false)
            }

        } catch (e: JSONException) {
            SardineLogger.errorWithCause("unexpected json error", e)
            return RemoteConfig("https://<ORG_ID>.ingest.sentry.io/api/<PROJECT_ID>/store/?sentry_key=<SENTRY_KEY>", false)
        } catch (e: Throwable) {
            SardineLogger.errorWithCause("error while fetching config", e)
            return RemoteConfig("https://<ORG_ID>.ingest.sentry.io/api/<PROJECT_ID>/store/?sentry_key=<SENTRY_KEY>", false)
        }
    }

    @JvmStatic
    fun parseConfig(configString: String): RemoteConfig {
        try {
            val config = JSONObject(configString)
            // Both keys are required; a missing key or a value of the wrong type throws
            // JSONException and returns the default below.
            val errorUrl = config.getString("errorReportingUrl")
            val useNetstat = config.getBoolean("useNetstat")
            return RemoteConfig(errorUrl, useNetstat)
        } catch (e: JSONException) {
            SardineLogger.errorWithCause("unexpected json error", e)
            return RemoteConfig("https://<ORG_ID>.ingest.sentry.io/api/<PROJECT_ID>/store/?sentry_key=<SENTRY_KEY>", false)
        }
    }
}
