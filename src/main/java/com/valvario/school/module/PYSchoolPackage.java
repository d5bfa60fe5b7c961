/*
 * A React Native package that gives the bridge one native module, PYSchoolModule, and one view
 * manager, UnicornViewManager, each built with the context passed in.
 */
package com.valvario.school.module;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.valvario.school.components.UnicornViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * Registers PYSchoolModule and the Unicorn (Qiyu) customer service view with React Native.
 */
public class PYSchoolPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
        return Arrays.<NativeModule>asList(new PYSchoolModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(new UnicornViewManager(reactContext));
    }
}
