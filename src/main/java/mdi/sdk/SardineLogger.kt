/*
 * Gates Android log calls, all under the tag "SardineSDK", on the mutable level field. A message
 * is written only when level is at or above the threshold for its kind.
 */
package mdi.sdk

import android.util.Log
import com.caltenor.ai.mdisdk.SardineLogLevel

object SardineLogger {
  /**
   * Starts at INFO, and callers may change it at any time.
   */
  var level = SardineLogLevel.INFO.level

  fun debug(message: String) {
    if (level >= SardineLogLevel.DEBUG.level) {
      Log.d("SardineSDK", message)
    }
  }

  @JvmStatic
  fun error(message: String) {
    if (level >= SardineLogLevel.ERROR.level) {
      Log.e("SardineSDK", message)
    }
  }

  @JvmStatic
  fun verbose(message: String) {
    if (level >= SardineLogLevel.VERBOSE.level) {
      Log.v("SardineSDK", message)
    }
  }

  /**
   * Only the exception's message is appended after a space, and the stack trace is not logged.
   */
  fun errorWithCause(message: String, exception: Throwable) {
    if (level >= SardineLogLevel.ERROR.level) {
      Log.e("SardineSDK", "$message ${exception.message}")
    }
  }
}
