/*
 * Stand-in for Expo's ReactNativeHostWrapper (expo-modules-core), part of the React Native host,
 * whose JS engine and bridge are native and cannot load on the JVM. No Expo module is installed,
 * so the wrapper adds nothing: it delegates to the wrapped host, whose own instance manager is
 * used (getPackages, protected there, by reflection).
 */
package expo.modules;

import android.app.Application;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.lang.reflect.Method;
import java.util.List;

public class ReactNativeHostWrapper extends ReactNativeHost {

    private final ReactNativeHost mHost;

    public ReactNativeHostWrapper(Application application, ReactNativeHost host) {
        super(application);
        mHost = host;
    }

    @Override
    public ReactInstanceManager getReactInstanceManager() {
        return mHost.getReactInstanceManager();
    }

    @Override
    public boolean hasInstance() {
        return mHost.hasInstance();
    }

    @Override
    public boolean getUseDeveloperSupport() {
        return mHost.getUseDeveloperSupport();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<ReactPackage> getPackages() {
        return (List<ReactPackage>) invokeDelegateMethod("getPackages");
    }

    private Object invokeDelegateMethod(String name) {
        try {
            Method method = ReactNativeHost.class.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(mHost);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
