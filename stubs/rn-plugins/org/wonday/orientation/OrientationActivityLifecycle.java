/*
 * Stand-in for react-native-orientation-locker, an RN plug-in of the React Native host (whose JS
 * engine and bridge are native and cannot load on the JVM). The singleton receives the activity
 * lifecycle for the plug-in's orientation module; that module is not in this build's packages,
 * so no one is listening and the callbacks have nothing to pass on.
 */
package org.wonday.orientation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class OrientationActivityLifecycle implements Application.ActivityLifecycleCallbacks {

    private static final OrientationActivityLifecycle sInstance = new OrientationActivityLifecycle();

    public static OrientationActivityLifecycle getInstance() {
        return sInstance;
    }

    private OrientationActivityLifecycle() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
