/*
 * Stand-in for React Native (react-android): its JS engine and bridge are native and cannot load
 * on the JVM. Marker for the JS modules that ReactContext.getJSModule hands out; their calls are
 * recorded as what JS received.
 */
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
