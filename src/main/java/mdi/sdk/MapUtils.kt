package mdi.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import org.json.JSONArray

/**
 * A utility class that provides helper methods for map manipulation.
 */
object MapUtils {

    /**
     * Adds a trimmed key-value pair to the given map.
     * If both key and value are null, the method exits early.
     * Handles exceptions silently.
     */
    @Synchronized
    fun putTrimmedEntry(key: String?, value: Any?, map: MutableMap<String, Any?>) {
        // Only the both-null case exits. A null key alone becomes the key "null", and a null value
        // alone becomes the value "null".
        if (key == null && value == null) return

        try {
            // Trim the key string
            val s = key.toString()
            var start = 0
            var end = s.length - 1
            var startedTrimming = false

            while (start <= end) {
                val index = if (startedTrimming) end else start
                // Any char up to ' ' counts as whitespace, as in String.trim: "  isRooted\n"
                // becomes "isRooted".
                val isWhitespace = s[index] <= ' '
                if (!startedTrimming) {
                    if (!isWhitespace) startedTrimming = true else start++
                } else {
                    if (!isWhitespace) break else end--
                }
            }

            val trimmedKey = s.subSequence(start, end + 1).toString()

            // Trim the value string
            val vValue = value.toString()
            start = 0
            end = vValue.length - 1
            startedTrimming = false

            while (start <= end) {
                val index = if (startedTrimming) end else start
                val isWhitespace = vValue[index] <= ' '
                if (!startedTrimming) {
                    if (!isWhitespace) startedTrimming = true else start++
                } else {
                    if (!isWhitespace) break else end--
                }
            }

            val trimmedValue = vValue.subSequence(start, end + 1).toString()

            // Skip if trimmed key is empty
            if (trimmedKey.isEmpty()) return

            // A key that is blank after trimming has already returned. Values are always stored as
            // strings, and an existing entry under the same key is replaced.
            map[trimmedKey] = trimmedValue
        } catch (t: Throwable) {
            // ignore any exception
        }
    }

    /**
     * Each entry becomes a two-element array, so {"a"=1} gives [["a",1]] and an empty map gives
     * [].
     */
    @JvmStatic
    fun toJsonArray(map: Map<*, *>): JSONArray {
        val result = JSONArray()

        for ((key, value) in map) {
            val entry = JSONArray()
            entry.put(key)
            entry.put(value)
            result.put(entry)
        }

        return result
    }

    /**
     * Merge a list of string with a specified separator
     */
    fun joinWithSeparator(separator: String, list: List<String>): String {
        val output = StringBuilder()
        // The separator goes only between items: ["a","b"] with ", " gives "a, b", and an empty
        // list gives "".
        for (i in list.indices) {
            output.append(list[i])
            if (i != list.size - 1) {
                output.append(separator)
            }
        }
        return output.toString()
    }

    /**
     * Check if a permission was granted. Supports regular permissions.
     *
     * @return `true` if the calling process was granted the permission, else `false`
     */
    fun hasPermission(context: Context?, permissionName: String): Boolean {
        // A null context is reported as not granted.
        if (context == null) {
            return false
        }
        // The check is made against this process's own pid and uid.
        val result = context.checkPermission(
                permissionName,
                Process.myPid(),
                Process.myUid()
        )
        return result == PackageManager.PERMISSION_GRANTED
    }
}
