/*
 * Provides app-context UI helpers: a color lookup that returns 0 when the resource lookup throws,
 * and toasts that skip empty text, the literal "null" in any case and the "no-show-toast" marker,
 * with toastSafely moving calls made on other threads onto the main looper.
 */
package com.valvario.school.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.valvario.school.MainApplication;

public class UIHelper {

    public static int getColor(int resId) {
        try {
            return ContextCompat.getColor(MainApplication.getInstance(), resId);
        } catch (Exception e) {
            return 0;
        }
    }

    public static void toast(String msg) {
        if (!TextUtils.isEmpty(msg) && !"no-show-toast".equals(msg) && !msg.toLowerCase().equals("null")) {
            Toast.makeText(MainApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void toastSafely(final String string) {
        // Comparing loopers detects the main thread, where the toast is shown directly; any other
        // thread posts it to the main looper's queue instead.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            toast(string);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    toast(string);
                }
            });
        }
    }
}
