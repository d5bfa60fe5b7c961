/*
 * Stand-in for Expo's ApplicationLifecycleDispatcher (expo-modules-core), part of the React Native
 * host, whose JS engine and bridge are native and cannot load on the JVM. It calls the application
 * listeners of the installed Expo packages; none is installed here, so the list is empty.
 */
package expo.modules;

import android.app.Application;

import java.util.Collections;
import java.util.List;

public class ApplicationLifecycleDispatcher {

    public interface ApplicationLifecycleListener {
        void onCreate(Application application);
    }

    private static final List<ApplicationLifecycleListener> sListeners = Collections.emptyList();

    public static void onApplicationCreate(Application application) {
        for (ApplicationLifecycleListener listener : sListeners) {
            listener.onCreate(application);
        }
    }
}
