package com.valvario.school.tpns;

import android.app.Application;

import com.orhanobut.logger.Logger;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.valvario.school.sensors.SensorsManager;

/**
 * 腾讯 TPNS 推送：注册设备，并把拿到的 token 上报到神策用户属性。
 */
public class TPNSManager {

    private static final String TAG = "TPNSManager";

    public static void init(Application application) {
        // Registration is asynchronous; the token arrives as data in onSuccess.
        XGPushManager.registerPush(application, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Logger.t(TAG).i("registerPush success, token = %s", data);
                // The callback comes after the analytics SDK has started (it is posted to the main
                // thread), so the profile now carries the token.
                SensorsManager.updatePushProfile();
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                // A failed registration is only logged, and nothing here retries it.
                Logger.t(TAG).w("registerPush failed, errCode = %s, msg = %s", errCode, msg);
            }
        });
    }
}
