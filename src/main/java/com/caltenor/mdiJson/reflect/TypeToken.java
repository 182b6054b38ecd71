package com.caltenor.mdiJson.reflect;

import java.lang.reflect.Type;

/**
 * A Type together with its raw class, which the TypeAdapterFactory implementations match on.
 */
public class TypeToken {
    public final Type type;
    public final Class<?> rawType;

    public TypeToken(Type type) {
        this.type = type;
        this.rawType = com.google.gson.reflect.TypeToken.get(type).getRawType();
    }
}
