/*
 * Configures the Unicorn customer-service SDK with an app key and a Fresco image loader;
 * initAfterConfig then calls initSdk.
 */
package com.valvario.school.manager;

import android.app.Application;

import com.valvario.school.qiyu.FrescoImageLoader;
import com.qiyukf.unicorn.api.Unicorn;

public class UnicornManager {

    public static void config(Application application) {
        Unicorn.config(application, "YOUR_UNICORN_APP_KEY", null, new FrescoImageLoader(application));
    }

    public static void initAfterConfig() {
        Unicorn.initSdk();
    }

}
