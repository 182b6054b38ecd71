/*
 * Converts CameraSize to and from a JSON object whose "width" and "height" keys each hold a
 * nullable integer. fromJson records which keys it saw in a bitmask. If both keys appeared, it
 * calls the two-argument constructor directly. Otherwise it calls a reflectively found
 * default-arguments constructor, so that missing keys take their Kotlin defaults, and keeps that
 * constructor in constructorRef for later calls. toJson writes both names in a fixed order.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class CameraSizeJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CameraSize>() {
  private val options: JsonReader.Options = JsonReader.Options.of("width", "height")

  private val nullableIntAdapter: JsonAdapter<Int?> =
      moshi.adapter(Int::class.javaObjectType, emptySet(), "width")

  @Volatile
  private var constructorRef: Constructor<CameraSize>? = null

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("CameraSize").append(')')
  }

  override fun fromJson(reader: JsonReader): CameraSize {
    var width: Int? = null
    var height: Int? = null
    // mask0 starts with every bit set, and each key it reads clears one bit: bit 0 for width and
    // bit 1 for height. With both keys present the result is 0xfffffffc.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          width = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          height = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // An unrecognised key and its whole value are skipped, so extra fields never break
          // parsing.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    if (mask0 == 0xfffffffc.toInt()) {
        return CameraSize(width, height)
    } else {
      // With only "width" present, mask0 stays 0xfffffffe, and the set bit 1 makes the constructor
      // use height's default. If two threads race here, both run the lookup, which is harmless
      // because the result is the same.
      val localConstructor = constructorRef ?:
          CameraSize::class.java.getDeclaredConstructor(
              Int::class.javaObjectType,
              Int::class.javaObjectType,
              Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
              .also { constructorRef = it }
      return localConstructor.newInstance(width, height, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: CameraSize?) {
    if (value_ == null) {
      // The adapter rejects null; callers that need null output must wrap it with nullSafe().
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("width")
    nullableIntAdapter.toJson(writer, value_.width)
    writer.name("height")
    nullableIntAdapter.toJson(writer, value_.height)
    writer.endObject()
  }
}
