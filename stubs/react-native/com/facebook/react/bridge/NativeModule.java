/*
 * Stand-in for React Native (react-android): its JS engine and bridge are native (Hermes, JNI,
 * Yoga) and cannot load on the JVM. A native module is registered under getName() when the
 * ReactInstanceManager builds a context, and initialize() is called once it is registered.
 */
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();

    void initialize();
}
