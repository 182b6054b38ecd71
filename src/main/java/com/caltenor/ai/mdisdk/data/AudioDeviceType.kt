package com.caltenor.ai.mdisdk.data

/** The kind of connection an audio device uses. */
enum class AudioDeviceType {
  BUILTIN, WIRED, BLUETOOTH, HDMI, USB, UNKNOWN
}
