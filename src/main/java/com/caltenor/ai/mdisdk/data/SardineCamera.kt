package com.caltenor.ai.mdisdk.data

/**
 * One camera event of CameraDeviceScanner. Internal cameras carry the lens-facing name as name and
 * the numeric camera id as productId; USB cameras carry their USB descriptor values. lensFacing is
 * what the scanner passes: 0 when the camera became available or attached, 1 when it went away.
 */
data class SardineCamera(
  val name: String,
  val manufacturer: String?,
  val model: String?,
  val serialNumber: String?,
  val vendorId: Int,
  val productId: Int,
  val deviceClass: Int,
  val deviceSubclass: Int,
  val deviceProtocol: Int,
  val cameraType: CameraType,
  val lensFacing: Int,
)
