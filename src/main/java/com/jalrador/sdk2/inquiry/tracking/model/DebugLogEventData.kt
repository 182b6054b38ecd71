/*
 * A debug log event's category, message and metadata, all nullable, defaulting to null, with a
 * Moshi-generated adapter.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DebugLogEventData(
  val category: String? = null,
  val message: String? = null,
  val metadata: TrackingMetadata? = null,
)
