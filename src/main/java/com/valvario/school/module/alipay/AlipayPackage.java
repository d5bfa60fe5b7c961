/*
 * Registers Alipay with React Native: createNativeModules returns a one-element list holding a new
 * AlipayModule for the given context, and createViewManagers returns an empty list since the
 * package supplies no native views.
 */
package com.valvario.school.module.alipay;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AlipayPackage implements ReactPackage {

    @Override public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(new AlipayModule(reactContext));
    }

    @Override public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
