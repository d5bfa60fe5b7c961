/*
 * Stand-in for React Native (react-android): its JS engine and bridge are native and cannot load
 * on the JVM. The default host adds the architecture and engine switches; the stand-in has only
 * the old architecture and no engine, so the values are kept but change nothing.
 */
package com.facebook.react.defaults;

import android.app.Application;

import com.facebook.react.ReactNativeHost;

public abstract class DefaultReactNativeHost extends ReactNativeHost {

    protected DefaultReactNativeHost(Application application) {
        super(application);
    }

    protected boolean isNewArchEnabled() {
        return false;
    }

    protected Boolean isHermesEnabled() {
        return true;
    }
}
