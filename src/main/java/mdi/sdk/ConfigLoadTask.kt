/*
 * Returns the remote configuration, preferring a cached copy from shared preferences when it
 * carries version 90 and is less than a day old. Otherwise it fetches through
 * ConfigFetcher.fetchConfig. A cached copy that fails to parse also falls back to a fetch.
 */
package mdi.sdk

import android.content.Context
import android.content.SharedPreferences
import com.caltenor.ai.mdisdk.Options
import java.util.concurrent.Callable

class ConfigLoadTask(val appContext: Context, val options: Options, val fetcher: ConfigFetcher) :
    Callable<RemoteConfig?> {

    override fun call(): RemoteConfig? {
        var cache = ""
        var version = 0
        var savedAt = 0L


        // All three values are read together under the shared lock.
        ConfigStore.getInstance().lock.let { lock ->
            synchronized(lock) {
                val pref : SharedPreferences= appContext.getSharedPreferences("mdisdk_preferences", Context.MODE_PRIVATE)
                version = pref.getInt("447xdDDrhJJjddD", 0)
                savedAt = pref.getLong("qqweyhhYYasdrNN", 0)
                cache = TextCipher.shift(pref.getString("ueuerfgvtgTTJHgerf", "") ?: "", -27)
            }
        }
        val age = System.currentTimeMillis() - savedAt

        // 86400000 ms is 24 hours. With no saved timestamp, savedAt is 0, so age is the whole
        // epoch time and the cache is skipped.
        return if (90 == version && age < 86400000L) {
            try {
                ConfigFetcher.parseConfig(cache)
            } catch (e: Throwable) {
                ConfigFetcher.fetchConfig(appContext, options, fetcher)
            }

        } else {
            ConfigFetcher.fetchConfig(appContext, options, fetcher)

        }
    }

}
