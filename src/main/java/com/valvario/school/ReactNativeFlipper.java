/*
 * Empty Flipper hook kept so MainApplication can call initializeFlipper; it ignores both
 * arguments.
 */
package com.valvario.school;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
    /**
     * 初始化 Flipper（当前为空实现）
     */
    public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
    }
}
