/*
 * Stand-in for Tencent push TPNS (not served by any registry): the app's push receiver turns the push
 * service's broadcasts (action XGPushService.ACTION_FEEDBACK, see XGPushService) into calls.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.service.XGPushService;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!XGPushService.ACTION_FEEDBACK.equals(intent.getAction())) {
            return;
        }
        Object result = intent.getSerializableExtra(XGPushService.EXTRA_RESULT);
        if (result instanceof XGPushShowedResult) {
            onNotificationShowedResult(context, (XGPushShowedResult) result);
        } else if (result instanceof XGPushClickedResult) {
            onNotificationClickedResult(context, (XGPushClickedResult) result);
        }
    }

    /** A push notification was shown. */
    public abstract void onNotificationShowedResult(Context context, XGPushShowedResult result);

    /** The user tapped a push notification. */
    public abstract void onNotificationClickedResult(Context context, XGPushClickedResult result);
}
