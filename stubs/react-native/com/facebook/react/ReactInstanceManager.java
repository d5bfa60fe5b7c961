/*
 * Stand-in for React Native (react-android): its JS engine and bridge are native and cannot load
 * on the JVM. The manager builds a React context on a background thread as RN does: it registers
 * the core modules (UIManager, DeviceEventManager) and every package's modules and view managers,
 * initializes the modules and loads the bundle through mBundleLoader (the JVM cannot run it: the
 * context records which bundle it loaded), then publishes the context. awaitReactContext(ms) lets
 * a caller wait for the context being built.
 */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {

    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    // UpdateManager replaces the loader by reflection under this name.
    private JSBundleLoader mBundleLoader;
    private volatile boolean mHasStartedCreatingInitialContext;
    private volatile ReactContext mCurrentReactContext;
    private volatile Thread mCreateReactContextThread;
    private Activity mCurrentActivity;

    ReactInstanceManager(Application application, List<ReactPackage> packages, JSBundleLoader bundleLoader) {
        mApplication = application;
        mPackages = packages;
        mBundleLoader = bundleLoader;
    }

    public boolean hasStartedCreatingInitialContext() {
        return mHasStartedCreatingInitialContext;
    }

    /** Builds the first context; later calls do nothing. */
    public void createReactContextInBackground() {
        // A second call returns silently in this stub; RN asserts that the initial context has not
        // been started yet.
        if (mHasStartedCreatingInitialContext) {
            return;
        }
        recreateReactContextInBackground();
    }

    /** Builds a new context with the current bundle loader; it replaces the current one when ready. */
    public void recreateReactContextInBackground() {
        mHasStartedCreatingInitialContext = true;
        final JSBundleLoader bundleLoader = mBundleLoader;
        Thread thread = new Thread(() -> createReactContext(bundleLoader), "create_react_context");
        mCreateReactContextThread = thread;
        thread.start();
    }

    private void createReactContext(JSBundleLoader bundleLoader) {
        ReactApplicationContext reactContext = new ReactApplicationContext(mApplication);
        List<NativeModule> modules = new ArrayList<>();
        List<ViewManager> viewManagers = new ArrayList<>();
        for (ReactPackage reactPackage : mPackages) {
            modules.addAll(reactPackage.createNativeModules(reactContext));
            viewManagers.addAll(reactPackage.createViewManagers(reactContext));
        }
        modules.add(0, new UIManagerModule(reactContext, viewManagers));
        modules.add(1, new DeviceEventManagerModule(reactContext));
        reactContext.registerNativeModules(modules);
        for (NativeModule module : modules) {
            module.initialize();
        }
        bundleLoader.loadScript(reactContext);
        synchronized (this) {
            if (mCurrentActivity != null) {
                reactContext.onHostResume(mCurrentActivity);
            }
            // The replaced context is not torn down here, unlike RN, which destroys the old
            // context before setting up the new one.
            mCurrentReactContext = reactContext;
        }
    }

    /** Null until the first context is built. */
    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    /** Waits up to timeoutMillis for the context being built, then returns the current one. */
    public ReactContext awaitReactContext(long timeoutMillis) throws InterruptedException {
        Thread thread = mCreateReactContextThread;
        if (thread != null) {
            thread.join(timeoutMillis);
        }
        return mCurrentReactContext;
    }

    public synchronized void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostResume(activity);
        }
    }

    public synchronized void onHostDestroy(Activity activity) {
        if (mCurrentActivity != activity) {
            return;
        }
        mCurrentActivity = null;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostDestroy();
        }
    }
}
