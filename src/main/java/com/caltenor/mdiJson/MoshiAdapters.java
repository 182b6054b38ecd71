package com.caltenor.mdiJson;

import java.io.IOException;

import mdi.sdk.JsonReader;
import mdi.sdk.JsonWriter;

/**
 * Converts one type to and from JSON. MdiJson.getAdapter and the TypeAdapterFactory
 * implementations supply instances.
 */
public abstract class MoshiAdapters {
    public abstract Object read(JsonReader reader);

    public abstract void write(JsonWriter writer, Object value) throws IOException;
}
