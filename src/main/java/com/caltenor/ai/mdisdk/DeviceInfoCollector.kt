/*
 * Keeps the session's device data in one shared map and supplies the steps that fill it. The
 * collect* methods, and also fetchAdvertisingId, putAppDirectory and startDetection, write keys
 * through putValue; the get*, is* and has* methods only return a value to their caller. Each step
 * runs inside guarded, so a thrown error goes to MobileIntelligence.reportError and the step
 * yields its fallback (Unit, null, false or "") instead of ending the collection. Every write
 * takes the object's lock, the same one DataSubmitter holds while it copies or clears dataMap.
 * startCollection starts, once, the monitors whose records other collectors read.
 */
package com.caltenor.ai.mdisdk

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.hardware.input.InputManager
import android.media.MediaCodecList
import android.media.MediaDrm
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import java.io.File
import java.net.Inet6Address
import java.net.NetworkInterface
import java.security.MessageDigest
import java.security.Security
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import mdi.sdk.AudioDeviceHelper
import mdi.sdk.CameraDeviceScanner
import mdi.sdk.DataDirInfo
import mdi.sdk.EmulatorNetworkCheck
import mdi.sdk.FridaDetector
import mdi.sdk.MapUtils
import mdi.sdk.MemoryStorageUtil
import mdi.sdk.PermissionScanner
import mdi.sdk.PhoneCallTracker
import mdi.sdk.ThermalStatusMonitor
import org.json.JSONArray
import org.json.JSONObject

/**
 * The device data of the session. The collectors of mdi.sdk (collectDeviceInfo,
 * collectNetworkSignals, collectEnvironment, collectAppState and DeviceDataCollector) write it
 * through putValue and the collect* steps here. A step that fails is reported and leaves its keys
 * out; the next step still runs.
 */
object DeviceInfoCollector {
  /**
   * A plain HashMap that several threads write, so every access has to hold
   * synchronized(DeviceInfoCollector): putValue takes that lock here, and DataSubmitter takes it
   * to snapshot and to clear the map.
   */
  @JvmField
  val dataMap: MutableMap<String, Any?> = HashMap()

  /** "advertisingId" and "limitAdTracking", once fetchAdvertisingId found them. */
  @JvmField
  val advertisingInfo = HashMap<String, Any?>()

  /**
   * Turned to true by the first startCollection call and never turned back here, so the monitors
   * start at most once.
   */
  val monitorsStarted = AtomicBoolean()

  /** Values are stored as trimmed text; an existing key is replaced. */
  fun putValue(value: Any?, key: String) {
    // Holding the object's lock makes each write atomic with respect to DataSubmitter's copy, so a
    // snapshot never sees a half-updated HashMap.
    synchronized(this) {
      MapUtils.putTrimmedEntry(key, value, dataMap)
    }
  }

  /**
   * Inline, so a step's block can leave early with return@guarded and give its own result.
   * Catching Throwable rather than Exception also turns errors such as a missing method on an
   * older platform into the fallback.
   */
  private inline fun <T> guarded(fallback: T, block: () -> T): T {
    return try {
      block()
    } catch (t: Throwable) {
      MobileIntelligence.reportError(t)
      fallback
    }
  }

  /**
   * Two lower-case hex digits per byte; a negative byte is formatted unsigned, so -1 becomes "ff"
   * and 10 becomes "0a".
   */
  private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

  /** The sticky battery broadcast; a null receiver only reads it. */
  private fun batteryIntent(context: Context): Intent? =
    context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

  /**
   * Starts the monitors whose records the collection reads: call states, thermal states, cameras
   * and audio devices. Camera callbacks need a looper thread, so from a thread without one they
   * start on the main thread. They start once per process; later collections only read their
   * records.
   */
  fun startCollection(context: Context) {
    // compareAndSet lets only the first caller through, even when two threads call at the same
    // moment.
    if (!monitorsStarted.compareAndSet(false, true)) return
    // Only the audio and thermal steps are wrapped in guarded; a throw from PhoneCallTracker or
    // CameraDeviceScanner ends the Runnable before the later steps.
    val start = Runnable {
      PhoneCallTracker.start(context)
      CameraDeviceScanner.startMonitoring(context)
      guarded(Unit) { AudioDeviceHelper.init(context) }
      guarded(Unit) {
        ThermalStatusMonitor.registerThermalListener(
          context.getSystemService(Context.POWER_SERVICE) as PowerManager
        )
      }
    }
    // A thread that has a looper runs the starts inline. Otherwise the post returns at once, and
    // the monitors start only when the main thread next works through its queue.
    if (Looper.myLooper() != null) {
      start.run()
    } else {
      Handler(Looper.getMainLooper()).post(start)
    }
  }

