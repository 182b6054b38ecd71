/*
 * Optional camera width and height, read and written by a Moshi-generated adapter.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CameraSize(val width: Int? = null, val height: Int? = null)
