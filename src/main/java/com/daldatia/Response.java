package com.daldatia;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

/**
 * The result a DaldaTiaModule promise resolves with. getObject() builds it as a React Native map,
 * the only kind of map the bridge hands to JavaScript.
 */
public class Response {
    private final boolean success;
    private final String message;

    public Response(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public WritableMap getObject() {
        WritableMap map = Arguments.createMap();
        map.putBoolean("success", success);
        map.putString("message", message);
        return map;
    }
}
