/*
 * Handles TPNS notification callbacks. Each shown notification is reported to analytics as an
 * arrival and each tapped one as an open, both with the message id as text and with the push type
 * and landing URL read from the custom content JSON. A tapped notification is also wrapped, stored
 * in TPNSUtils and posted to JS through RnEventManager.
 */
package com.valvario.school.tpns;

import android.content.Context;

import com.orhanobut.logger.Logger;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.valvario.school.event.RnEventManager;
import com.valvario.school.sensors.SensorsTracker;

/**
 * 接收 TPNS 推送的展示与点击回调（在 manifest 中声明）。
 */
public class TPNSPushReceiver extends XGPushBaseReceiver {

    private static final String TAG = "TPNSPushReceiver";

    @Override
    public void onNotificationShowedResult(Context context, XGPushShowedResult result) {
        Logger.t(TAG).i("onNotificationShowedResult: msgId = %s, title = %s", result.getMsgId(), result.getTitle());
        // The custom content can be empty or not JSON; getCustomValue then gives "" for both the
        // type and the URL.
        String custom = result.getCustomContent();
        SensorsTracker.pushArrive(
                TPNSUtils.getCustomValue(custom, TPNSUtils.CUSTOM_KEY_TYPE),
                String.valueOf(result.getMsgId()),
                result.getTitle(),
                result.getContent(),
                TPNSUtils.getCustomValue(custom, TPNSUtils.CUSTOM_KEY_URL));
    }

    @Override
    public void onNotificationClickedResult(Context context, XGPushClickedResult result) {
        Logger.t(TAG).i("onNotificationClickedResult: msgId = %s, title = %s", result.getMsgId(), result.getTitle());
        // The stored copy and the posted event share this one wrapper, so they always carry the
        // same values.
        XGPushClickedWrapper wrapper = new XGPushClickedWrapper(result);
        // Kept until JS acknowledges it (sureHandlePush), so a click that comes before the React
        // context is ready is still read with getPushClick.
        TPNSUtils.sLastPushClickedWrapper = wrapper;
        RnEventManager.postPushClick(wrapper);
        String custom = result.getCustomContent();
        SensorsTracker.pushOpen(
                TPNSUtils.getCustomValue(custom, TPNSUtils.CUSTOM_KEY_TYPE),
                String.valueOf(result.getMsgId()),
                result.getTitle(),
                result.getContent(),
                TPNSUtils.getCustomValue(custom, TPNSUtils.CUSTOM_KEY_URL));
    }
}
