/*
 * Stand-in for React Native (react-android): its JS engine and bridge are native and cannot load
 * on the JVM. A view manager creates a native view for JS (through UIManagerModule.createView):
 * the view gets its react tag as id, and the props are applied through the @ReactPropGroup
 * setters as setter(view, index of the prop's name, value); commands arrive by their id string.
 */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactPropGroup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(int reactTag, ThemedReactContext reactContext, ReadableMap props) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        if (props != null) {
            updateProperties(view, props);
        }
        return view;
    }

    public void updateProperties(T view, ReadableMap props) {
        for (Method method : getClass().getMethods()) {
            ReactPropGroup group = method.getAnnotation(ReactPropGroup.class);
            if (group == null) {
                continue;
            }
            String[] names = group.names();
            for (int index = 0; index < names.length; index++) {
                if (!props.hasKey(names[index])) {
                    continue;
                }
                Object value = propValue(props, names[index], method.getParameterTypes()[2]);
                try {
                    method.invoke(this, view, index, value);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new RuntimeException("Error while updating property '" + names[index] + "' of a view managed by: " + getName(), e);
                }
            }
        }
    }

    private static Object propValue(ReadableMap props, String name, Class<?> type) {
        switch (props.getType(name)) {
            case Null:
                // A null prop gives null here, where React Native passes the group's default to
                // primitive setters.
                return null;
            case Boolean:
                return props.getBoolean(name);
            case Number:
                if (type == int.class || type == Integer.class) return props.getInt(name);
                if (type == float.class || type == Float.class) return (float) props.getDouble(name);
                return props.getDouble(name);
            case String:
                return props.getString(name);
            case Map:
                return props.getMap(name);
            default:
                return props.getArray(name);
        }
    }

    public Map<String, Integer> getCommandsMap() {
        return null;
    }

    public void receiveCommand(T root, String commandId, ReadableArray args) {
    }

    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        return null;
    }

    public void onDropViewInstance(T view) {
    }
}
