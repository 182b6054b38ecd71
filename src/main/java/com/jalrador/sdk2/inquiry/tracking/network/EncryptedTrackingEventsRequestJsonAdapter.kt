/*
 * Converts an EncryptedTrackingEventsRequest to and from a JSON object with the string fields
 * key_version, encrypted_key and event, using Moshi. One shared String adapter reads and writes
 * all three values. Reading matches each name against a prebuilt options table by index, and
 * writing emits the names in a fixed order. A null or missing field makes reading throw rather
 * than return a partial object.
 */
package com.jalrador.sdk2.inquiry.tracking.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("DEPRECATION")
internal class EncryptedTrackingEventsRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<EncryptedTrackingEventsRequest>() {
    /**
     * Indices 0, 1 and 2 follow this order, and the branches in fromJson rely on it, so reordering
     * names here without changing those branches would swap fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("key_version", "encrypted_key",
        "event")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "keyVersion")

    override fun fromJson(reader: JsonReader): EncryptedTrackingEventsRequest {
        reader.beginObject()
        var keyVersion: String? = null
        var encryptedKey: String? = null
        var event: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for a present field throws at once, which is distinct from an absent
                // field; an absent field throws only after the loop.
                0 -> keyVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("keyVersion",
                        "key_version", reader)

                1 -> encryptedKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("encryptedKey",
                        "encrypted_key", reader)

                2 -> event = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event",
                        "event", reader)

                -1 -> {
                    // selectName returns -1 for names not in the options table, so both the name
                    // and its value are skipped and extra input fields are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A repeated key overwrites the earlier value. Any field still null here throws
        // missingProperty, which names both the Kotlin and the JSON name.
        return EncryptedTrackingEventsRequest(
                keyVersion = keyVersion ?: throw Util.missingProperty("keyVersion", "key_version", reader),
                encryptedKey = encryptedKey ?: throw Util.missingProperty("encryptedKey",
                        "encrypted_key", reader),
                event = event ?: throw Util.missingProperty("event", "event", reader)
        )
    }

    @Suppress("unused")
    override fun toString(): String = buildString(52) {
        append("GeneratedJsonAdapter(").append("EncryptedTrackingEventsRequest")
        append(')')
    }

    override fun toJson(writer: JsonWriter, value_: EncryptedTrackingEventsRequest?) {
        // A null value is rejected instead of being written as JSON null; callers that need null
        // must wrap the adapter with nullSafe.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("key_version")
        stringAdapter.toJson(writer, value_.keyVersion)
        writer.name("encrypted_key")
        stringAdapter.toJson(writer, value_.encryptedKey)
        writer.name("event")
        stringAdapter.toJson(writer, value_.event)
        writer.endObject()
    }
}
