/*
 * Keeps a shared list of cameras seen on the device, fed from two sources: camera2 availability
 * callbacks for built-in cameras and a USB scan for video-class devices. startMonitoring must run
 * first, because it sets the managers that registerUsbReceiver and getLensFacingName read.
 * Internal cameras go through addCamera and USB cameras through addUsbCamera, and both only append
 * to detectedCameras. The list is emptied only when startMonitoring runs again. Failures are
 * passed to MobileIntelligence.reportError rather than thrown.
 */
package mdi.sdk

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import com.caltenor.ai.mdisdk.MobileIntelligence
import com.caltenor.ai.mdisdk.data.CameraType
import com.caltenor.ai.mdisdk.data.SardineCamera

internal object CameraDeviceScanner {

    /**
     * Entries are appended and never removed or merged, so a camera that toggles availability
     * appears once per event, with a different last argument each time.
     */
    val detectedCameras = ArrayList<SardineCamera>()

    private lateinit var cameraManager: CameraManager
    private lateinit var usbManager: UsbManager
    private lateinit var usbReceiver: UsbDeviceReceiver
    private lateinit var availabilityCallback: CameraAvailabilityCallback

    fun startMonitoring(context: Context) {
        try {
            // Clearing first means a repeated start rebuilds the list instead of stacking on the
            // previous one.
            detectedCameras.clear()
            cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            availabilityCallback = CameraAvailabilityCallback()
            // With a null handler the callbacks run on the calling thread's looper. On first
            // registration, camera2 immediately reports each currently known camera, so the list
            // fills at once.
            cameraManager.registerAvailabilityCallback(availabilityCallback, null)
            // Runs after usbManager is assigned, since the scan in registerUsbReceiver reads it.
            registerUsbReceiver(context)
        } catch (exception: Exception) {
            MobileIntelligence.reportError(exception)
        }
    }

    fun registerUsbReceiver(context: Context) {
        usbReceiver = UsbDeviceReceiver()
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        context.registerReceiver(usbReceiver, filter)
        // Devices already attached when monitoring starts produce no attach broadcast, so they are
        // picked up here and stored with the value 1.
        for (device in usbManager.deviceList.values) {
            if (isUvcDevice(device)) {
                addUsbCamera(device, 1)
            }
        }
    }

    fun getUsbDeviceExtra(intent: Intent): UsbDevice? {
        // API 33 added the typed getParcelableExtra overload. Older versions need the untyped call
        // and a cast, which yields null when the extra is missing.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            intent.getParcelableExtra<android.os.Parcelable>(UsbManager.EXTRA_DEVICE) as UsbDevice?
        }
    }

    /**
     * A device counts if either its device-level class or any one of its interfaces is the video
     * class. Composite devices often declare the class only on an interface.
     */
    fun isUvcDevice(device: UsbDevice): Boolean {
        if (device.deviceClass == UsbConstants.USB_CLASS_VIDEO) {
            return true
        }
        for (index in 0 until device.interfaceCount) {
            if (device.getInterface(index).interfaceClass == UsbConstants.USB_CLASS_VIDEO) {
                return true
            }
        }
        return false
    }

    fun addCamera(cameraId: String, lensFacing: Int) {
        try {
            // Only the label, the numeric id, the type and the last argument carry data for
            // internal cameras. A non-numeric id such as "abc" is stored as 0.
            detectedCameras.add(
                SardineCamera(
                    getLensFacingName(cameraId),
                    null,
                    null,
                    null,
                    0,
                    cameraId.toIntOrNull() ?: 0,
                    0,
                    0,
                    0,
                    CameraType.INTERNAL,
                    lensFacing
                )
            )
        } catch (throwable: Throwable) {
            MobileIntelligence.reportError(throwable)
        }
    }

    fun addUsbCamera(device: UsbDevice, lensFacing: Int) {
        try {
            // Missing product or manufacturer names become empty strings, and the product name
            // fills both the first and third fields.
            detectedCameras.add(
                SardineCamera(
                    device.productName ?: "",
                    device.manufacturerName ?: "",
                    device.productName ?: "",
                    null,
                    device.vendorId,
                    device.productId,
                    device.deviceClass,
                    device.deviceSubclass,
                    device.deviceProtocol,
                    CameraType.USB,
                    lensFacing
                )
            )
        } catch (throwable: Throwable) {
            MobileIntelligence.reportError(throwable)
        }
    }

    fun getLensFacingName(cameraId: String): String {
        return try {
            val facing = cameraManager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.LENS_FACING)
            // A null value gives "Unknown". A failed lookup is reported and also gives "Unknown".
            when {
                facing == CameraCharacteristics.LENS_FACING_FRONT -> "Front"
                facing == CameraCharacteristics.LENS_FACING_BACK -> "Back"
                facing == CameraCharacteristics.LENS_FACING_EXTERNAL -> "External"
                else -> "Unknown"
            }
        } catch (throwable: Throwable) {
            MobileIntelligence.reportError(throwable)
            "Unknown"
        }
    }
}
