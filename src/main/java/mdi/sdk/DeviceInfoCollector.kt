/*
 * Fills DeviceInfoCollector's shared value map with locale, identifier, app, OS and debugging
 * signals, mostly one putValue call per key, and calls DeviceInfoCollector's own collectors for
 * ringtone, signatures, advertising id, boot time, accessibility, permissions and app directory.
 * The steps run in sequence on the calling coroutine. When a package lookup throws, the error is
 * reported through MobileIntelligence.reportError and an empty string is stored, so the key is
 * still written.
 */
package mdi.sdk

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.database.Cursor
import android.os.Build
import android.os.Debug
import com.caltenor.ai.mdisdk.DeviceInfoCollector
import com.caltenor.ai.mdisdk.MobileIntelligence
import java.util.Locale
import java.util.TimeZone

internal suspend fun collectDeviceInfo(context: Context) {
  DeviceInfoCollector.putValue(Locale.getDefault().country, "country")
  DeviceInfoCollector.putValue(DeviceInfoCollector.getLanguageTag(), "language")
  DeviceInfoCollector.putValue(TimeZone.getDefault().id, "timezone")
  DeviceInfoCollector.putValue(DeviceInfoCollector.getAndroidId(context), "androidId")

  DeviceInfoCollector.putValue("1.3.0", "sdkVersion")
  DeviceInfoCollector.putValue("release", "sdkType")
  DeviceInfoCollector.putValue(
    try {
      context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (t: Throwable) {
      MobileIntelligence.reportError(t)
      ""
    },
    "appVersion",
  )

  DeviceInfoCollector.putValue(
    try {
      context.packageManager.getPackageInfo(context.packageName, 0).packageName
    } catch (t: Throwable) {
      MobileIntelligence.reportError(t)
      ""
    },
    "appName",
  )
  DeviceInfoCollector.putValue(Build.VERSION.SDK_INT, "osVersion")
  DeviceInfoCollector.putValue(System.getProperty("http.agent"), "userAgent")
  DeviceInfoCollector.putValue(
    DeviceInfoCollector.getInstallerPackageName(context),
    "installerPackageName",
  )

  val GSF_ID_URI = Uri.parse("content://com.google.android.gsf.gservices")
  val GSF_ID_KEY = "android_id"
  var cursor: Cursor? = null
  try {
    // The Google services provider is queried with the key as selection arguments, and the id is
    // read from the second column of the first row. A SecurityException is ignored silently. Any
    // other failure, including a value that is not a decimal number, is reported instead.
    cursor = context.contentResolver.query(GSF_ID_URI, null, null, arrayOf(GSF_ID_KEY), null)
    if (cursor != null && (cursor.moveToFirst() && cursor.columnCount >= 2)) {
      val value = cursor.getString(1)
      if (value != null) {
        // This writes to dataMap directly rather than through putValue, so it takes the
        // DeviceInfoCollector lock itself. The decimal value is stored in hex, so "255" becomes
        // "ff".
        synchronized(DeviceInfoCollector) {
          MapUtils.putTrimmedEntry(
            "gsfId",
            value.toLong().toString(16),
            DeviceInfoCollector.dataMap,
          )
        }
      }
    }
  } catch (e: SecurityException) { // ignore
  } catch (t: Throwable) {
    MobileIntelligence.reportError(t)
  } finally {
    // The cursor is closed on every path, including after an ignored SecurityException.
    cursor?.close()
  }

  DeviceInfoCollector.collectRingtone(context)

  // Reads the debuggable flag from the application's own manifest info, not from the device.
  val isDebugEnabled = (context.applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
  DeviceInfoCollector.putValue(isDebugEnabled, "debuggable")
  DeviceInfoCollector.putValue(Debug.isDebuggerConnected(), "detectDebugger")

  // Thread CPU time is measured around a busy loop of 1,000,000 increments. If the loop takes at
  // least 10,000,000 ns (10 ms) of CPU, detectDebuggerSlowedThread is set. CPU time rather than
  // wall time is used, so time spent descheduled does not count.
  val before = Debug.threadCpuTimeNanos()
  run {
    var i = 0
    while (i < 1000000) {
      i++
    }
  }
  val slowedThread = Debug.threadCpuTimeNanos() - before >= 10000000L
  DeviceInfoCollector.putValue(slowedThread, "detectDebuggerSlowedThread")

  DeviceInfoCollector.collectSignatures(context)
  DeviceInfoCollector.fetchAdvertisingId(context)
  DeviceInfoCollector.collectBootTime()
  DeviceInfoCollector.collectAccessibility(context)
  DeviceInfoCollector.putValue(DeviceInfoCollector.isInstantApp(context), "isInstantApp")
  // The result of the external display check is stored under the key isScreenShareDetected.
  DeviceInfoCollector.putValue(
    DeviceInfoCollector.hasExternalDisplay(context),
    "isScreenShareDetected",
  )
  DeviceInfoCollector.collectPermissions(context)
  DeviceInfoCollector.putAppDirectory(context)
}
