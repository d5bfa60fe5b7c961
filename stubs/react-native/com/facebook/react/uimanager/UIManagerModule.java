/*
 * Stand-in for React Native (react-android): its JS engine and bridge are native and cannot load
 * on the JVM. The core UI module: addUIBlock runs a block on the UI thread; createView,
 * dispatchViewManagerCommand and dropView are what JS's UIManager asks of it (call them on the UI
 * thread): a view is made by the view manager registered under the class name, with its tag as
 * id, and added to the given parent.
 */
package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class UIManagerModule extends ReactContextBaseJavaModule {

    private final Map<String, ViewManager> mViewManagers = new HashMap<>();
    private final Map<Integer, View> mTagsToViews = new HashMap<>();
    private final Map<Integer, ViewManager> mTagsToViewManagers = new HashMap<>();

    public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> viewManagers) {
        super(reactContext);
        for (ViewManager viewManager : viewManagers) {
            mViewManagers.put(viewManager.getName(), viewManager);
        }
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    public void addUIBlock(final UIBlock block) {
        // Posts the block at once, where React Native holds it until the current UI batch
        // completes.
        UiThreadUtil.runOnUiThread(() -> block.execute(new NativeViewHierarchyManager(getReactApplicationContext())));
    }

    // Takes the parent view itself, where React Native's createView takes a root view tag.
    public View createView(int tag, String className, ViewGroup parent, ReadableMap props) {
        ViewManager viewManager = mViewManagers.get(className);
        if (viewManager == null) {
            throw new IllegalViewOperationException("No ViewManager found for class " + className);
        }
        View view = viewManager.createView(tag, new ThemedReactContext(getReactApplicationContext(), parent.getContext()), props);
        mTagsToViews.put(tag, view);
        mTagsToViewManagers.put(tag, viewManager);
        parent.addView(view);
        return view;
    }

    /** commandId is the string of the command's number in the manager's getCommandsMap(). */
    public void dispatchViewManagerCommand(int tag, String commandId, ReadableArray commandArgs) {
        View view = mTagsToViews.get(tag);
        if (view == null) {
            throw new IllegalViewOperationException("Trying to send command to a non-existing view with tag " + tag);
        }
        mTagsToViewManagers.get(tag).receiveCommand(view, commandId, commandArgs);
    }

    public void dropView(int tag) {
        View view = mTagsToViews.remove(tag);
        ViewManager viewManager = mTagsToViewManagers.remove(tag);
        ((ViewGroup) view.getParent()).removeView(view);
        viewManager.onDropViewInstance(view);
    }
}
