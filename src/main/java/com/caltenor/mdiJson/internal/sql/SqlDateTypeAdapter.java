package com.caltenor.mdiJson.internal.sql;

import com.caltenor.mdiJson.MdiJson;
import com.caltenor.mdiJson.MoshiAdapters;
import com.caltenor.mdiJson.reflect.TypeToken;

import java.io.IOException;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import mdi.sdk.JsonReader;
import mdi.sdk.JsonSyntaxException;
import mdi.sdk.JsonWriter;
import mdi.sdk.TypeAdapterFactory;

/**
 * Handles exactly java.sql.Date and converts it to and from text in the "MMM d, yyyy" pattern, for
 * example "Jan 5, 2024".
 */
final class SqlDateTypeAdapter extends MoshiAdapters {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public final MoshiAdapters create(MdiJson mdiJson, TypeToken typeToken) {
            // Matches the exact class only. A subclass of java.sql.Date gets null here.
            if (typeToken.rawType == Date.class) {
                return new SqlDateTypeAdapter();
            }
            return null;
        }
    };
    /**
     * SimpleDateFormat keeps mutable state between calls, so every use goes through
     * synchronized(this). It uses the default locale and time zone.
     */
    public final SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy");

    private SqlDateTypeAdapter() {
    }

    @Override
    public final Object read(JsonReader reader) {
        Date parse;
        synchronized (this) {
            // 9 is the null token
            if (reader.peek() == 9) {
                reader.nextNull();
                parse = null;
            } else {
                try {
                    // The parsed java.util.Date is rewrapped as java.sql.Date with the same
                    // millisecond value. A ParseException is rethrown as JsonSyntaxException.
                    parse = new Date(this.format.parse(reader.nextString()).getTime());
                } catch (ParseException e) {
                    throw new JsonSyntaxException(e);
                }
            }
        }
        return parse;
    }

    @Override
    public final void write(JsonWriter writer, Object value) throws IOException {
        String format;
        Date date = (Date) value;
        synchronized (this) {
            // A null date passes null to writer.value.
            if (date == null) {
                format = null;
            } else {
                format = this.format.format(date);
            }
            writer.value(format);
        }
    }
}
