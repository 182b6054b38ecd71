/*
 * Exposes the java.sql date and time adapter factories and DateType helpers only when the class
 * java.sql.Date can be loaded at runtime; otherwise every one of them is left null. Callers should
 * check HAS_JAVA_SQL, or test for null, before using them. The static initializer runs once, when
 * the class is first used.
 */
package com.caltenor.mdiJson.internal.sql;

import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.DefaultDateTypeAdapter.DateType;

import java.sql.Timestamp;
import java.util.Date;

public abstract class SqlTypeAdapters {
    public static final boolean HAS_JAVA_SQL;
    public static DateType<? extends Date> dateDateType;
    public static DateType<? extends Date> timestampDateType;
    public static TypeAdapterFactory dateFactory;
    public static TypeAdapterFactory timeFactory;
    public static TypeAdapterFactory timestampFactory;

    static {
        boolean found = false;
        try {
            // On a runtime without the java.sql module, this lookup throws ClassNotFoundException,
            // and found stays false.
            Class.forName("java.sql.Date");
            found = true;
        } catch (ClassNotFoundException unused) {
        }
        HAS_JAVA_SQL = found;
        if (found) {
            // Each DateType converts the java.util.Date produced by the default date parsing into
            // the java.sql subtype by copying its millisecond value.
            dateDateType = new DateType<java.sql.Date>(java.sql.Date.class) {
                @Override
                protected java.sql.Date deserialize(Date date) {
                    return new java.sql.Date(date.getTime());
                }
            };
            timestampDateType = new DateType<Timestamp>(Timestamp.class) {
                @Override
                protected Timestamp deserialize(Date date) {
                    return new Timestamp(date.getTime());
                }
            };
            // The factories are read only in this branch, so the java.sql adapter classes are
            // touched only after the probe has succeeded.
            dateFactory = SqlDateTypeAdapter.FACTORY;
            timeFactory = SqlTimeTypeAdapter.FACTORY;
            timestampFactory = SqlTimestampTypeAdapter.FACTORY;
        } else {
            dateDateType = null;
            timestampDateType = null;
            dateFactory = null;
            timeFactory = null;
            timestampFactory = null;
        }
    }
}
