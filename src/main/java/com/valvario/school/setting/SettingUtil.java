/*
 * Static getters and setters for two string settings in the private "setting" preferences file. A
 * key that was never written reads as "", and writes use apply, so the value in memory changes at
 * once while the write to disk is queued.
 */
package com.valvario.school.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvario.school.MainApplication;

/**
 * App settings kept in SharedPreferences.
 */
public class SettingUtil {

    private static final String PREFS_NAME = "setting";

    /** 用户同意新版隐私协议的时间，为空表示未同意 */
    private static final String KEY_PRIVACY_PROTOCOL_NEW = "privacy_protocol_new";
    /** 已下载完成的 APK：url 与文件路径（JSON） */
    private static final String KEY_VCS_DOWNLOAD_TASK_ITEM = "vcs_download_task_item";

    /**
     * Looked up on each call; for the same name, getSharedPreferences returns the same cached
     * instance within a process.
     */
    private static SharedPreferences getPrefs() {
        return MainApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getPrivacyProtocolNew() {
        return getPrefs().getString(KEY_PRIVACY_PROTOCOL_NEW, "");
    }

    public static void setPrivacyProtocolNew(String value) {
        getPrefs().edit().putString(KEY_PRIVACY_PROTOCOL_NEW, value).apply();
    }

    public static String getVcsDownloadTaskItem() {
        return getPrefs().getString(KEY_VCS_DOWNLOAD_TASK_ITEM, "");
    }

    public static void setVcsDownloadTaskItem(String value) {
        getPrefs().edit().putString(KEY_VCS_DOWNLOAD_TASK_ITEM, value).apply();
    }
}
