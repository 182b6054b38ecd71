package com.caltenor.mdiJson.internal.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.caltenor.mdiJson.MdiJson;
import com.caltenor.mdiJson.MoshiAdapters;
import com.caltenor.mdiJson.reflect.TypeToken;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Locale;
import mdi.sdk.JsonReader;
import mdi.sdk.JsonSyntaxException;
import mdi.sdk.JsonWriter;
import mdi.sdk.TypeAdapterFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SqlTypeAdaptersTest {
    private final MdiJson mdiJson = new MdiJson();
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

    private MoshiAdapters adapter(TypeAdapterFactory factory, Class<?> type) {
        return factory.create(mdiJson, new TypeToken(type));
    }

    private static String write(MoshiAdapters adapter, Object value) throws Exception {
        StringWriter out = new StringWriter();
        adapter.write(new JsonWriter(out), value);
        return out.toString();
    }

    private static Object read(MoshiAdapters adapter, String json) {
        return adapter.read(new JsonReader(new StringReader(json)));
    }

    @Test
    public void writesAndReadsSqlDateTimeAndTimestamp() throws Exception {
        MoshiAdapters date = adapter(SqlTypeAdapters.dateFactory, Date.class);
        assertEquals("\"Jan 5, 2024\"", write(date, Date.valueOf("2024-01-05")));
        assertEquals(Date.valueOf("2024-01-05"), read(date, "\"Jan 5, 2024\""));

        MoshiAdapters time = adapter(SqlTypeAdapters.timeFactory, Time.class);
        assertEquals("\"01:05:09 PM\"", write(time, Time.valueOf("13:05:09")));
        assertEquals(Time.valueOf("13:05:09"), read(time, "\"01:05:09 PM\""));

        MoshiAdapters timestamp = adapter(SqlTypeAdapters.timestampFactory, Timestamp.class);
        Timestamp stamp = Timestamp.valueOf("2024-01-05 10:15:30");
        Object back = read(timestamp, write(timestamp, stamp));
        assertEquals(Timestamp.class, back.getClass());
        assertEquals(stamp, back);

        for (MoshiAdapters each : new MoshiAdapters[] {date, time, timestamp}) {
            assertEquals("null", write(each, null));
            assertNull(read(each, "null"));
        }
    }

    @Test
    public void malformedDateIsASyntaxError() {
        MoshiAdapters date = adapter(SqlTypeAdapters.dateFactory, Date.class);
        assertThrows(JsonSyntaxException.class, () -> read(date, "\"2024-01-05\""));
    }

    @Test
    public void factoriesGiveNullForOtherTypes() {
        assertNull(adapter(SqlTypeAdapters.dateFactory, java.util.Date.class));
        assertNull(adapter(SqlTypeAdapters.timeFactory, Date.class));
        assertNull(adapter(SqlTypeAdapters.timestampFactory, java.util.Date.class));
    }
}
