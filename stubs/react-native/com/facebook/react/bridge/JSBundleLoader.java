/*
 * Stand-in for React Native (react-android): its JS engine and bridge are native and cannot load
 * on the JVM. A loader reads the bundle (from a file, or from the app's assets for an
 * "assets://" url) as RN would before running it; the JVM cannot run the JS, so it records on
 * the context which bundle was loaded (ReactContext.getLoadedBundle()).
 */
package com.facebook.react.bridge;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class JSBundleLoader {

    private static final String ASSETS_PREFIX = "assets://";

    /**
     * loadSynchronously is ignored in this stub; the asset is always read on the calling thread.
     */
    public static JSBundleLoader createAssetLoader(final Context context, final String assetUrl, boolean loadSynchronously) {
        return new JSBundleLoader() {
            @Override
            public String loadScript(ReactContext reactContext) {
                try (InputStream in = context.getAssets().open(assetUrl.substring(ASSETS_PREFIX.length()))) {
                    in.readAllBytes();
                } catch (IOException e) {
                    throw new RuntimeException("Unable to load script from assets " + assetUrl, e);
                }
                reactContext.setLoadedBundle(assetUrl);
                return assetUrl;
            }
        };
    }

    public static JSBundleLoader createFileLoader(final String fileName) {
        return new JSBundleLoader() {
            @Override
            public String loadScript(ReactContext reactContext) {
                try (InputStream in = new FileInputStream(fileName)) {
                    in.readAllBytes();
                } catch (IOException e) {
                    throw new RuntimeException("Unable to load script from file " + fileName, e);
                }
                reactContext.setLoadedBundle(fileName);
                return fileName;
            }
        };
    }

    /** Loads the bundle into the context and returns its source url. */
    public abstract String loadScript(ReactContext reactContext);
}
