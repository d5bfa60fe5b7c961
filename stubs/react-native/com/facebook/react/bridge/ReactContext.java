/*
 * Stand-in for React Native (react-android): its JS engine and bridge are native and cannot load
 * on the JVM. Instead of a JS instance, the context holds the registered native modules and
 * records what JS receives:
 * - callNativeMethod(module, method, args...) is the JS side calling native code: it reaches a
 *   registered module by getName() and a @ReactMethod by reflection, numbers converted to the
 *   parameter types as RN does;
 * - getJSModule(...) returns JS modules whose calls are recorded (getJSCalls());
 * - getLoadedBundle() is the source url of the bundle loaded into it.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {

    /** One call that JS received: the JS module's interface name, the method, the arguments. */
    public static final class JSCall {
        public final String module;
        public final String method;
        public final List<Object> args;

        JSCall(String module, String method, List<Object> args) {
            this.module = module;
            this.method = method;
            this.args = args;
        }

        @Override
        public String toString() {
            return module + "." + method + args;
        }
    }

    private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
    private final List<JSCall> mJSCalls = new CopyOnWriteArrayList<>();
    /**
     * Held as a strong reference in this stub; RN's context keeps the current activity in a
     * WeakReference.
     */
    private volatile Activity mCurrentActivity;
    private volatile String mLoadedBundle;

    public ReactContext(Context base) {
        super(base);
    }

    /** Registers modules by name; two modules with one name are an error, as in RN. */
    public void registerNativeModules(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            NativeModule existing = mNativeModules.put(module.getName(), module);
            // Any repeated name throws here; RN lets a module whose canOverrideExistingModule() is
            // true replace the earlier one.
            if (existing != null) {
                throw new IllegalStateException("Native module " + module.getClass().getSimpleName()
                        + " tried to override " + existing.getClass().getSimpleName()
                        + " for module name " + module.getName());
            }
        }
    }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : mNativeModules.values()) {
            if (nativeModuleInterface.isInstance(module)) {
                return nativeModuleInterface.cast(module);
            }
        }
        return null;
    }

    /** The JS side: calls moduleName.methodName(args) on the calling thread and returns its result. */
    public Object callNativeMethod(String moduleName, String methodName, Object... args) {
        NativeModule module = mNativeModules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module named " + moduleName);
        }
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            if (types.length != args.length) {
                throw new IllegalArgumentException(moduleName + "." + methodName + " got " + args.length
                        + " arguments, expected " + types.length);
            }
            Object[] javaArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                javaArgs[i] = toJava(args[i], types[i]);
            }
            try {
                return method.invoke(module, javaArgs);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new RuntimeException(cause);
            }
        }
        throw new IllegalArgumentException(moduleName + " has no @ReactMethod " + methodName);
    }

    /** JS numbers are doubles; RN converts them to the parameter's number type. */
    private static Object toJava(Object arg, Class<?> type) {
        if (arg instanceof Number) {
            Number number = (Number) arg;
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
        }
        return arg;
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(final Class<T> jsInterface) {
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
                (proxy, method, args) -> {
                    mJSCalls.add(new JSCall(jsInterface.getSimpleName(), method.getName(),
                            args == null ? Collections.emptyList() : Arrays.asList(args)));
                    return null;
                });
    }

    /** Every call JS modules received from this context, oldest first. */
    public List<JSCall> getJSCalls() {
        return Collections.unmodifiableList(mJSCalls);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void onHostResume(Activity activity) {
        // Only the activity is stored; RN's context also calls onHostResume on each registered
        // LifecycleEventListener.
        mCurrentActivity = activity;
    }

    public void onHostDestroy() {
        mCurrentActivity = null;
    }

    /** The source url of the bundle loaded into this context, null before it is loaded. */
    public String getLoadedBundle() {
        return mLoadedBundle;
    }

    void setLoadedBundle(String sourceUrl) {
        mLoadedBundle = sourceUrl;
    }
}
