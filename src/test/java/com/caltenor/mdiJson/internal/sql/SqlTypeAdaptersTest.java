/*
 * Checks the Gson adapters for java.sql Date, Time and Timestamp that SqlTypeAdapters' three
 * factories create. Each adapter must write a JSON string, read the same value back, and pass JSON
 * null through both ways. A date in the wrong format is rejected, and each factory declines other
 * types. The default locale is pinned to US around every test and then restored.
 */
package com.caltenor.mdiJson.internal.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

@SuppressWarnings({"rawtypes", "unchecked"})
public class SqlTypeAdaptersTest {
    private final Gson gson = new Gson();
    // Holds the JVM default locale so restoreLocale can put it back for tests that run later.
    private Locale locale;

    @Before
    public void useUsLocale() {
        // The adapters format month names and AM/PM in the default locale.
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    // The factory is asked for a TypeToken the way Gson asks it. It returns null for types it does
    // not serve.
    private TypeAdapter adapter(TypeAdapterFactory factory, Class<?> type) {
        return factory.create(gson, TypeToken.get(type));
    }

    private static String write(TypeAdapter adapter, Object value) {
        return adapter.toJson(value);
    }

    private static Object read(TypeAdapter adapter, String json) throws Exception {
        return adapter.fromJson(json);
    }

    @Test
    public void writesAndReadsSqlDateTimeAndTimestamp() throws Exception {
        TypeAdapter date = adapter(SqlTypeAdapters.dateFactory, Date.class);
        // A Date is written as a medium-style date with no time: 2024-01-05 becomes "Jan 5, 2024".
        assertEquals("\"Jan 5, 2024\"", write(date, Date.valueOf("2024-01-05")));
        assertEquals(Date.valueOf("2024-01-05"), read(date, "\"Jan 5, 2024\""));

        TypeAdapter time = adapter(SqlTypeAdapters.timeFactory, Time.class);
        // Time uses a 12-hour clock with AM/PM: 13:05:09 becomes "01:05:09 PM".
        assertEquals("\"01:05:09 PM\"", write(time, Time.valueOf("13:05:09")));
        assertEquals(Time.valueOf("13:05:09"), read(time, "\"01:05:09 PM\""));

        TypeAdapter timestamp = adapter(SqlTypeAdapters.timestampFactory, Timestamp.class);
        Timestamp stamp = Timestamp.valueOf("2024-01-05 10:15:30");
        Object back = read(timestamp, write(timestamp, stamp));
        // Reading must give back a Timestamp, not a plain java.util.Date, equal to the one
        // written.
        assertEquals(Timestamp.class, back.getClass());
        assertEquals(stamp, back);

        for (TypeAdapter each : new TypeAdapter[] {date, time, timestamp}) {
            assertEquals("null", write(each, null));
            assertNull(read(each, "null"));
        }
    }

    @Test
    public void malformedDateIsASyntaxError() {
        TypeAdapter date = adapter(SqlTypeAdapters.dateFactory, Date.class);
        // An ISO date does not match the expected pattern, and the parse failure surfaces as
        // JsonSyntaxException.
        assertThrows(JsonSyntaxException.class, () -> read(date, "\"2024-01-05\""));
    }

    @Test
    public void factoriesGiveNullForOtherTypes() {
        assertNull(adapter(SqlTypeAdapters.dateFactory, java.util.Date.class));
        // Each factory matches only its exact class: the time factory refuses java.sql.Date, and
        // the other two refuse java.util.Date.
        assertNull(adapter(SqlTypeAdapters.timeFactory, Date.class));
        assertNull(adapter(SqlTypeAdapters.timestampFactory, java.util.Date.class));
    }
}
