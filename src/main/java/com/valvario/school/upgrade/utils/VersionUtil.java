/*
 * Reads the installed app's version name from the PackageManager entry for this package, and
 * returns "" if the package cannot be found.
 */
package com.valvario.school.upgrade.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtil {

    /**
     * 当前安装的应用版本名，如 "2.2.4"；取不到时为 ""
     */
    public static String getNowVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
