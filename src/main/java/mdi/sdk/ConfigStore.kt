/*
 * Persists SDK state in the "mdisdk_preferences" shared preferences file: options, remote config,
 * device token, a backlog of up to five payloads, and storage and SDK version markers. Stored
 * strings go through TextCipher.shift with +27 on write and -27 on read, so each reader must use
 * the matching negative shift. Every access to that file runs under the instance's lock. JVM locks
 * are reentrant, so saveOptions can call loadOptions and loadPayloadBacklog can call
 * clearPayloadBacklog while holding it. start migrates old storage and saves options, then on a
 * worker thread clears the backlog if the stored SDK version differs before recording the current
 * one.
 */
package mdi.sdk

import android.content.Context

import com.caltenor.ai.mdisdk.MobileIntelligence
import com.caltenor.ai.mdisdk.Options
import com.caltenor.ai.mdisdk.PayloadBacklogReadType
import com.caltenor.ai.mdisdk.PayloadBacklogWriteType
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.stream.JsonWriter

import java.io.IOException
import java.io.StringWriter
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.LazyThreadSafetyMode

/**
 * This singleton stores options, config, device token and payload backlog in shared preferences.
 */
class ConfigStore {

    /**
     * Because the lock belongs to the instance, only callers going through the one instance from
     * getInstance share it.
     */
    @JvmField
    val lock = Any()

    /**
     * Save options to shared preferences.

     * @param context Android context
     * @param options Options object
     */
    fun saveOptions(context: Context, options: Options) {
        synchronized(lock) {
            try {
                // Clear the device token if no options are stored yet or the environment changed
                val optionsFromPrefs = loadOptions(context)
                // Null covers both nothing stored yet and stored options that failed to load; in
                // either case, as on an environment change, the device token entry is overwritten
                // before the new options are saved.
                if (optionsFromPrefs == null || optionsFromPrefs.environment != options.environment) {
                    // Remove device token
                    val prefs = context.getSharedPreferences("mdisdk_preferences", 0)
                    prefs?.edit()?.putString("daawerbUUmdbrhu", TextCipher.shift("", 27))?.apply()
                }
                val prefs = context.getSharedPreferences("mdisdk_preferences", 0)
                if (prefs != null) {
                    val editor = prefs.edit()
                    val mapper = Gson()
                    // Options are stored as Gson JSON shifted by 27; loadOptions reverses both
                    // steps in the opposite order.
                    val optionsJson = mapper.toJson(options)
                    editor.putString("vviisJJl12223aa6", TextCipher.shift(optionsJson, 27))
                    editor.apply()
                }
            } catch (t: Throwable) {
                MobileIntelligence.reportError(t)
            }
        }
    }

    /**
     * Load options from shared preferences.

     * @param context Android context
     */
    fun loadOptions(context: Context): Options? {
        synchronized(lock) {
            try {
                val prefs = context.getSharedPreferences("mdisdk_preferences", 0)
                // Returns null when no options were saved or when reading or parsing fails, the
                // failure being reported rather than thrown.
                val optionsJson = prefs?.getString("vviisJJl12223aa6", null)
                if (optionsJson != null) {
                    val mapper = Gson()
                    return mapper.fromJson(TextCipher.shift(optionsJson, -27), Options::class.java)
                }
            } catch (t: Throwable) {
                MobileIntelligence.reportError(t)
            }
        }
        return null
    }

    /**
     * Load payload backlog from shared preferences.

     * @param context Android context
     */
    fun loadPayloadBacklog(context: Context): ArrayList<String>? {
        synchronized(lock) {
            try {
                val prefs = context.getSharedPreferences("mdisdk_preferences", 0) ?: return null
                val payloadJson = prefs.getString("xxdrrEpp6re38", null) ?: return null
                try {
                    val mapper = Gson()
                    // The backlog is one JSON array of strings, each string itself the JSON of one
                    // payload map written by addPayloadBacklog.
                    return mapper.fromJson(TextCipher.shift(payloadJson, -27), PayloadBacklogReadType().type)
                } catch (e: Throwable) {
                    // Clear payload backlog if error is caught
                    clearPayloadBacklog(context)
                }
            } catch (t: Throwable) {
                MobileIntelligence.reportError(t)
            }
        }
        return null
    }

    /**
     * Check version of the SDK and clear the payload backlog if it changed.

     * @param context Android context
     */
    fun checkVersion(context: Context?) {
        if (context == null) return
        synchronized(lock) {
            val prefs = context.getSharedPreferences("mdisdk_preferences", 0)
            if (prefs != null) {
                val version = prefs.getString("asalksjd3212aa", null)
                // Any stored version other than "1.3.0", including none at all, drops the backlog
                // so payloads saved under another SDK version are not kept.
                if (version == null || version != "1.3.0") {
                    clearPayloadBacklog(context)
                }
            }
        }
    }

