/*
 * Converts VideoStopRequestEventData to and from a JSON object with the snake_case keys step_name,
 * page_name, capture_method and metadata. fromJson reads the keys in any order and records in a
 * bit mask which of the last three appeared. If all three appeared it calls the plain constructor.
 * Otherwise it calls the reflective defaults constructor, cached in constructorRef, which fills
 * the absent fields. toJson always writes all four keys in a fixed order.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class VideoStopRequestEventDataJsonAdapter(moshi: Moshi) : JsonAdapter<VideoStopRequestEventData>() {
    /**
     * selectName returns the position in this list, so the when branches in fromJson depend on
     * this exact order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("step_name", "page_name",
        "capture_method", "metadata")

    /**
     * One adapter serves all three string fields, both reading and writing.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "stepName")

    private val nullableTrackingMetadataAdapter: JsonAdapter<TrackingMetadata?> =
        moshi.adapter(TrackingMetadata::class.java, emptySet(), "metadata")

    @Volatile
    private var constructorRef: Constructor<VideoStopRequestEventData>? = null

    /**
     * 47 is the exact length of the result: 21 for the prefix, 25 for the class name and 1 for the
     * closing parenthesis.
     */
    override fun toString(): String = buildString(47) {
        append("GeneratedJsonAdapter(").append("VideoStopRequestEventData").append(')')
    }

    override fun fromJson(reader: JsonReader): VideoStopRequestEventData {
        var stepName: String? = null
        var pageName: String? = null
        var captureMethod: String? = null
        var metadata: TrackingMetadata? = null
        // All bits start set; a cleared bit means that field's key was present, even with a JSON
        // null value.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // Reading step_name never changes mask, so bit 0 stays set either way.
                    stepName = nullableStringAdapter.fromJson(reader)
                }
                1 -> {
                    pageName = nullableStringAdapter.fromJson(reader)
                    // Example: an object with only page_name leaves mask as 0xfffffffd, which does
                    // not match the check below.
                    mask = mask and (2.inv())
                }
                2 -> {
                    captureMethod = nullableStringAdapter.fromJson(reader)
                    mask = mask and (4.inv())
                }
                3 -> {
                    metadata = nullableTrackingMetadataAdapter.fromJson(reader)
                    mask = mask and (8.inv())
                }
            }
        }
        reader.endObject()
        // This value has only bits 1, 2 and 3 cleared, so it matches only when page_name,
        // capture_method and metadata all appeared.
        if (mask == 0xfffffff1.toInt()) {
            return VideoStopRequestEventData(
                stepName = stepName,
                pageName = pageName,
                captureMethod = captureMethod,
                metadata = metadata
            )
        } else {
            // The defaults constructor takes the four fields, then the mask, then a marker; set
            // bits tell it to use the declared default for that parameter.
            val localConstructor: Constructor<VideoStopRequestEventData> = constructorRef 
                    ?: VideoStopRequestEventData::class.java.getDeclaredConstructor(String::class.java,
                        String::class.java, String::class.java, TrackingMetadata::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        constructorRef = it
                    }
            return localConstructor.newInstance(
                stepName,
                pageName,
                captureMethod,
                metadata,
                mask,
                null
            )
        }
    }

    /**
     * Non-null only; a null value throws instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: VideoStopRequestEventData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // A field that is null in the object is still passed to its adapter rather than skipped
        // here.
        writer.name("step_name")
        nullableStringAdapter.toJson(writer, value_.stepName)
        writer.name("page_name")
        nullableStringAdapter.toJson(writer, value_.pageName)
        writer.name("capture_method")
        nullableStringAdapter.toJson(writer, value_.captureMethod)
        writer.name("metadata")
        nullableTrackingMetadataAdapter.toJson(writer, value_.metadata)
        writer.endObject()
    }
}
