/*
 * Reads and writes VideoIceCompleteEventData as a JSON object keyed step_name, page_name,
 * capture_method, num_candidates and metadata. One String adapter serves the three text keys, with
 * separate Int and TrackingMetadata adapters for the rest. fromJson tracks seen keys in a bit mask
 * to choose between the direct constructor and a reflective defaults constructor cached in
 * constructorRef. toJson emits every key in the same order.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class VideoIceCompleteEventDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<VideoIceCompleteEventData>() {
  private val options: JsonReader.Options = JsonReader.Options.of("step_name", "page_name",
      "capture_method", "num_candidates", "metadata")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "stepName")

  /**
   * Requests the boxed Integer type so the value can be null.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "numCandidates")

  private val nullableTrackingMetadataAdapter: JsonAdapter<TrackingMetadata?> =
      moshi.adapter(TrackingMetadata::class.java, emptySet(), "metadata")

  @Volatile
  private var constructorRef: Constructor<VideoIceCompleteEventData>? = null

  override fun toString(): String = "GeneratedJsonAdapter(VideoIceCompleteEventData)"

  override fun fromJson(reader: JsonReader): VideoIceCompleteEventData {
    var stepName: String? = null
    var pageName: String? = null
    var captureMethod: String? = null
    var numCandidates: Int? = null
    var metadata: TrackingMetadata? = null
    // Bits 1 to 4 stand for page_name, capture_method, num_candidates and metadata; reading a key
    // clears its bit, even when the value is JSON null.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // step_name clears no bit, so bit 0 stays set in every outcome.
        0 -> {
          stepName = nullableStringAdapter.fromJson(reader)
        }
        1 -> {
          pageName = nullableStringAdapter.fromJson(reader)
          mask = mask and 2.inv()
        }
        2 -> {
          captureMethod = nullableStringAdapter.fromJson(reader)
          mask = mask and 4.inv()
        }
        3 -> {
          numCandidates = nullableIntAdapter.fromJson(reader)
          mask = mask and 8.inv()
        }
        4 -> {
          metadata = nullableTrackingMetadataAdapter.fromJson(reader)
          mask = mask and 0x10.inv()
        }
      }
    }
    reader.endObject()
    // -31 has only bit 0 set among the low five bits, so this path runs once the other four keys
    // have all appeared, whatever happened to step_name. Example: only step_name and page_name
    // gives -1 and ~2 = -3, which goes to the defaults constructor.
    return if (mask == -31) {
      VideoIceCompleteEventData(
        stepName = stepName,
        pageName = pageName,
        captureMethod = captureMethod,
        numCandidates = numCandidates,
        metadata = metadata
      )
    } else {
      // The parameter list must match the declared constructor exactly, ending with the Int mask
      // and the marker type; getDeclaredConstructor throws if none matches.
      val localConstructor: Constructor<VideoIceCompleteEventData> =
          constructorRef ?:
              VideoIceCompleteEventData::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, String::class.java, Int::class.javaObjectType,
              TrackingMetadata::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                  .also { constructorRef = it }
      // The trailing null fills the marker parameter, and the set bits in mask tell the
      // constructor which arguments to replace with their defaults.
      localConstructor.newInstance(
          stepName,
          pageName,
          captureMethod,
          numCandidates,
          metadata,
          mask,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: VideoIceCompleteEventData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("step_name")
    nullableStringAdapter.toJson(writer, value_.stepName)
    writer.name("page_name")
    nullableStringAdapter.toJson(writer, value_.pageName)
    writer.name("capture_method")
    nullableStringAdapter.toJson(writer, value_.captureMethod)
    writer.name("num_candidates")
    nullableIntAdapter.toJson(writer, value_.numCandidates)
    writer.name("metadata")
    nullableTrackingMetadataAdapter.toJson(writer, value_.metadata)
    writer.endObject()
  }
}