    /**
     * Migrate stored preferences to the current storage version.

     * @param context Android context
     */
    fun migrateStorage(context: Context) {
        synchronized(lock) {
            try {
                val prefs = context.getSharedPreferences("mdisdk_preferences", 0) ?: return
                // A missing marker reads as 0; the steps below move 0 or 1 to 2, and a stored 2
                // leaves everything untouched.
                var version = prefs.getInt("zdkJKOYRHkmkjhj", 0)
                if (version == 0) {
                    // This migration step removes obsolete entries from our SharedPreferences file.
                    val edit = prefs.edit()
                    edit.remove("kdjdriMMMjdurIII")
                    edit.remove("someSharedPreferences3")
                    // commit writes synchronously, so the new marker is on disk before the method
                    // continues.
                    edit.putInt("zdkJKOYRHkmkjhj", 2)
                    edit.commit()

                    // Clear the legacy "mdisdk" preferences.
                    val oldSharedPreferences = context.getSharedPreferences("mdisdk", 0)
                    val oldSharedPreferencesEdit = oldSharedPreferences.edit()
                    oldSharedPreferencesEdit.clear()
                    oldSharedPreferencesEdit.commit()

                    // Setting the local variable to 2 skips the version-1 branch, so values that
                    // were never stored in that form are not rewritten.
                    version = 2
                }
                // Version-1 values are decoded with rotateText and re-encoded with
                // TextCipher.shift(+27), the form the loaders here read; the backlog is dropped
                // instead of converted.
                if (version == 1) {
                    val deviceToken = prefs.getString("daawerbUUmdbrhu", null)
                    val deviceTokenString = if (deviceToken != null) rotateText(deviceToken) else null
                    val optionsString = prefs.getString("vviisJJl12223aa6", null)
                    val optionsEncoded = if (optionsString != null) rotateText(optionsString) else null
                    val configString = prefs.getString("ueuerfgvtgTTJHgerf", null)
                    val configEncoded = if (configString != null) rotateText(configString) else null

                    val edit = prefs.edit()
                    edit.remove("xxdrrEpp6re38")
                    if (deviceTokenString != null) {
                        edit.putString("daawerbUUmdbrhu", TextCipher.shift(deviceTokenString, 27))
                    }
                    if (optionsEncoded != null) {
                        edit.putString("vviisJJl12223aa6", TextCipher.shift(optionsEncoded, 27))
                    }
                    if (configEncoded != null) {
                        edit.putString("ueuerfgvtgTTJHgerf", TextCipher.shift(configEncoded, 27))
                    }
                    edit.putInt("zdkJKOYRHkmkjhj", 2)
                    edit.commit()
                }
            } catch (t: Throwable) {
                MobileIntelligence.reportError(t)
            }
        }
    }

    /**
     * Starts up ConfigStore

     * @param context Android context
     */
    fun start(context: Context, options: Options) {
        // getAndSet lets start run once per process; a failure below resets the flag so a later
        // call can try again.
        if (started.getAndSet(true)) {
            return
        }
        try {
            // Migrate storage
            getInstance().migrateStorage(context)

            // Store options
            saveOptions(context, options)

            // Check version
            val worker = Executors.newSingleThreadExecutor()
            // checkVersion must run before the new version is written, otherwise it would always
            // see "1.3.0" and never clear an older backlog.
            worker.execute {
                try {
                    checkVersion(context)

                    // Update the current version
                    synchronized(lock) {
                        val prefs = context.getSharedPreferences("mdisdk_preferences", 0)
                        prefs?.edit()?.putString("asalksjd3212aa", "1.3.0")?.apply()
                    }
                } catch (t: Throwable) {
                    MobileIntelligence.reportError(t)
                }
            }
            // shutdown lets the queued task finish and then frees the worker thread; the version
            // update may still be running when start returns.
            worker.shutdown()
        } catch (e: Throwable) {
            started.set(false)
            MobileIntelligence.reportError(e)
        }
    }

