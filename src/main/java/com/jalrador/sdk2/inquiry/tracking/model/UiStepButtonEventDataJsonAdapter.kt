/*
 * Converts UiStepButtonEventData to and from a JSON object with the keys type, button_name,
 * step_name and metadata, handing each value to an adapter obtained from the Moshi instance.
 * fromJson records in a bit mask which keys were seen. From that mask it picks either the plain
 * constructor or a cached defaults constructor. toJson writes all four keys in a fixed order.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UiStepButtonEventDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<UiStepButtonEventData>() {
  /**
   * The index of each name here is the case number that selectName returns in fromJson, so
   * reordering this list changes which field a key fills.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "button_name",
      "step_name", "metadata")

  private val nullableUiStepButtonTypeAdapter: JsonAdapter<UiStepButtonType?> =
      moshi.adapter(UiStepButtonType::class.java, emptySet(), "type")

  /**
   * Shared by button_name and step_name.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "buttonName")

  private val nullableTrackingMetadataAdapter: JsonAdapter<TrackingMetadata?> =
      moshi.adapter(TrackingMetadata::class.java, emptySet(), "metadata")

  @Volatile
  private var constructorRef: Constructor<UiStepButtonEventData>? = null

  override fun toString(): String = "GeneratedJsonAdapter(UiStepButtonEventData)"

  override fun fromJson(reader: JsonReader): UiStepButtonEventData {
    var type: UiStepButtonType? = null
    var buttonName: String? = null
    var stepName: String? = null
    var metadata: TrackingMetadata? = null
    // All bits start set, and each key read clears its bit (type 1, button_name 2, step_name 4,
    // metadata 8). This happens even when the value is JSON null, so an explicit null replaces the
    // default.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          type = nullableUiStepButtonTypeAdapter.fromJson(reader)
          mask = mask and 1.inv()
        }
        1 -> {
          buttonName = nullableStringAdapter.fromJson(reader)
          mask = mask and 2.inv()
        }
        2 -> {
          stepName = nullableStringAdapter.fromJson(reader)
          mask = mask and 4.inv()
        }
        3 -> {
          metadata = nullableTrackingMetadataAdapter.fromJson(reader)
          mask = mask and 8.inv()
        }
      }
    }
    reader.endObject()
    // -16 means bits 0 to 3 are all cleared. Example: with only type and metadata present, mask is
    // -1 and ~1 and ~8 = -10, so the defaults constructor runs and fills buttonName and stepName
    // from their defaults.
    return if (mask == -16) {
      UiStepButtonEventData(
        type = type,
        buttonName = buttonName,
        stepName = stepName,
        metadata = metadata
      )
    } else {
      val localConstructor: Constructor<UiStepButtonEventData> = constructorRef
          ?: UiStepButtonEventData::class.java.getDeclaredConstructor(UiStepButtonType::class.java,
              String::class.java, String::class.java, TrackingMetadata::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
              .also { constructorRef = it }
      localConstructor.newInstance(
          type,
          buttonName,
          stepName,
          metadata,
          mask,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: UiStepButtonEventData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    nullableUiStepButtonTypeAdapter.toJson(writer, value_.type)
    writer.name("button_name")
    nullableStringAdapter.toJson(writer, value_.buttonName)
    writer.name("step_name")
    nullableStringAdapter.toJson(writer, value_.stepName)
    writer.name("metadata")
    nullableTrackingMetadataAdapter.toJson(writer, value_.metadata)
    writer.endObject()
  }
}
