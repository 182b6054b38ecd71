/*
 * Feeds AudioDeviceHelper.devices from platform device callbacks. Each added device is stored as
 * CONNECTED and each removed one as DISCONNECTED, both by appending, so a removal never deletes
 * the earlier entry.
 */
package mdi.sdk

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import com.caltenor.ai.mdisdk.data.AudioDeviceState

class AudioDeviceListener : AudioDeviceCallback() {
  override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
    for (info in addedDevices) {
      AudioDeviceHelper.devices.add(AudioDeviceHelper.toDevice(info, AudioDeviceState.CONNECTED))
    }
  }
  override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
    for (info in removedDevices) {
      AudioDeviceHelper.devices.add(AudioDeviceHelper.toDevice(info, AudioDeviceState.DISCONNECTED))
    }
  }
}