    /**
     * Add a payload to the persistent backlog

     * @param context Android context
     */
    fun addPayloadBacklog(context: Context, data: Map<*, *>?) {
        synchronized(lock) {
            try {
                var backlog = loadPayloadBacklog(context)
                if (backlog == null) {
                    backlog = ArrayList()
                }

                // Limit to 5 payloads per backlog
                if (backlog.size < 5) {
                    backlog.add(Gson().toJson(data))
                    val mapper = Gson()
                    val backlogType = PayloadBacklogWriteType().type
                    val stringWriter = StringWriter()
                    try {
                        val jsonWriter = JsonWriter(stringWriter)
                        // Null fields are left out of the stored array.
                        jsonWriter.serializeNulls = false
                        mapper.toJson(backlog, backlogType, jsonWriter)
                    } catch (e: IOException) {
                        // Serialising to a StringWriter is wrapped so an IOException surfaces as
                        // JsonIOException, which the outer catch reports.
                        throw JsonIOException(e)
                    }
                    val backlogJson = stringWriter.toString()
                    val prefs = context.getSharedPreferences("mdisdk_preferences", 0)
                    prefs?.edit()?.putString("xxdrrEpp6re38", TextCipher.shift(backlogJson, 27))?.apply()
                }
            } catch (t: Throwable) {
                MobileIntelligence.reportError(t)
            }
        }
    }

    /**
     * Clear backlog
     */
    fun clearPayloadBacklog(context: Context) {
        synchronized(lock) {
            try {
                val prefs = context.getSharedPreferences("mdisdk_preferences", 0)
                // A second entry is removed in the same edit as the backlog key.
                prefs?.edit()?.remove("xxdrrEpp6re38")?.remove("someSharedPreferences2")?.apply()
            } catch (t: Throwable) {
                MobileIntelligence.reportError(t)
            }
        }
    }

    /**
     * Save latest config

     * @param context Android context
     */
    fun saveConfig(context: Context, configString: String) {
        synchronized(lock) {
            val prefs = context.getSharedPreferences("mdisdk_preferences", 0)
            // In one edit, the shifted config is saved together with the save time in epoch
            // milliseconds and the integer 90, each under its own key.
            prefs?.edit()?.putString("ueuerfgvtgTTJHgerf", TextCipher.shift(configString, 27))?.putLong("qqweyhhYYasdrNN", System.currentTimeMillis())?.putInt("447xdDDrhJJjddD", 90)?.apply()
        }
    }

    /**
     * Save device token
     */
    fun saveDeviceToken(context: Context, deviceToken: String) {
        synchronized(lock) {
            val prefs = context.getSharedPreferences("mdisdk_preferences", 0)
            prefs?.edit()?.putString("daawerbUUmdbrhu", TextCipher.shift(deviceToken, 27))?.apply()
        }
    }

    /**
     * Retrieves device token
     */
    fun loadDeviceToken(context: Context): String {
        synchronized(lock) {
            val prefs = context.getSharedPreferences("mdisdk_preferences", 0)
            // A missing token reads as empty and is returned as is; otherwise the stored text is
            // shifted back by 27.
            val token = prefs?.getString("daawerbUUmdbrhu", "") ?: ""
            if (token.length == 0) {
                return ""
            } else {
                return TextCipher.shift(token, -27)
            }
        }
    }

    companion object {
        /**
         * Shared by all instances; set by start and reset only when start fails.
         */
        @JvmField
        val started = AtomicBoolean(false)

        // Rotate letters back by 27 positions (similar to rot13)
        @JvmStatic
        fun rotateText(text: String): String {
            // Used only by the version-1 migration. A shift of 27 equals a shift of 1 in a
            // 26-letter alphabet, so each letter moves back one place within its case. For
            // example, 'b' gives (1 - 27) % 26 = 0, which is 'a', and 'a' gives -1, corrected to
            // 25, which is 'z'. Non-letters pass through unchanged.
            val shift = 27
            val builder = StringBuilder()
            for (i in 0 until text.length) {
                val ch = text[i]
                if (Character.isLetter(ch)) {
                    val startCodePoint = if (Character.isLowerCase(ch)) 'a'.toInt() else 'A'.toInt()
                    val currentCodePoint = ch.toInt()
                    // Kotlin's % keeps the dividend's sign, so negative results are moved into
                    // 0..25 below.
                    var transformed = (currentCodePoint - startCodePoint - shift) % 26
                    if (transformed < 0) {
                        transformed += 26
                    }
                    builder.append((startCodePoint + transformed).toChar())
                } else {
                    builder.append(ch)
                }
            }
            return builder.toString()
        }

        /**
         * SYNCHRONIZED mode builds the instance at most once even when threads race on first
         * access.
         */
        @JvmField
        val lazyInstance: Lazy<ConfigStore> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ConfigStore()
        }

        @JvmStatic
        fun getInstance(): ConfigStore {
            return lazyInstance.value
        }
    }
}
