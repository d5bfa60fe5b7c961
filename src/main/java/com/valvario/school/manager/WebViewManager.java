package com.valvario.school.manager;

import android.app.Application;
import android.os.Build;
import android.webkit.WebView;

/**
 * WebView data directories: from API 28 one directory cannot be shared by several processes, so
 * every process other than the main one gets its own suffix.
 */
public class WebViewManager {

    public static void handleWebViewDir(Application application) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        // Application.getProcessName exists only from API 28, which is why the version check above
        // is needed.
        String processName = Application.getProcessName();
        if (!application.getPackageName().equals(processName)) {
            // This must run before the first WebView of this process is created, or the platform
            // throws.
            WebView.setDataDirectorySuffix(processName);
        }
    }
}
