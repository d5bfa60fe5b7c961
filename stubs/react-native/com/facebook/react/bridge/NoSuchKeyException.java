/*
 * Stand-in for React Native (react-android): its JS engine and bridge are native and cannot load
 * on the JVM. Thrown by the ReadableMap getters for a key that the map does not hold.
 */
package com.facebook.react.bridge;

public class NoSuchKeyException extends RuntimeException {

    public NoSuchKeyException(String key) {
        super(key);
    }
}
