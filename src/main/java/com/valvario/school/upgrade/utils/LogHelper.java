/*
 * Thin wrappers over Log.i. The forms that take an id put it in brackets first, e.g. trace(3,
 * "done") logs "[3] done" under the LogHelper tag.
 */
package com.valvario.school.upgrade.utils;

import android.util.Log;

/**
 * 调试追踪日志；数字参数为打点编号，写在消息前面。
 */
public class LogHelper {

    private static final String TAG = "LogHelper";

    public static void trace(String msg) {
        Log.i(TAG, msg);
    }

    public static void trace(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void trace(int id, String msg) {
        Log.i(TAG, "[" + id + "] " + msg);
    }

    public static void trace(int id, String title, String msg) {
        Log.i(TAG, "[" + id + "] " + title + ": " + msg);
    }
}
