/*
 * A lazily created singleton over the private "sp_manager" preferences file. It holds the user id
 * and two version-and-code pairs: one for the bundle in use and one for the newest bundle
 * downloaded. Every getter goes through getString, which turns a missing key into "", and every
 * setter goes through putString, which writes with apply. The instance is built on first use from
 * MainApplication.getContext, so that context must be available before get is first called.
 */
package com.valvario.school.sp;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvario.school.MainApplication;

/**
 * User and JS bundle state kept in SharedPreferences: the logged-in user id, the bundle in use
 * and the newest bundle downloaded into the sandbox.
 */
public class SPManager {

    private static final String PREFS_NAME = "sp_manager";

    private static final String KEY_USER_ID = "user_id";
    /** 当前使用的 bundle 版本 */
    private static final String KEY_BUNDLE_VERSION = "bundle_version";
    private static final String KEY_BUNDLE_CODE = "bundle_code";
    /** 沙盒内已下载的最新 bundle 版本 */
    private static final String KEY_LATEST_BUNDLE_VERSION = "latest_bundle_version";
    private static final String KEY_LATEST_BUNDLE_CODE = "latest_bundle_code";

    /**
     * volatile is needed for double-checked locking, so other threads see a fully built instance
     * rather than a partly built one.
     */
    private static volatile SPManager sInstance;

    private final SharedPreferences mPrefs;

    public static SPManager get() {
        // Once the instance exists, the check outside the lock skips locking. The second check
        // inside the lock stops two threads that both saw null from each creating an instance.
        if (null == sInstance) {
            synchronized (SPManager.class) {
                if (null == sInstance) {
                    sInstance = new SPManager(MainApplication.getContext());
                }
            }
        }
        return sInstance;
    }

    private SPManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String getString(String key) {
        return mPrefs.getString(key, "");
    }

    private void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public String getUserId() {
        return getString(KEY_USER_ID);
    }

    public void setUserId(String userId) {
        putString(KEY_USER_ID, userId);
    }

    public String getBundleVersion() {
        return getString(KEY_BUNDLE_VERSION);
    }

    public void setBundleVersion(String bundleVersion) {
        putString(KEY_BUNDLE_VERSION, bundleVersion);
    }

    public String getBundleCode() {
        return getString(KEY_BUNDLE_CODE);
    }

    public void setBundleCode(String bundleCode) {
        putString(KEY_BUNDLE_CODE, bundleCode);
    }

    public String getLatestBundleVersion() {
        return getString(KEY_LATEST_BUNDLE_VERSION);
    }

    public void setLatestBundleVersion(String latestBundleVersion) {
        putString(KEY_LATEST_BUNDLE_VERSION, latestBundleVersion);
    }

    public String getLatestBundleCode() {
        return getString(KEY_LATEST_BUNDLE_CODE);
    }

    public void setLatestBundleCode(String latestBundleCode) {
        putString(KEY_LATEST_BUNDLE_CODE, latestBundleCode);
    }
}
