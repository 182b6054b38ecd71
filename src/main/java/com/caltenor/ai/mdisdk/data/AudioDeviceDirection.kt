package com.caltenor.ai.mdisdk.data

/** Whether an audio device records (INPUT), plays (OUTPUT) or both. */
enum class AudioDeviceDirection {
  INPUT, OUTPUT, BOTH
}
