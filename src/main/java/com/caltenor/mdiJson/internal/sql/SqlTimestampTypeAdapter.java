/*
 * Reads and writes java.sql.Timestamp through a java.util.Date adapter that the factory fetches
 * from the Gson instance. On write, a Timestamp is passed through unchanged because it is a
 * java.util.Date. On read, the milliseconds of the resulting Date become a new Timestamp, so any
 * sub-millisecond nanoseconds cannot survive a read.
 */
package com.caltenor.mdiJson.internal.sql;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Delegates to whatever adapter the Gson instance supplies for java.util.Date, so timestamps
 * share that adapter's text format.
 */
class SqlTimestampTypeAdapter extends TypeAdapter<Timestamp> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            if (typeToken.getRawType() == Timestamp.class) {
                // The Date adapter is resolved when this factory fires, so any java.util.Date
                // adapter registered on that Gson instance decides the text format.
                return (TypeAdapter<T>) new SqlTimestampTypeAdapter(gson.getAdapter(Date.class));
            }
            return null;
        }
    };
    public final TypeAdapter<Date> dateTypeAdapter;

    public SqlTimestampTypeAdapter(TypeAdapter<Date> dateTypeAdapter) {
        this.dateTypeAdapter = dateTypeAdapter;
    }

    @Override
    public final void write(JsonWriter writer, Timestamp value) throws IOException {
        this.dateTypeAdapter.write(writer, value);
    }

    @Override
    public final Timestamp read(JsonReader reader) throws IOException {
        Date date = this.dateTypeAdapter.read(reader);
        if (date != null) {
            // A null from the Date adapter, for example for JSON null, is returned as null rather
            // than wrapped.
            return new Timestamp(date.getTime());
        }
        return null;
    }
}
