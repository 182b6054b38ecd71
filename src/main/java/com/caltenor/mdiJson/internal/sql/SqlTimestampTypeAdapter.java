package com.caltenor.mdiJson.internal.sql;

import com.caltenor.mdiJson.MdiJson;
import com.caltenor.mdiJson.MoshiAdapters;
import com.caltenor.mdiJson.reflect.TypeToken;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

import mdi.sdk.JsonReader;
import mdi.sdk.JsonWriter;
import mdi.sdk.TypeAdapterFactory;

/**
 * Delegates to whatever adapter the MdiJson instance supplies for java.util.Date, so timestamps
 * share that adapter's text format.
 */
class SqlTimestampTypeAdapter extends MoshiAdapters {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public final MoshiAdapters create(MdiJson mdiJson, TypeToken typeToken) {
            if (typeToken.rawType == Timestamp.class) {
                // The Date adapter is looked up once, when the factory creates this adapter.
                return new SqlTimestampTypeAdapter(mdiJson.getAdapter(new TypeToken(Date.class)));
            }
            return null;
        }
    };
    public final MoshiAdapters dateTypeAdapter;

    public SqlTimestampTypeAdapter(MoshiAdapters abstractTypeAdapter) {
        this.dateTypeAdapter = abstractTypeAdapter;
    }

    @Override
    public final void write(JsonWriter writer, Object value) throws IOException {
        // Timestamp extends java.util.Date, so the Date adapter can write it directly.
        this.dateTypeAdapter.write(writer, (Timestamp) value);
    }

    @Override
    public final Object read(JsonReader reader) {
        Date date = (Date) this.dateTypeAdapter.read(reader);
        if (date != null) {
            // Only the millisecond value from the Date adapter is carried into the Timestamp.
            return new Timestamp(date.getTime());
        }
        return null;
    }
}
