/*
 * Stand-in for React Native (react-android): its JS engine and bridge are native and cannot load
 * on the JVM. Resolves a react tag to the view that has it as id (RN gives native views their
 * tag as id) in the React context's current activity.
 */
package com.facebook.react.uimanager;

import android.app.Activity;
import android.view.View;

import com.facebook.react.bridge.ReactContext;

public class NativeViewHierarchyManager {

    private final ReactContext mReactContext;

    NativeViewHierarchyManager(ReactContext reactContext) {
        mReactContext = reactContext;
    }

    public View resolveView(int tag) {
        Activity activity = mReactContext.getCurrentActivity();
        // Unlike React Native's tag registry, only views in the current activity are found.
        View view = activity == null ? null : activity.findViewById(tag);
        if (view == null) {
            throw new IllegalViewOperationException("Trying to resolve view with tag " + tag + " which doesn't exist");
        }
        return view;
    }
}
