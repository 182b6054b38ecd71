/*
 * Reads and writes a PublicKeyResponse as a JSON object with the string fields version and
 * publicKey, using Moshi. Reading walks the object and routes each name, by its index in the
 * options table, to the shared String adapter. Unknown names are skipped, and a null or absent
 * value throws. Writing emits both fields in a fixed order.
 */
package com.jalrador.sdk2.inquiry.tracking.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("DEPRECATION")
internal class PublicKeyResponseJsonAdapter(moshi: Moshi) : JsonAdapter<PublicKeyResponse>() {
    /**
     * Index 0 is version and index 1 is publicKey, matching the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("version", "publicKey")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "version")

    override fun fromJson(reader: JsonReader): PublicKeyResponse {
        reader.beginObject()
        var version: String? = null
        var publicKey: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null throws here, while a field that never appears throws missingProperty
                // when the object is built.
                0 -> version = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
                        "version", reader)

                1 -> publicKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("publicKey",
                        "publicKey", reader)

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return PublicKeyResponse(
                version = version ?: throw Util.missingProperty("version", "version", reader),
                publicKey = publicKey ?: throw Util.missingProperty("publicKey", "publicKey", reader)
        )
    }

    @Suppress("unused")
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("PublicKeyResponse")
        append(')')
    }

    override fun toJson(writer: JsonWriter, value_: PublicKeyResponse?) {
        // A null value throws instead of writing JSON null; nullSafe is needed for nullable
        // values.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("version")
        stringAdapter.toJson(writer, value_.version)
        writer.name("publicKey")
        stringAdapter.toJson(writer, value_.publicKey)
        writer.endObject()
    }
}