  /**
   * A BCP 47 tag such as "en-US" for the default locale.
   */
  fun getLanguageTag(): String = Locale.getDefault().toLanguageTag()

  @JvmStatic
  fun getAndroidId(context: Context): String? = guarded(null) {
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
  }

  /** The store that installed the app, null when it was side-loaded. */
  fun getInstallerPackageName(context: Context): String? = guarded(null) {
    // From Android 11 the installer comes from getInstallSourceInfo; older versions use the older
    // PackageManager call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
    } else {
      context.packageManager.getInstallerPackageName(context.packageName)
    }
  }

  fun collectRingtone(context: Context) = guarded(Unit) {
    val uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
    // With no default ringtone set, "" is stored, so the key is still present.
    putValue(uri?.toString() ?: "", "ringtone")
  }

  /** SHA-256 of each certificate that signed the app, in hex. */
  fun collectSignatures(context: Context) = guarded(Unit) {
    val pm = context.packageManager
    // From Android 9 the signers come from signingInfo; a null signingInfo yields null, and an
    // empty array is stored.
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        .signingInfo?.apkContentsSigners
    } else {
      pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
    }
    val digests = JSONArray()
    // A new digest object per certificate; each SHA-256 digest is 32 bytes, which hex turns into
    // 64 characters.
    signatures?.forEach { digests.put(hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()))) }
    putValue(digests, "signatures")
  }

  /**
   * Google Play services' ad-id client, looked up by reflection: an app without Play services
   * has no id and nothing is reported. The client refuses the main thread.
   */
  fun fetchAdvertisingId(context: Context) = guarded(Unit) {
    // A missing class is caught here, not in guarded, so nothing is stored and no error is
    // reported.
    val client = try {
      Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
    } catch (e: ClassNotFoundException) {
      return@guarded
    }
    // A static call, hence the null receiver. On the main thread the client throws, and guarded
    // reports the exception.
    val info = client.getMethod("getAdvertisingIdInfo", Context::class.java).invoke(null, context)
      ?: return@guarded
    // A null id is stored as "".
    val id = info.javaClass.getMethod("getId").invoke(info) as String? ?: ""
    val limited = info.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(info) as Boolean
    // Takes the same lock as putValue, so readers of advertisingInfo see the id and the flag
    // together.
    synchronized(this) {
      advertisingInfo["advertisingId"] = id
      advertisingInfo["limitAdTracking"] = limited
    }
    putValue(id, "advertisingId")
    putValue(limited, "limitAdTracking")
  }

  fun collectBootTime() = guarded(Unit) {
    // Wall-clock time minus time since boot gives the boot moment in epoch milliseconds, for
    // example 1,000,000 - 400,000 = 600,000. It shifts whenever the user changes the clock.
    putValue(System.currentTimeMillis() - SystemClock.elapsedRealtime(), "bootTime")
  }

  fun collectAccessibility(context: Context) = guarded(Unit) {
    val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    val services = JSONArray()
    // FEEDBACK_ALL_MASK matches every feedback type, so every enabled service is listed.
    am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
      .forEach { services.put(it.id) }
    putValue(am.isEnabled, "accessibilityEnabled")
    putValue(services, "accessibilityServices")
  }

  fun isInstantApp(context: Context): Boolean = guarded(false) {
    // Before Android 8 the && short-circuits to false without calling isInstantApp.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.packageManager.isInstantApp
  }

  /** A display besides the built-in one (cast, mirroring, HDMI) can show the app's screen. */
  fun hasExternalDisplay(context: Context): Boolean = guarded(false) {
    val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    // Any display whose id is not the default display's counts, so a single extra display is
    // enough for true.
    dm.displays.any { it.displayId != Display.DEFAULT_DISPLAY }
  }

  fun collectPermissions(context: Context) = guarded(Unit) {
    val scanner = PermissionScanner(context)
    putValue(
      JSONObject()
        .put("granted", JSONArray(scanner.getGrantedPermissions()))
        .put("denied", JSONArray(scanner.getDeniedPermissions())),
      "permissions",
    )
  }

  fun putAppDirectory(context: Context) = guarded(Unit) {
    putValue(DataDirInfo.getDataDirInfo(context), "appDirectory")
  }

  fun collectWifiInfo(context: Context) = guarded(Unit) {
    val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    putValue(wm.isWifiEnabled, "wifiEnabled")
    // Without connection info, only wifiEnabled is stored.
    val info = wm.connectionInfo ?: return@guarded
    putValue(info.ssid ?: "", "wifiSsid")
    putValue(info.bssid ?: "", "wifiBssid")
    putValue(info.rssi, "wifiRssi")
  }

  /** The proxy set for the active network as "host:port", "" when there is none. */
  fun getProxyInfo(context: Context): String = guarded("") {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Below Android 6 there is no defaultProxy to read, so the result is "". A proxy with host
    // "proxy" and port 8080 gives "proxy:8080".
    val proxy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) cm.defaultProxy else null
    if (proxy == null || proxy.host.isNullOrEmpty()) "" else proxy.host + ":" + proxy.port
  }

  /** The kind of VPN interface that is up (tun, ppp, pptp, ipsec, wg), "" when none is. */
  fun getTunnelInterfaceType(): String = guarded("") {
    // Interfaces are checked in the order the system lists them, and the first up one with a
    // matching prefix wins: "tun0" returns "tun".
    for (nif in NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()) {
      if (nif.isUp) {
        arrayOf("tun", "ppp", "pptp", "ipsec", "wg").firstOrNull { nif.name.startsWith(it) }
          ?.let { return@guarded it }
      }
    }
    ""
  }

  /** Local TCP ports in LISTEN state (0A) from /proc/net; Android 10+ hides them from apps. */
  fun collectOpenPorts() = guarded(Unit) {
    // A sorted set, so a port listed in both tcp and tcp6 is stored once and in ascending order.
    val ports = sortedSetOf<Int>()
    for (table in arrayOf("/proc/net/tcp", "/proc/net/tcp6")) {
      val file = File(table)
      if (!file.canRead()) continue
      // The first line of each table is its column header.
      file.readLines().drop(1).forEach { line ->
        val columns = line.trim().split(Regex("\\s+"))
        // Column 3 is the socket state and column 1 the local address in hex: "0100007F:1F90"
        // gives 0x1F90 = 8080.
        if (columns.size > 3 && columns[3] == "0A") {
          ports.add(columns[1].substringAfterLast(':').toInt(16))
        }
      }
    }
    // When neither table can be read, an empty array is still stored.
    putValue(JSONArray(ports), "openPorts")
  }

  /** The first non-loopback address of the family asked for (IPv6 without its zone), or "". */
  fun getIpAddress(ipv6: Boolean): String = guarded("") {
    for (nif in NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()) {
      for (address in nif.inetAddresses.toList()) {
        // Comparing the type test with the flag picks the family: true keeps IPv6 addresses, false
        // keeps IPv4 ones.
        if (!address.isLoopbackAddress && (address is Inet6Address) == ipv6) {
          // The zone suffix is cut off, so "fe80::1%wlan0" becomes "fe80::1".
          return@guarded address.hostAddress?.substringBefore('%') ?: ""
        }
      }
    }
    ""
  }

  fun collectNetworkType(context: Context) = guarded(Unit) {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no active network, "none" is stored instead of a type name such as "WIFI".
    putValue(cm.activeNetworkInfo?.typeName ?: "none", "networkType")
  }

  /** The active SIM subscriptions; they need READ_PHONE_STATE, without it nothing is stored. */
  fun collectSubscriptions(context: Context) = guarded(Unit) {
    // SubscriptionManager exists from API 22; the || short-circuits, so the permission is checked
    // only on those versions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 ||
      !MapUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)
    ) {
      return@guarded
    }
    val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
    val subscriptions = JSONArray()
    // A null list stores an empty array.
    sm.activeSubscriptionInfoList?.forEach {
      subscriptions.put(
        JSONObject().put("carrierName", it.carrierName?.toString() ?: "").put("countryIso", it.countryIso)
      )
    }
    putValue(subscriptions, "subscriptions")
  }

  fun collectTelephony(context: Context) = guarded(Unit) {
    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    putValue(tm.networkOperatorName, "carrier")
    putValue(tm.simOperatorName, "simCarrier")
    putValue(tm.networkCountryIso, "networkCountry")
    putValue(tm.simCountryIso, "simCountry")
    putValue(tm.phoneType, "phoneType")
    putValue(tm.simState, "simState")
  }

  fun collectSettings(context: Context) = guarded(Unit) {
    val resolver = context.contentResolver
    // A missing setting reads as 0, so it is stored as false; only the value 1 gives true.
    putValue(Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0) == 1, "adbEnabled")
    putValue(
      Settings.Global.getInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1,
      "developerMode",
    )
    putValue(Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1, "airplaneMode")
    putValue(Settings.Global.getInt(resolver, Settings.Global.AUTO_TIME, 0) == 1, "autoTime")
  }

  fun hasTelephony(context: Context): Boolean = guarded(false) {
    context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
  }

  fun isCharging(context: Context): Boolean = guarded(false) {
    // With no battery broadcast the status is null and the result is false.
    val status = batteryIntent(context)?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
    // A full battery counts as charging.
    status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
  }

  fun collectBatteryInfo(context: Context) = guarded(Unit) {
    val battery = batteryIntent(context) ?: return@guarded
    val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
    // Integer percent: level 45 with scale 50 gives 90; a missing level or scale stores -1.
    putValue(if (level >= 0 && scale > 0) level * 100 / scale else -1, "batteryLevel")
    putValue(battery.getIntExtra(BatteryManager.EXTRA_HEALTH, -1), "batteryHealth")
    putValue(battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1), "batteryPlugged")
    // The platform reports the temperature in tenths of a degree Celsius and the voltage in
    // millivolts, and both are stored unchanged.
    putValue(battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1), "batteryTemperature")
    putValue(battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1), "batteryVoltage")
  }

  /** The emulator network check: a netcfg line with the emulator's 10.0.2.1 address. */
  fun startDetection(context: Context) = guarded(Unit) {
    // The check returns a pair: whether an emulator line was found, and that line.
    val (found, entry) = EmulatorNetworkCheck.checkEmulatorNetwork()
    putValue(found, "isEmulatorNetwork")
    putValue(entry, "emulatorNetworkEntry")
  }

  /** The mock location developer setting (Android 6 and later keep it "0"). */
  fun collectMockGps(context: Context) = guarded(Unit) {
    val allowMock = Settings.Secure.getString(context.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION)
    // A null setting compares unequal to "1", so it is stored as false.
    putValue(allowMock == "1", "mockGps")
  }

  /** The component name of the keyboard in use. */
  fun getInputMethodName(context: Context): String = guarded("") {
    Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD) ?: ""
  }

  fun collectCameraInfo() = guarded(Unit) {
    val cameras = JSONArray()
    // The legacy camera API numbers cameras from 0 to count - 1.
    for (id in 0 until Camera.getNumberOfCameras()) {
      val info = Camera.CameraInfo()
      Camera.getCameraInfo(id, info)
      cameras.put(JSONObject().put("id", id).put("facing", info.facing).put("orientation", info.orientation))
    }
    putValue(cameras, "cameraInfo")
  }

  fun collectOpenGlesVersion(context: Context) = guarded(Unit) {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    putValue(am.deviceConfigurationInfo.glEsVersion, "openGlesVersion")
  }

  /** The biometric sensors the device declares. */
  fun collectBiometricInfo(context: Context) = guarded(Unit) {
    val features = JSONArray()
    arrayOf(PackageManager.FEATURE_FINGERPRINT, PackageManager.FEATURE_FACE, PackageManager.FEATURE_IRIS)
      .filter { context.packageManager.hasSystemFeature(it) }
      .forEach { features.put(it) }
    putValue(features, "biometricFeatures")
  }

  fun collectMediaCodecs() = guarded(Unit) {
    val codecs = JSONArray()
    // ALL_CODECS also lists codecs that are not meant for regular playback.
    MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.forEach { codecs.put(it.name) }
    putValue(codecs, "mediaCodecs")
  }

  fun collectSecurityProviders(context: Context) = guarded(Unit) {
    val providers = JSONArray()
    Security.getProviders().forEach { providers.put(it.name) }
    putValue(providers, "securityProviders")
  }

  fun collectSensors(context: Context) = guarded(Unit) {
    val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val sensors = JSONArray()
    sm.getSensorList(Sensor.TYPE_ALL).forEach {
      sensors.put(JSONObject().put("name", it.name).put("vendor", it.vendor).put("type", it.type))
    }
    putValue(sensors, "sensors")
  }

  fun collectCpuInfo() = guarded(Unit) {
    // SUPPORTED_ABIS is in the device's order of preference.
    putValue(JSONArray(Build.SUPPORTED_ABIS), "cpuAbis")
    putValue(Runtime.getRuntime().availableProcessors(), "cpuCores")
  }

  /** RAM from the activity manager; storage of the app's external files volume when it has one. */
  fun collectMemoryInfo(context: Context) = guarded(Unit) {
    // A null result leaves the "memory" key out; the same holds for "storage" below.
    MemoryStorageUtil.getMemoryInfo(context)?.let {
      putValue(
        JSONObject().put("total", it.totalMem).put("available", it.availMem)
          .put("threshold", it.threshold).put("lowMemory", it.lowMemory),
        "memory",
      )
    }
    MemoryStorageUtil.getStatFsForPath(context, null)?.let {
      putValue(
        JSONObject().put("total", MemoryStorageUtil.getTotalBytes(it))
          .put("available", MemoryStorageUtil.getAvailableBytes(it))
          .put("free", MemoryStorageUtil.getFreeBytes(it))
          .put("capacity", MemoryStorageUtil.getCapacityBytes(it)),
        "storage",
      )
    }
  }

  fun collectInputDevices(context: Context) = guarded(Unit) {
    val im = context.getSystemService(Context.INPUT_SERVICE) as InputManager
    val devices = JSONArray()
    // A device removed between the two calls returns null and is skipped.
    im.inputDeviceIds.forEach { id ->
      im.getInputDevice(id)?.let {
        devices.put(JSONObject().put("name", it.name).put("sources", it.sources).put("virtual", it.isVirtual))
      }
    }
    putValue(devices, "inputDevices")
  }

  fun collectScreenInfo(context: Context) = guarded(Unit) {
    val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    val metrics = DisplayMetrics()
    // getRealMetrics gives the full display size, including areas that system bars cover.
    display.getRealMetrics(metrics)
    putValue(metrics.widthPixels, "screenWidth")
    putValue(metrics.heightPixels, "screenHeight")
    putValue(metrics.densityDpi, "screenDensity")
    putValue(display.refreshRate, "screenRefreshRate")
  }

  fun collectScreenBrightness(context: Context) = guarded(Unit) {
    val resolver = context.contentResolver
    // -1 means the setting is absent; the mode is 0 for manual and 1 for automatic.
    putValue(Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1), "screenBrightness")
    putValue(Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1), "screenBrightnessMode")
  }

  fun collectBuildInfo() = guarded(Unit) {
    mapOf(
      "manufacturer" to Build.MANUFACTURER,
      "model" to Build.MODEL,
      "brand" to Build.BRAND,
      "device" to Build.DEVICE,
      "product" to Build.PRODUCT,
      "hardware" to Build.HARDWARE,
      "board" to Build.BOARD,
      "buildDisplay" to Build.DISPLAY,
      "buildTime" to Build.TIME,
      "osRelease" to Build.VERSION.RELEASE,
    ).forEach { (key, value) -> putValue(value, key) }
  }

  /** Widevine's device id (the same for every app on the device), in hex. */
  fun collectMediaDrmId() = guarded(Unit) {
    val drm = MediaDrm(UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"))
    // The DRM handle is released on every path, including when reading the property throws.
    try {
      putValue(hex(drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)), "mediaDrmId")
    } finally {
      // close exists from Android 9; earlier versions only have release.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) drm.close() else drm.release()
    }
  }

  /** The build fingerprint and, from Android 10, that of each partition (system, vendor, ...). */
  fun collectFingerprints() = guarded(Unit) {
    val fingerprints = JSONObject().put("build", Build.FINGERPRINT)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Each partition's fingerprint is keyed by the partition's name, next to "build".
      Build.getFingerprintedPartitions().forEach { fingerprints.put(it.name, it.fingerprint) }
    }
    putValue(fingerprints, "fingerprints")
  }

  /** FridaDetector's checks: "isFridaDetected" and each of its recorded results. */
  fun collectFridaSignals() = guarded(Unit) {
    val detector = FridaDetector()
    putValue(detector.runAllChecks(), "isFridaDetected")
    // detectionResults is read only after runAllChecks. Each of its entries becomes a top-level
    // key and replaces any stored key with the same name.
    detector.detectionResults.forEach { (key, value) -> putValue(value, key) }
  }
}
