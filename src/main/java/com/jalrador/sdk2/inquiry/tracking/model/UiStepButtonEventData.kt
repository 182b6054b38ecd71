/*
 * A step button event: what the button does, its name, its step and metadata, each nullable and
 * null by default.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UiStepButtonEventData(
  val type: UiStepButtonType? = null,
  val buttonName: String? = null,
  val stepName: String? = null,
  val metadata: TrackingMetadata? = null,
)
