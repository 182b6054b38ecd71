/*
 * Forwards camera availability changes to CameraDeviceScanner, which appends a new entry each
 * time, passing 0 when a camera becomes available and 1 when it becomes unavailable.
 */
package mdi.sdk

import android.hardware.camera2.CameraManager

internal class CameraAvailabilityCallback : CameraManager.AvailabilityCallback() {

    override fun onCameraAvailable(cameraId: String) {
        CameraDeviceScanner.addCamera(cameraId, 0)
    }

    override fun onCameraUnavailable(cameraId: String) {
        CameraDeviceScanner.addCamera(cameraId, 1)
    }
}
