/*
 * Converts VideoTrackingEventData to and from a JSON object with the camelCase keys stepName,
 * videoCaptureMethod, errorMsg and metadata. The reader fills four locals and clears a mask bit
 * for each of the last three keys it finds. The mask then selects either the direct constructor or
 * the cached reflective defaults constructor. Writing emits the same four keys in a fixed order
 * and rejects a null object.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class VideoTrackingEventDataJsonAdapter(moshi: Moshi) : JsonAdapter<VideoTrackingEventData>() {
    /**
     * The index of each key here is the branch number checked in fromJson, so reordering this list
     * changes which field a value is stored in.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("stepName", "videoCaptureMethod",
        "errorMsg", "metadata")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "stepName")

    /**
     * Delegates the nested metadata object to whatever adapter the Moshi instance supplies for
     * TrackingMetadata.
     */
    private val nullableTrackingMetadataAdapter: JsonAdapter<TrackingMetadata?> =
        moshi.adapter(TrackingMetadata::class.java, emptySet(), "metadata")

    @Volatile
    private var constructorRef: Constructor<VideoTrackingEventData>? = null

    /**
     * 44 is exactly 21 prefix characters, 22 for the class name and 1 for the parenthesis.
     */
    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("VideoTrackingEventData").append(')')
    }

    override fun fromJson(reader: JsonReader): VideoTrackingEventData {
        var stepName: String? = null
        var videoCaptureMethod: String? = null
        var errorMsg: String? = null
        var metadata: TrackingMetadata? = null
        // -1 has every bit set; bit 1 stands for videoCaptureMethod, bit 2 for errorMsg and bit 3
        // for metadata.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and its value keeps the reader positioned at the next
                    // key.
                    reader.skipValue()
                }
                0 -> {
                    // stepName has no mask bit, so whether it was present does not affect which
                    // constructor runs.
                    stepName = nullableStringAdapter.fromJson(reader)
                }
                1 -> {
                    videoCaptureMethod = nullableStringAdapter.fromJson(reader)
                    mask = mask and (2.inv())
                }
                2 -> {
                    errorMsg = nullableStringAdapter.fromJson(reader)
                    // Example: videoCaptureMethod and errorMsg present but metadata absent gives
                    // -1 & ~2 & ~4 = 0xfffffff9, so the defaults path is taken.
                    mask = mask and (4.inv())
                }
                3 -> {
                    metadata = nullableTrackingMetadataAdapter.fromJson(reader)
                    mask = mask and (8.inv())
                }
            }
        }
        reader.endObject()
        // Equal only when all three masked keys were read.
        if (mask == 0xfffffff1.toInt()) {
            return VideoTrackingEventData(
                stepName = stepName,
                videoCaptureMethod = videoCaptureMethod,
                errorMsg = errorMsg,
                metadata = metadata
            )
        } else {
            // Cached after the first partial object; threads racing on the first one each repeat the lookup.
            val localConstructor: Constructor<VideoTrackingEventData> = constructorRef ?:
                    VideoTrackingEventData::class.java.getDeclaredConstructor(String::class.java,
                            String::class.java, String::class.java, TrackingMetadata::class.java,
                            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        constructorRef = it
                    }
            // The trailing null fills the marker parameter; mask tells the constructor which
            // parameters to take from their defaults.
            return localConstructor.newInstance(
                stepName,
                videoCaptureMethod,
                errorMsg,
                metadata,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: VideoTrackingEventData?) {
        // Callers must wrap this adapter with nullSafe() to write a null value.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("stepName")
        nullableStringAdapter.toJson(writer, value_.stepName)
        writer.name("videoCaptureMethod")
        nullableStringAdapter.toJson(writer, value_.videoCaptureMethod)
        writer.name("errorMsg")
        nullableStringAdapter.toJson(writer, value_.errorMsg)
        writer.name("metadata")
        nullableTrackingMetadataAdapter.toJson(writer, value_.metadata)
        writer.endObject()
    }
}
