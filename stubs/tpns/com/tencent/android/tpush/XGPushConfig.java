/* Stand-in for Tencent push TPNS (not served by any registry): reads the device token that registerPush stored. */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

public class XGPushConfig {

    static final String PREFS = "tpns_push_config";
    static final String KEY_TOKEN = "token";

    /** The device token, or null until the device has registered (XGPushManager.registerPush). */
    public static String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
