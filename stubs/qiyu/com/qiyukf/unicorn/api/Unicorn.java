/*
 * Stand-in for the Qiyu (七鱼) customer-service SDK, which no registry serves and whose chat server
 * is not reachable here: it keeps the configuration and options the app gives it, and a local
 * session (see LocalSession) takes the place of the server's staff session.
 */
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.view.ViewGroup;

import com.qiyukf.unicorn.ui.fragment.ServiceMessageFragment;

public class Unicorn {

    private static Context sContext;
    private static String sAppKey;
    private static YSFOptions sOptions;
    private static UnicornImageLoader sImageLoader;
    private static boolean sInitialized;

    /** Keeps the app key, the options (may be null) and the image loader; the SDK starts in initSdk. */
    public static void config(Context context, String appKey, YSFOptions options, UnicornImageLoader imageLoader) {
        sInitialized = false;
        sContext = context.getApplicationContext();
        sAppKey = appKey;
        sOptions = options;
        sImageLoader = imageLoader;
    }

    /** Starts the SDK configured by config. */
    public static void initSdk() {
        sInitialized = sContext != null;
    }

    /** Replaces the options for every later session and service fragment. */
    public static void updateOptions(YSFOptions options) {
        sOptions = options;
    }

    public static ServiceMessageFragment newServiceFragment(String title, ConsultSource source, ViewGroup entranceLayout) {
        ServiceMessageFragment fragment = new ServiceMessageFragment();
        fragment.setSource(title, source);
        return fragment;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getAppKey() {
        return sAppKey;
    }

    public static YSFOptions getOptions() {
        return sOptions;
    }

    public static UnicornImageLoader getImageLoader() {
        return sImageLoader;
    }
}
