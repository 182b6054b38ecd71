package mdi.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import com.caltenor.ai.mdisdk.MobileIntelligence

/**
 * Lists USB video-class devices as they come and go: an attached camera is added with lensFacing
 * 0, a detached one with lensFacing 1. Other USB devices are ignored.
 */
internal class UsbDeviceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            val device = CameraDeviceScanner.getUsbDeviceExtra(intent) ?: return
            if (!CameraDeviceScanner.isUvcDevice(device)) {
                return
            }
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> CameraDeviceScanner.addUsbCamera(device, 0)
                UsbManager.ACTION_USB_DEVICE_DETACHED -> CameraDeviceScanner.addUsbCamera(device, 1)
            }
        } catch (t: Throwable) {
            MobileIntelligence.reportError(t)
        }
    }
}
