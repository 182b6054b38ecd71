package com.caltenor.mdiJson

import com.google.gson.Gson
import java.lang.reflect.Type
import mdi.sdk.JsonWriter

/**
 * Turns objects into JSON text and back, through Gson's reflective adapters.
 */
class JsonMapper {
    private val gson = Gson()

    fun toJson(obj: Any?): String = gson.toJson(obj)

    fun <T> fromJson(json: String, cls: Class<T>): T = gson.fromJson(json, cls)

    fun <T> fromJson(json: String, type: Type): T = gson.fromJson(json, type)

    fun toJson(obj: Any?, type: Type, writer: JsonWriter) = gson.toJson(obj, type, writer)

    // null for a null object, the JSON text otherwise.
    fun serialize(obj: Any?): String? = if (obj == null) null else gson.toJson(obj)
}
