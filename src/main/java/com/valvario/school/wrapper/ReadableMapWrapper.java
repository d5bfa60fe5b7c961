/*
 * Reads typed values from a React Native ReadableMap without throwing: each getter returns the
 * caller's default when the map is null, the key is missing, or the stored value has another type,
 * so getBoolean("x", false) on the string "true" returns false.
 */
package com.valvario.school.wrapper;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

public class ReadableMapWrapper {
    private ReadableMap mReadableMap;

    public ReadableMapWrapper(ReadableMap map) {
        mReadableMap = map;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    /**
     * The one-argument form passes null as the default.
     */
    public String getString(String key, String defValue) {
        if (mReadableMap == null) return defValue;
        if (!mReadableMap.hasKey(key)) return defValue;
        ReadableType type = mReadableMap.getType(key);
        if (type != ReadableType.String) return defValue;
        return mReadableMap.getString(key);
    }

    public boolean getBoolean(String key, boolean defValue) {
        if (mReadableMap == null) return defValue;
        if (!mReadableMap.hasKey(key)) return defValue;
        ReadableType type = mReadableMap.getType(key);
        if (type != ReadableType.Boolean) return defValue;
        return mReadableMap.getBoolean(key);
    }
}
