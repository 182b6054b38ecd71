/*
 * A video tracking event: stepName must be passed, though it may be null; capture method, error
 * message and metadata default to null.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VideoTrackingEventData(
  val stepName: String?,
  val videoCaptureMethod: String? = null,
  val errorMsg: String? = null,
  val metadata: TrackingMetadata? = null,
)
