package com.caltenor.ai.mdisdk.data

/** A camera2 camera of the device (INTERNAL) or a USB video-class device (USB). */
enum class CameraType {
  INTERNAL, USB
}
