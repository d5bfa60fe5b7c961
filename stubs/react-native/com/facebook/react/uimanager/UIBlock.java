/*
 * Stand-in for React Native (react-android): its JS engine and bridge are native and cannot load
 * on the JVM. Work that UIManagerModule.addUIBlock runs on the UI thread.
 */
package com.facebook.react.uimanager;

public interface UIBlock {

    void execute(NativeViewHierarchyManager nativeViewHierarchyManager);
}
