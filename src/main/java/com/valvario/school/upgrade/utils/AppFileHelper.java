/*
 * Keeps the APK download directory path in a static field that init sets once, from the external
 * cache directory; getDownloadDir returns null until init has run.
 */
package com.valvario.school.upgrade.utils;

import android.content.Context;

import java.io.File;

/**
 * 应用缓存文件夹地址，在 Application 启动时初始化。
 */
public class AppFileHelper {

    private static String sDownloadDir;

    public static void init(Context context) {
        // 安装包下载目录：应用外部缓存目录下的 download，无需存储权限，安装器也可读取
        sDownloadDir = new File(context.getExternalCacheDir(), "download").getAbsolutePath();
    }

    /**
     * 安装包下载目录，不保证已创建
     */
    public static String getDownloadDir() {
        return sDownloadDir;
    }
}
