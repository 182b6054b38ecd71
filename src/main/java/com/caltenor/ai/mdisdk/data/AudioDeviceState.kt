package com.caltenor.ai.mdisdk.data

/** The transition an audio device entry records: added (CONNECTED) or removed (DISCONNECTED). */
enum class AudioDeviceState {
  CONNECTED, DISCONNECTED
}
