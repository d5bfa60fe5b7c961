/*
 * Opens the system installer for an APK path, using the install Intent built by CompatUtil.
 */
package com.valvario.school.upgrade.utils;

import android.content.Intent;

import com.valvario.school.MainApplication;

import java.io.File;

public class APKUtil {

    /**
     * 打开系统安装器安装该路径的 apk
     */
    public static void installAPK(String apkPath) {
        // An Activity can be started from the application context here because the Intent carries
        // FLAG_ACTIVITY_NEW_TASK.
        MainApplication.getContext().startActivity(getInstallAPKIntent(apkPath));
    }

    public static Intent getInstallAPKIntent(String apkPath) {
        return CompatUtil.getInstallApkIntent(MainApplication.getContext(), new File(apkPath));
    }
}
