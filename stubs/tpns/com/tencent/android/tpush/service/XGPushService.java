/*
 * Stand-in for Tencent push TPNS (not served by any registry): the push service side. When a push has
 * been shown, or tapped, the service tells the app by the broadcast that send builds; the app's
 * XGPushBaseReceiver (declared in the manifest for ACTION_FEEDBACK) receives it.
 */
package com.tencent.android.tpush.service;

import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.XGPushBaseResult;

public class XGPushService {

    public static final String ACTION_FEEDBACK = "com.tencent.android.xg.vip.action.FEEDBACK";

    public static final String EXTRA_RESULT = "tpns_result";

    /**
     * Sends the app (context's package) the broadcast for a shown or a tapped push.
     */
    public static void send(Context context, XGPushBaseResult result) {
        Intent intent = new Intent(ACTION_FEEDBACK);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_RESULT, result);
        context.sendBroadcast(intent);
    }
}
