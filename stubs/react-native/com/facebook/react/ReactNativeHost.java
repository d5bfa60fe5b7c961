/*
 * Stand-in for React Native (react-android): its JS engine and bridge are native and cannot load
 * on the JVM. The host builds one ReactInstanceManager from its packages and its bundle: the
 * file of getJSBundleFile(), or an asset for an "assets://" url, or else the assets bundle
 * getBundleAssetName(). There is no dev server here: getJSMainModuleName() and
 * getUseDeveloperSupport() (which name what a dev server would serve) are not used here.
 */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.JSBundleLoader;

import java.util.List;

public abstract class ReactNativeHost {

    private static final String ASSETS_PREFIX = "assets://";

    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager = createReactInstanceManager();
        }
        return mReactInstanceManager;
    }

    public boolean hasInstance() {
        return mReactInstanceManager != null;
    }

    protected ReactInstanceManager createReactInstanceManager() {
        String jsBundleFile = getJSBundleFile();
        JSBundleLoader bundleLoader;
        if (jsBundleFile == null) {
            bundleLoader = JSBundleLoader.createAssetLoader(mApplication, ASSETS_PREFIX + getBundleAssetName(), false);
        } else if (jsBundleFile.startsWith(ASSETS_PREFIX)) {
            bundleLoader = JSBundleLoader.createAssetLoader(mApplication, jsBundleFile, false);
        } else {
            bundleLoader = JSBundleLoader.createFileLoader(jsBundleFile);
        }
        return new ReactInstanceManager(mApplication, getPackages(), bundleLoader);
    }

    protected String getJSBundleFile() {
        return null;
    }

    protected String getBundleAssetName() {
        return "index.android.bundle";
    }

    protected String getJSMainModuleName() {
        return "index.android";
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();
}
