/*
 * A public key and its version; Moshi's generated adapter rejects JSON missing either.
 */
package com.jalrador.sdk2.inquiry.tracking.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class PublicKeyResponse(val version: String, val publicKey: String)
