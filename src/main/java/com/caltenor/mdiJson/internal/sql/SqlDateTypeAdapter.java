/*
 * Converts java.sql.Date values to and from JSON strings in the fixed "MMM d, yyyy" pattern, and
 * maps JSON null to and from Java null. The static FACTORY creates a new adapter, with its own
 * formatter, only when the requested raw type is exactly java.sql.Date. Both read and write hold
 * the adapter's lock because the shared SimpleDateFormat keeps mutable state between calls.
 */
package com.caltenor.mdiJson.internal.sql;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;

final class SqlDateTypeAdapter extends TypeAdapter<Date> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            // The exact class comparison does not match subclasses of java.sql.Date; returning
            // null lets Gson try its next factory.
            if (typeToken.getRawType() == Date.class) {
                return (TypeAdapter<T>) new SqlDateTypeAdapter();
            }
            return null;
        }
    };
    /**
     * The single-argument SimpleDateFormat constructor uses the JVM's default locale, so month
     * abbreviations such as "Jan" depend on that locale both when reading and when writing.
     */
    public final SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy");

    private SqlDateTypeAdapter() {
    }

    @Override
    public final Date read(JsonReader reader) throws IOException {
        Date parse;
        synchronized (this) {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                parse = null;
            } else {
                try {
                    // The formatter yields a java.util.Date, and its millisecond value is
                    // rewrapped as java.sql.Date; a ParseException is rethrown as
                    // JsonSyntaxException so callers see an ordinary Gson error.
                    parse = new Date(this.format.parse(reader.nextString()).getTime());
                } catch (ParseException e) {
                    throw new JsonSyntaxException(e);
                }
            }
        }
        return parse;
    }

    @Override
    public final void write(JsonWriter writer, Date date) throws IOException {
        String format;
        synchronized (this) {
            if (date == null) {
                format = null;
            } else {
                format = this.format.format(date);
            }
            // A null string makes the writer emit a JSON null literal.
            writer.value(format);
        }
    }
}
