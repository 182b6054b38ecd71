/*
 * Keeps a process-wide log of audio devices as they connect and disconnect. init fetches the
 * AudioManager and registers one AudioDeviceListener. That listener turns each platform
 * AudioDeviceInfo into a record through toDevice and appends it to devices. toDevice sorts each
 * device into a coarse type and a direction, and deviceTypeName supplies a readable label. No
 * records appear until init has run.
 */
package mdi.sdk

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import com.caltenor.ai.mdisdk.data.AudioDeviceDirection
import com.caltenor.ai.mdisdk.data.AudioDeviceState
import com.caltenor.ai.mdisdk.data.AudioDeviceType
import com.caltenor.ai.mdisdk.data.SardineAudioDevice
import java.util.concurrent.CopyOnWriteArrayList

public object AudioDeviceHelper {
  /**
   * Reassigned on every init call, even when the callback is already registered; reading it before
   * the first init throws.
   */
  lateinit var audioManager: AudioManager
  var callback: AudioDeviceListener? = null
  /**
   * The shown code only appends to this list, so a device appears once per connect and once per
   * disconnect, and the same id can repeat. Copy-on-write lets the callback add entries while
   * other code iterates.
   */
  val devices: CopyOnWriteArrayList<SardineAudioDevice> = CopyOnWriteArrayList()
  var registered = false

  /**
   * The callback and registered checks keep registration to a single time; a later init only
   * refreshes audioManager. On registration the platform reports the devices already connected as
   * an added batch, so the log starts with them.
   */
  fun init(context: Context) {
    audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    if (registered) return
    if (callback == null) {
      callback = AudioDeviceListener()
      audioManager.registerAudioDeviceCallback(callback, null)
    }

    registered = true
  }

  /**
   * Builds one immutable snapshot of the device, stamped with the given state and the time of the
   * call, not the time the device changed.
   */
  fun toDevice(info: AudioDeviceInfo, state: AudioDeviceState): SardineAudioDevice {
      // TYPE_BLE_* constants only exist on API 31+ (hence the guard below)
      val internalType = when (info.getType()) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        AudioDeviceInfo.TYPE_BUILTIN_MIC,
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE -> AudioDeviceType.BUILTIN
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_LINE_ANALOG,
        AudioDeviceInfo.TYPE_LINE_DIGITAL,
        AudioDeviceInfo.TYPE_AUX_LINE -> AudioDeviceType.WIRED
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_HEARING_AID -> AudioDeviceType.BLUETOOTH
        AudioDeviceInfo.TYPE_HDMI,
        AudioDeviceInfo.TYPE_HDMI_ARC -> AudioDeviceType.HDMI
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_ACCESSORY -> AudioDeviceType.USB
        else ->
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // These codes reach the nested check only on API 31 and later; on older versions they
            // fall through to UNKNOWN.
            when (info.getType()) {
              AudioDeviceInfo.TYPE_BLE_HEADSET,
              AudioDeviceInfo.TYPE_BLE_SPEAKER -> AudioDeviceType.BLUETOOTH
              AudioDeviceInfo.TYPE_HDMI_EARC -> AudioDeviceType.HDMI
              else -> AudioDeviceType.UNKNOWN
            }
          } else {
            AudioDeviceType.UNKNOWN
          }
      }

    // A device that is both source and sink is BOTH. One that reports neither falls back to
    // OUTPUT, so isSource=false and isSink=false give OUTPUT.
    val direction =
        if (info.isSource() && info.isSink()) {
          AudioDeviceDirection.BOTH
        } else if (info.isSource()) {
          AudioDeviceDirection.INPUT
        } else if (info.isSink()) {
          AudioDeviceDirection.OUTPUT
        } else {
          AudioDeviceDirection.OUTPUT
        }

    // deviceName falls back to the type label when there is no product name; manufacturer reuses
    // the product name or is empty. Array attributes are joined with ';', so sample rates [44100,
    // 48000] become "44100;48000" and an empty array gives "".
    return SardineAudioDevice(
        deviceName = (info.getProductName()?.toString() ?: deviceTypeName(info.getType())),
        manufacturer = (info.getProductName()?.toString() ?: ""),
        deviceType = deviceTypeName(info.getType()),
        sampleRates = info.getSampleRates().joinToString(";"),
        channelCounts = info.getChannelCounts().joinToString(";"),
        channelMasks = info.getChannelMasks().joinToString(";"),
        encodings = info.getEncodings().joinToString(";"),
        address = info.getAddress(),
        state = state,
        update_timestamp = System.currentTimeMillis(),
        id = info.getId(),
        type = info.getType(),
        internal_device_type = internalType,
        device_direction = direction,
        is_source = info.isSource(),
        is_sink = info.isSink(),
    )
  }

  /**
   * Labels more codes than toDevice classifies: TYPE_TELEPHONY gets "Telephony" here but an
   * UNKNOWN internal type there. An unmatched code keeps its raw value, as in "Unknown (999)", and
   * below API 31 the four codes in the nested when end the same way.
   */
  fun deviceTypeName(type: Int): String =
      when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Built-in Earpiece"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Built-in Speaker"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE -> "Built-in Speaker (Safe)"
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Built-in Microphone"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Wired Headset"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Wired Headphones"
        AudioDeviceInfo.TYPE_LINE_ANALOG -> "Line Analog"
        AudioDeviceInfo.TYPE_LINE_DIGITAL -> "Line Digital"
        AudioDeviceInfo.TYPE_AUX_LINE -> "Aux Line"
        AudioDeviceInfo.TYPE_USB_DEVICE -> "USB Device"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "USB Headset"
        AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB Accessory"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth SCO"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth A2DP"
        AudioDeviceInfo.TYPE_HEARING_AID -> "Hearing Aid"
        AudioDeviceInfo.TYPE_HDMI -> "HDMI"
        AudioDeviceInfo.TYPE_HDMI_ARC -> "HDMI ARC"
        AudioDeviceInfo.TYPE_TELEPHONY -> "Telephony"
        AudioDeviceInfo.TYPE_FM -> "FM"
        AudioDeviceInfo.TYPE_FM_TUNER -> "FM Tuner"
        AudioDeviceInfo.TYPE_TV_TUNER -> "TV Tuner"
        AudioDeviceInfo.TYPE_DOCK -> "Dock"
        AudioDeviceInfo.TYPE_IP -> "IP"
        AudioDeviceInfo.TYPE_BUS -> "Bus"
        else ->
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            when (type) {
              AudioDeviceInfo.TYPE_BLE_HEADSET -> "BLE Headset"
              AudioDeviceInfo.TYPE_BLE_SPEAKER -> "BLE Speaker"
              AudioDeviceInfo.TYPE_REMOTE_SUBMIX -> "Remote Submix"
              AudioDeviceInfo.TYPE_HDMI_EARC -> "HDMI eARC"
              else -> "Unknown ($type)"
            }
          } else {
            "Unknown ($type)"
          }
      }
}
