/*
 * Stand-in for Sensors Focus (神策智能运营, not served by any registry; its marketing server is not
 * reachable): startWithConfigOptions keeps the options. The server side reaches the app's popup
 * listener through shareInstance().getConfigOptions().getPopupListener().
 */
package com.sensorsdata.sf.core;

import android.content.Context;

public class SensorsFocusAPI {

    private static volatile SensorsFocusAPI sInstance;

    private final Context context;
    private final SFConfigOptions configOptions;

    private SensorsFocusAPI(Context context, SFConfigOptions configOptions) {
        this.context = context;
        this.configOptions = configOptions;
    }

    public static void startWithConfigOptions(Context context, SFConfigOptions configOptions) {
        sInstance = new SensorsFocusAPI(context.getApplicationContext(), configOptions);
    }

    /** The started SDK, or null before startWithConfigOptions. */
    public static SensorsFocusAPI shareInstance() {
        return sInstance;
    }

    public Context getContext() {
        return context;
    }

    public SFConfigOptions getConfigOptions() {
        return configOptions;
    }
}
