/*
 * A video ICE-complete event; stepName has no default, so Kotlin callers must pass it, though null
 * is allowed, while the page, capture method, candidate count and metadata default to null.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VideoIceCompleteEventData(
  val stepName: String?,
  val pageName: String? = null,
  val captureMethod: String? = null,
  val numCandidates: Int? = null,
  val metadata: TrackingMetadata? = null,
)
