/*
 * Converts java.sql.Time values to and from JSON strings in the 12-hour "hh:mm:ss a" form, and
 * maps JSON null to and from Java null. The static FACTORY builds a fresh adapter only for the
 * exact raw type java.sql.Time. Parsing and formatting run under the adapter's lock because the
 * SimpleDateFormat instance is shared by every call on that adapter.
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
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

final class SqlTimeTypeAdapter extends TypeAdapter<Time> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            if (typeToken.getRawType() == Time.class) {
                return (TypeAdapter<T>) new SqlTimeTypeAdapter();
            }
            return null;
        }
    };
    /**
     * "hh" is the hour from 01 to 12 and "a" is the AM/PM marker. The pattern has no date fields,
     * so parsing fills the date from the formatter's epoch defaults; for example, "01:30:00 PM"
     * becomes 13:30 on 1 January 1970 in the default time zone.
     */
    public final SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss a");

    private SqlTimeTypeAdapter() {
    }

    @Override
    public final Time read(JsonReader reader) throws IOException {
        Date parse;
        synchronized (this) {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                parse = null;
            } else {
                try {
                    parse = this.format.parse(reader.nextString());
                } catch (ParseException e) {
                    throw new JsonSyntaxException(e);
                }
            }
        }
        // Wrapping the parsed value in Time happens outside the lock because it touches no shared
        // state; JSON null stays null.
        return parse != null ? new Time(parse.getTime()) : null;
    }

    @Override
    public final void write(JsonWriter writer, Time time) throws IOException {
        String format;
        synchronized (this) {
            if (time == null) {
                format = null;
            } else {
                // Only hour, minute, second and marker are written, so milliseconds and the date
                // part of the Time are lost on a round trip.
                format = this.format.format(time);
            }
            writer.value(format);
        }
    }
}
