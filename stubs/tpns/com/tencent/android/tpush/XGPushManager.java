/*
 * Stand-in for Tencent push TPNS (not served by any registry; its push server is not reachable):
 * registration gives the device a token of its own, kept in the app's preferences.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

public class XGPushManager {

    /**
     * Registers the device: it keeps the token it already has, or gets a new one (40 hex digits).
     * The callback, if any, gets the token on the main thread afterwards, as from the server's answer.
     */
    public static void registerPush(Context context, final XGIOperateCallback callback) {
        String token = XGPushConfig.getToken(context);
        if (token == null) {
            byte[] bytes = new byte[20];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            token = sb.toString();
            XGPushConfig.prefs(context).edit().putString(XGPushConfig.KEY_TOKEN, token).commit();
        }
        if (callback == null) {
            return;
        }
        final String registered = token;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(registered, 0);
            }
        });
    }
}
