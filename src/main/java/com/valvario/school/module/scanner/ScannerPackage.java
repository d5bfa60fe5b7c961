/*
 * A React Native package that registers ScannerModule, the biometric prompt module, and no view
 * managers.
 */
package com.valvario.school.module.scanner;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers ScannerModule (biometric authentication) with React Native; it provides no views.
 */
public class ScannerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new ScannerModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Collections.emptyList returns one shared immutable list, so no new list is made on each
        // call.
        return Collections.emptyList();
    }
}
