package mdi.sdk

import android.content.Context
import android.content.SharedPreferences
import com.caltenor.ai.mdisdk.Options
import java.util.concurrent.Callable

class ConfigLoadTask(val appContext: Context, val options: Options, val fallback: ConfigFetcher) :
    Callable<RemoteConfig?> {

    override fun call(): RemoteConfig? {
        var cache = ""
        var version = 0
        var expiration = 0L


        // All three values are read together under the shared lock.
        ConfigStore.getInstance().lock.let { key ->
            synchronized(key) {
                val pref : SharedPreferences= appContext.getSharedPreferences("mdisdk_preferences", Context.MODE_PRIVATE)
                version = pref.getInt("447xdDDrhJJjddD", 0)
                expiration = pref.getLong("qqweyhhYYasdrNN", 0)
                cache = TextCipher.shift(pref.getString("ueuerfgvtgTTJHgerf", "") ?: "", -27)
            }
        }
        val compare = System.currentTimeMillis() - expiration

        // The cache is used only when the stored version is 90 and under 86,400,000 ms (24 h) has
        // passed since the stored time. A missing entry reads as version 0 and always refetches.
        return if (90 == version && compare < 86400000L) {
            try {
                ConfigFetcher.parseConfig(cache)
            } catch (e: Throwable) {
                ConfigFetcher.fetchConfig(appContext, options, fallback)
            }

        } else {
            ConfigFetcher.fetchConfig(appContext, options, fallback)

        }
    }

}
