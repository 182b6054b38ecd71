package com.caltenor.mdiJson.internal.sql;

import mdi.sdk.ArrayFactory;
import mdi.sdk.ObjectFactory;
import mdi.sdk.TypeAdapterFactory;

public abstract class SqlTypeAdapters {
    public static final boolean HAS_JAVA_SQL;
    public static ArrayFactory arrayFactory;
    public static ObjectFactory objectFactory;
    public static TypeAdapterFactory dateFactory;
    public static TypeAdapterFactory timeFactory;
    public static TypeAdapterFactory timestampFactory;

    static {
        boolean z = false;
        try {
            // Some runtimes lack the java.sql classes. In that case all factories below are null,
            // so callers must check HAS_JAVA_SQL before using them.
            Class.forName("java.sql.Date");
            z = true;
        } catch (ClassNotFoundException unused) {
        }
        HAS_JAVA_SQL = z;
        if (z) {
            arrayFactory = new ArrayFactory();
            objectFactory = new ObjectFactory();
            dateFactory = SqlDateTypeAdapter.FACTORY;
            timeFactory = SqlTimeTypeAdapter.FACTORY;
            timestampFactory = SqlTimestampTypeAdapter.FACTORY;
        } else {
            arrayFactory = null;
            objectFactory = null;
            dateFactory = null;
            timeFactory = null;
            timestampFactory = null;
        }
    }
}
