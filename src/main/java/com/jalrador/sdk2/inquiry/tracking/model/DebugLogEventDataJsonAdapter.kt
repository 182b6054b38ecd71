/*
 * Converts DebugLogEventData to and from a JSON object with "category" and "message" string keys
 * and a "metadata" object key, all nullable. fromJson walks the object in any key order and stores
 * each recognised value. It also clears a bit in mask0 for each key it sees and skips keys it does
 * not know. The object is then built either by the plain constructor, when all three keys were
 * seen, or by the cached default-arguments constructor. toJson emits the three names in a fixed
 * order, passing the metadata value to Moshi's TrackingMetadata adapter.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class DebugLogEventDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DebugLogEventData>() {
  private val options: JsonReader.Options = JsonReader.Options.of("category", "message", "metadata")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "category")

  private val nullableTrackingMetadataAdapter: JsonAdapter<TrackingMetadata?> =
      moshi.adapter(TrackingMetadata::class.java, emptySet(), "metadata")

  @Volatile
  private var constructorRef: Constructor<DebugLogEventData>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("DebugLogEventData").append(')')
  }

  override fun fromJson(reader: JsonReader): DebugLogEventData {
    var category: String? = null
    var message: String? = null
    var metadata: TrackingMetadata? = null
    // Bit 0 marks category, bit 1 marks message and bit 2 marks metadata. Clearing all three gives
    // 0xfffffff8.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A key present with JSON null still clears its bit, so an explicit null replaces the
          // default instead of falling back to it.
          category = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          metadata = nullableTrackingMetadataAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown keys are skipped together with their values, which may be nested objects or
          // arrays.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    if (mask0 == 0xfffffff8.toInt()) {
        return DebugLogEventData(category, message, metadata)
    } else {
      // Any missing key leaves its bit set for the default-arguments constructor. With only
      // "message" present, mask0 is 0xfffffffd, so category and metadata take their defaults. The
      // reflective lookup is cached in a volatile field, so a race only repeats it.
      val localConstructor = constructorRef ?:
          DebugLogEventData::class.java.getDeclaredConstructor(
              String::class.java,
              String::class.java,
              TrackingMetadata::class.java,
              Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER)
              .also { constructorRef = it }
      // After the three values come mask0 and a null for the trailing marker parameter that the
      // Kotlin default-arguments constructor requires.
      return localConstructor.newInstance(category, message, metadata, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: DebugLogEventData?) {
    if (value_ == null) {
      // A null value is rejected here; nullSafe() must wrap the adapter to write null.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // The output key order is always category, message, metadata, whatever order the input used.
    writer.name("category")
    nullableStringAdapter.toJson(writer, value_.category)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("metadata")
    nullableTrackingMetadataAdapter.toJson(writer, value_.metadata)
    writer.endObject()
  }
}
