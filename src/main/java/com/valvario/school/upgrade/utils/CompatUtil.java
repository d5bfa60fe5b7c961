/*
 * Gives a Uri for a file, either a FileProvider content Uri or a file Uri depending on API level,
 * and builds the Intent that installs an APK. On API 24 and later, init must be called with the
 * provider authority first, because getUriForFile reads it from a static field.
 */
package com.valvario.school.upgrade.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 按系统版本给出文件 Uri 与安装意图。
 */
public class CompatUtil {

    private static String sFileProviderAuthority;

    public static void init(String fileProviderAuthority) {
        sFileProviderAuthority = fileProviderAuthority;
    }

    /**
     * API 24 起应用间不能传递 file:// Uri，改用 FileProvider 的 content:// Uri
     */
    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, sFileProviderAuthority, file);
        }
        return Uri.fromFile(file);
    }

    /**
     * 安装 apk 的意图，授予安装器读取该 Uri 的权限
     */
    public static Intent getInstallApkIntent(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUriForFile(context, apkFile), "application/vnd.android.package-archive");
        // NEW_TASK lets the Intent start from a non-Activity context, and the read grant lets the
        // installer open the content Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
