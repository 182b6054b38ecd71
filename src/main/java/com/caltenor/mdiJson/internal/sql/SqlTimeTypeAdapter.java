package com.caltenor.mdiJson.internal.sql;

import com.caltenor.mdiJson.MdiJson;
import com.caltenor.mdiJson.MoshiAdapters;
import com.caltenor.mdiJson.reflect.TypeToken;

import java.io.IOException;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import mdi.sdk.JsonReader;
import mdi.sdk.JsonSyntaxException;
import mdi.sdk.JsonWriter;
import mdi.sdk.TypeAdapterFactory;

/**
 * Handles exactly java.sql.Time and converts it to and from a 12-hour "hh:mm:ss a" string.
 */
final class SqlTimeTypeAdapter extends MoshiAdapters {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public final MoshiAdapters create(MdiJson mdiJson, TypeToken typeToken) {
            if (typeToken.rawType == Time.class) {
                return new SqlTimeTypeAdapter();
            }
            return null;
        }
    };
    /**
     * There is no date field in this pattern, so 13:05:09 writes as "01:05:09 PM". A parsed value
     * falls on 1 January 1970 in the default time zone. The month, day and year of a written Time
     * are lost.
     */
    public final SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss a");

    private SqlTimeTypeAdapter() {
    }

    @Override
    public final Object read(JsonReader reader) {
        Date parse;
        // The shared formatter is only touched while holding this lock.
        synchronized (this) {
            // 9 is the null token
            if (reader.peek() == 9) {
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
        // The Time wrapper is built outside the lock. parse is null only when the token was JSON
        // null.
        return parse != null ? new Time(parse.getTime()) : parse;
    }

    @Override
    public final void write(JsonWriter writer, Object value) throws IOException {
        String format;
        Time time = (Time) value;
        synchronized (this) {
            if (time == null) {
                format = null;
            } else {
                format = this.format.format(time);
            }
            writer.value(format);
        }
    }
}
