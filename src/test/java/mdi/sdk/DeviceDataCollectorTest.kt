/*
 * Runs the SDK's collectors under Robolectric and checks what they put into
 * DeviceInfoCollector.dataMap. The collectors and the monitors they start keep process-wide state,
 * so reset clears all of it before each test. The first test plants a rooting app and an su
 * binary, then checks the root findings. The second test checks that the uuid survives losing its
 * cached copy. The third test sends phone, thermal, audio and camera events between two
 * collections and expects to see them in the second one.
 */
package mdi.sdk

import android.content.Intent
import android.content.pm.PackageInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.os.PowerManager
import android.telephony.TelephonyManager
import com.caltenor.ai.mdisdk.DeviceInfoCollector
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.RETURNS_SMART_NULLS
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** The device data that the first submit sends, gathered the way DataSubmitter runs it. */
@RunWith(RobolectricTestRunner::class)
class DeviceDataCollectorTest {
  private val app = RuntimeEnvironment.getApplication()

  @Before
  fun reset() {
    // Process-wide state of the collector and the monitors it starts.
    DeviceInfoCollector.dataMap.clear()
    // If this flag stayed true from an earlier test, a new first collection would not start the
    // monitors again, and the third test would record no events.
    DeviceInfoCollector.monitorsStarted.set(false)
    PhoneCallTracker.started = false
    // -1 is the state before any phone broadcast arrives. This is why callStatus entries are
    // expected to begin with "-1".
    PhoneCallTracker.lastState = -1
    PhoneCallTracker.events.clear()
    PowerState.state.clear()
    AudioDeviceHelper.registered = false
    AudioDeviceHelper.callback = null
    AudioDeviceHelper.devices.clear()
  }

  @Test
  fun collectorsFillTheDeviceData() {
    // This package is listed in KnownRootApps.rootingPackages, so the rooting-app check should
    // find it.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.topjohnwu.magisk" })
    val bin = Files.createTempDirectory("bin").toFile()
    File(bin, "su").createNewFile()
    val searched = FridaSearchPaths.binaryPaths[0]
    // binaryPaths is one shared array, and callers append file names straight onto its entries.
    // The temp directory therefore gets a trailing "/", so that su is found at bin/su.
    FridaSearchPaths.binaryPaths[0] = bin.path + "/"
    try {
      // Off the main thread, as DataSubmitter runs them (the ad-id client refuses the main thread).
      runBlocking(Dispatchers.IO) {
        collectDeviceInfo(app)
        collectNetworkSignals(app)
        collectEnvironment(app)
        collectAppState(app)
      }
      // This runs after the suspend collectors, in the same order DataSubmitter uses.
      DeviceDataCollector(app).collect()
    } finally {
      // The original entry is put back even if collection throws, so later tests search the real
      // directory.
      FridaSearchPaths.binaryPaths[0] = searched
    }

    val data = DeviceInfoCollector.dataMap
    // These checks only confirm that each key is present. Their values depend on the environment.
    listOf(
      "country", "androidId", "osVersion", "debuggable", "proxy", "vpn", "ipv4", "carrier", "adbEnabled",
      "isRooted", "installedRootingApps", "installedRootCloakingApps", "installedDangerousApps",
      "installedRootBinaries", "writablePaths", "buildTags", "rootNativeLibrariesFound",
      "isFridaDetected", "isFridaInstalled", "isFridaProcessFileFound", "isFridaProcessRunning",
      "isFridaPortActive", "fridaBinaryInKnownPaths", "blockCount", "uuid", "isEmulatorNetwork",
      "callStatus", "pa207", "pa208", "pa209", "permissions", "memory", "appDirectory", "model",
    ).forEach { assertTrue("missing $it", data.containsKey(it)) }

    // The value is the string "true", not a Boolean. Here the planted app and the planted su
    // binary are both found.
    assertEquals("true", data["isRooted"])
    assertTrue(JSONArray(data["installedRootingApps"] as String).toString().contains("com.topjohnwu.magisk"))
    assertEquals(File(bin, "su").path, JSONArray(data["installedRootBinaries"] as String).getString(0))
    // No native library ships here: the native checks take their "not loaded" path.
    assertEquals("false", data["rootNativeLibrariesFound"])
    // 36 is the length of a UUID in its hyphenated text form (8-4-4-4-12).
    assertEquals(36, (data["uuid"] as String).length)
    // No phone broadcast has been sent yet, so callStatus starts with the initial state -1.
    assertTrue((data["callStatus"] as String).startsWith("-1:"))
    assertEquals("true", data["limitAdTracking"])
    assertEquals(data["advertisingId"], DeviceInfoCollector.advertisingInfo["advertisingId"])

    val permissions = JSONObject(data["permissions"] as String)
    // The granted and denied arrays are joined as text, so a permission is found whichever list it
    // landed in.
    val requested = permissions.getJSONArray("granted").toString() + permissions.getJSONArray("denied")
    listOf("INTERNET", "READ_PHONE_STATE", "WRITE_EXTERNAL_STORAGE").forEach {
      assertTrue(it, requested.contains("android.permission.$it"))
    }
    assertTrue(JSONObject(data["memory"] as String).getLong("total") >= 0)
    // appDirectory is a JSON object, and its dataDir must match the application's own data
    // directory.
    assertEquals(app.applicationInfo.dataDir, JSONObject(data["appDirectory"] as String).getString("dataDir"))
  }

