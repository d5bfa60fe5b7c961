/*
 * Stand-in for React Native (react-android): its JS engine and bridge are native and cannot load
 * on the JVM. The root view is a FrameLayout that names the JS component it shows and
 * starts the React context if nothing has started it yet; no JS renders into it.
 */
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {

    private String mJSModuleName;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
        mJSModuleName = moduleName;
        if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
            reactInstanceManager.createReactContextInBackground();
        }
    }

    public String getJSModuleName() {
        return mJSModuleName;
    }

    /** As in RN, the root does not lay out its children: the UI manager (here the view) sizes them. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
