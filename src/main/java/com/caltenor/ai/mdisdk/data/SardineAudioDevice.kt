package com.caltenor.ai.mdisdk.data

/**
 * One audio device transition, as AudioDeviceHelper.toDevice builds it. The array fields are
 * ';'-joined text; update_timestamp is wall-clock millis.
 */
data class SardineAudioDevice(
  val deviceName: String,
  val manufacturer: String,
  val deviceType: String,
  val sampleRates: String,
  val channelCounts: String,
  val channelMasks: String,
  val encodings: String,
  val address: String,
  val state: AudioDeviceState,
  val update_timestamp: Long,
  val id: Int,
  val type: Int,
  val internal_device_type: AudioDeviceType,
  val device_direction: AudioDeviceDirection,
  val is_source: Boolean,
  val is_sink: Boolean,
)
