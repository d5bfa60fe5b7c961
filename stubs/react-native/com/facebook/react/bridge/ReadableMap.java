/*
 * Stand-in for React Native (react-android): its JS engine and bridge are native and cannot load
 * on the JVM. A JS object as native code reads it; JavaOnlyMap is the implementation. The getters
 * throw NoSuchKeyException for a missing key and ClassCastException for a value of another type.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {

    boolean hasKey(String name);

    boolean isNull(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    String getString(String name);

    ReadableArray getArray(String name);

    ReadableMap getMap(String name);

    ReadableType getType(String name);

    HashMap<String, Object> toHashMap();
}
