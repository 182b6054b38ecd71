/*
 * Gathers device facts into the shared DeviceInfoCollector data in one pass. It first starts the
 * core collection. It then adds root detection results, storage size, telephony, a persisted UUID,
 * charging, battery, call, thermal, camera and audio data. A fixed sequence of DeviceInfoCollector
 * collectors runs last. Steps wrapped in try report failures to MobileIntelligence, so the rest of
 * the pass still runs.
 */
package mdi.sdk

import android.content.Context
import android.os.Environment
import android.os.StatFs
import com.caltenor.ai.mdisdk.DeviceInfoCollector
import com.caltenor.ai.mdisdk.MobileIntelligence
import com.google.gson.Gson

internal class DeviceDataCollector(private val context: Context) {

    fun collect() {
        // Core data collection
        DeviceInfoCollector.startCollection(context)

        try {
            val deviceMap = DeviceInfoCollector.dataMap
            // Root detection runs only when isRooted is absent, so later calls to collect do not
            // repeat it.
            if (!deviceMap.containsKey("isRooted")) {
                val detector = RootDetector(context)
                val isRooted = detector.isRooted()
                synchronized(DeviceInfoCollector) {
                    // putTrimmedEntry stores the Boolean as its trimmed string form, for example
                    // "true".
                    MapUtils.putTrimmedEntry("isRooted", isRooted, deviceMap)
                }

                // Flatten each detector result directly into the device data
                for ((key, value) in detector.toJsonMap()) {
                    DeviceInfoCollector.putValue(value, key)
                }
            }
        } catch (t: Throwable) {
            MobileIntelligence.reportError(t)
        }

        DeviceInfoCollector.collectFridaSignals()

        // Total external storage in bytes (sent as blockCount)
        var estimatedStorage: Long = -1
        try {
            if (!DeviceInfoCollector.isInstantApp(context)) {
                val stats = StatFs(Environment.getExternalStorageDirectory().path)
                val blockSize = stats.blockSize.toLong()
                val blockCount = stats.blockCount.toLong()
                // For example, 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000. The
                // value stays -1 for instant apps or when StatFs throws.
                estimatedStorage = blockSize * blockCount
            }
        } catch (t: Throwable) {
            MobileIntelligence.reportError(t)
        }
        // The -1 value is still written, so the blockCount key is present either way.
        DeviceInfoCollector.putValue(estimatedStorage, "blockCount")

        DeviceInfoCollector.putValue(DeviceInfoCollector.hasTelephony(context), "sms")

        // UUID value using external storage
        DeviceInfoCollector.putValue(UuidStorage.getUuid(context), "uuid")

        DeviceInfoCollector.putValue(DeviceInfoCollector.isCharging(context), "isCharging")

        // Collect battery info
        DeviceInfoCollector.collectBatteryInfo(context)

        DeviceInfoCollector.startDetection(context)

        // Collect mock GPS
        DeviceInfoCollector.collectMockGps(context)

        // Collect call status
        val callStatusJson = PhoneCallTracker.events.toString()
        DeviceInfoCollector.putValue(callStatusJson, "callStatus")

        val pmStateJson = PowerState.state.toString()
        // ThermalStatusMonitor feeds PowerState.record with names such as "severe"; the string
        // form of the recorded state is stored under pa207.
        DeviceInfoCollector.putValue(pmStateJson, "pa207")

        val camerasJson = try {
            Gson().toJson(CameraDeviceScanner.detectedCameras)
        } catch (t: Throwable) {
            // On failure an empty string is stored under pa208, so the key is still written.
            MobileIntelligence.reportError(t)
            ""
        }
        DeviceInfoCollector.putValue(camerasJson, "pa208")

        val devicesJson = try {
            Gson().toJson(AudioDeviceHelper.devices)
        } catch (e: Exception) {
            // Only Exception is caught here, so an Error thrown by Gson leaves collect without
            // running the remaining steps.
            MobileIntelligence.reportError(e)
            ""
        }
        DeviceInfoCollector.putValue(devicesJson, "pa209")

        DeviceInfoCollector.putValue(DeviceInfoCollector.getInputMethodName(context), "ime")

        DeviceInfoCollector.collectCameraInfo()
        DeviceInfoCollector.collectOpenGlesVersion(context)
        DeviceInfoCollector.collectBiometricInfo(context)
        DeviceInfoCollector.collectMediaCodecs()
        DeviceInfoCollector.collectSecurityProviders(context)
        DeviceInfoCollector.collectSensors(context)
        DeviceInfoCollector.collectCpuInfo()
        DeviceInfoCollector.collectMemoryInfo(context)
        DeviceInfoCollector.collectInputDevices(context)
        DeviceInfoCollector.collectScreenInfo(context)
        DeviceInfoCollector.collectScreenBrightness(context)
        DeviceInfoCollector.collectBuildInfo()
        DeviceInfoCollector.collectMediaDrmId()

        DeviceInfoCollector.collectFingerprints()
    }
}
