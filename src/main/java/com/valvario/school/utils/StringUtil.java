/*
 * Resolves string resources through the application context.
 */
package com.valvario.school.utils;

import com.valvario.school.MainApplication;

public class StringUtil {

    public static String getString(int resId) {
        return MainApplication.getContext().getString(resId);
    }
}
