/*
 * A video stop-request event: stepName must be passed, though it may be null; page, capture method
 * and metadata default to null.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VideoStopRequestEventData(
  val stepName: String?,
  val pageName: String? = null,
  val captureMethod: String? = null,
  val metadata: TrackingMetadata? = null,
)
