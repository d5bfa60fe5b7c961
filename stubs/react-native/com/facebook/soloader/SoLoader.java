/*
 * Stand-in for SoLoader (com.facebook.soloader), the loader of React Native's native libraries.
 * The real one cannot start here (ApplicationInfo.nativeLibraryDir is null on the JVM) and nothing
 * native is loaded: init only records that it was called.
 */
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {

    private static boolean sInitialized;

    public static void init(Context context, boolean nativeExopackage) {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
