/*
 * An enum singleton that holds one Gson, created when the class is loaded and reused by every
 * caller to turn objects into JSON and back.
 */
package com.valvario.school.gson;

import com.google.gson.Gson;

/**
 * One shared Gson for the app's JSON.
 */
public enum GsonUtil {

    INSTANCE;

    private final Gson mGson = new Gson();

    public Gson getGson() {
        return mGson;
    }

    public String toString(Object object) {
        return mGson.toJson(object);
    }

    public <T> T toObject(String json, Class<T> clazz) {
        return mGson.fromJson(json, clazz);
    }
}
