package com.caltenor.mdiJson

import com.caltenor.mdiJson.reflect.TypeToken
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import mdi.sdk.JsonReader
import mdi.sdk.JsonWriter

/**
 * Supplies adapters for any type, backed by Gson's own adapters.
 */
class MdiJson {
    private val gson = Gson()

    fun getAdapter(typeToken: TypeToken): MoshiAdapters {
        @Suppress("UNCHECKED_CAST")
        val adapter = gson.getAdapter(com.google.gson.reflect.TypeToken.get(typeToken.type)) as TypeAdapter<Any?>
        return object : MoshiAdapters() {
            override fun read(reader: JsonReader): Any? = adapter.read(reader.delegate)

            override fun write(writer: JsonWriter, value: Any?) = adapter.write(writer, value)
        }
    }
}