  @Test
  fun uuidIsReadBackInTheNextProcess() {
    // UuidStorage keeps the uuid in a private field, so reflection is used to clear it and force a
    // read or a fresh creation.
    val cachedUuid = UuidStorage::class.java.getDeclaredField("cachedUuid").apply { isAccessible = true }
    cachedUuid.set(UuidStorage, null)
    // With the cache empty, this collection has to create a uuid and store it. The next collection
    // can only find it in storage.
    DeviceDataCollector(app).collect()
    val first = DeviceInfoCollector.dataMap["uuid"]
    cachedUuid.set(UuidStorage, null) // a new process: only the stored file is left
    DeviceDataCollector(app).collect()
    assertEquals(first, DeviceInfoCollector.dataMap["uuid"])
  }

  @Test
  fun monitorEventsReachTheNextCollection() {
    // The first collection starts the monitors, so the events sent below are recorded for the
    // second collection.
    DeviceDataCollector(app).collect()

    // PhoneStateReceiver: ringing (3), answered (4), then idle after an answered call (6).
    for (state in listOf(
      TelephonyManager.EXTRA_STATE_RINGING,
      TelephonyManager.EXTRA_STATE_OFFHOOK,
      TelephonyManager.EXTRA_STATE_IDLE,
    )) {
      app.sendBroadcast(Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state))
    }
    shadowOf(app.getSystemService(PowerManager::class.java))
      .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
    val audio = shadowOf(app.getSystemService(AudioManager::class.java))
    // A mock stands for the headset: a Robolectric-built device has no port data (sample rates).
    val headset = mock(AudioDeviceInfo::class.java, RETURNS_SMART_NULLS)
    `when`(headset.type).thenReturn(AudioDeviceInfo.TYPE_WIRED_HEADSET)
    audio.addOutputDevice(headset, true)
    audio.removeOutputDevice(headset, true)
    val external = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(external).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_EXTERNAL)
    shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("2", external)
    // Runs the main looper's pending work, so the broadcasts and device callbacks reach the
    // monitors before collecting again.
    shadowOf(Looper.getMainLooper()).idle()

    DeviceDataCollector(app).collect()
    val data = DeviceInfoCollector.dataMap
    // callStatus entries have the form "state:millis" and are joined by "|". Only the state before
    // each ":" is compared, because the times vary.
    assertEquals(
      listOf("-1", "-1", "3", "4", "6"),
      (data["callStatus"] as String).split("|").map { it.substringBefore(":") },
    )
    // PowerState records the severe thermal status as "severe:<millis>".
    assertTrue(data["pa207"] as String, (data["pa207"] as String).startsWith("severe:"))
    val devices = JSONArray(data["pa209"] as String)
    // Adding and then removing the headset gives two entries, CONNECTED first and then
    // DISCONNECTED.
    assertEquals(2, devices.length())
    assertEquals("Wired Headset", devices.getJSONObject(0).getString("deviceType"))
    assertEquals("CONNECTED", devices.getJSONObject(0).getString("state"))
    assertEquals("DISCONNECTED", devices.getJSONObject(1).getString("state"))
    // The monitors started with the first collection only: the camera is listed once, not wiped.
    val cameras = JSONArray(data["pa208"] as String)
    // Counts the cameras named "External", meaning the added camera with external lens facing. The
    // array's text is the message if the count is not exactly one.
    assertEquals(cameras.toString(), 1, (0 until cameras.length()).count { cameras.getJSONObject(it).getString("name") == "External" })
  }
}
