/*
 * A request body carrying an encrypted event with its encrypted key and key version; all three are
 * required and non-null.
 */
package com.jalrador.sdk2.inquiry.tracking.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class EncryptedTrackingEventsRequest(
    val keyVersion: String,
    val encryptedKey: String,
    val event: String,
)
