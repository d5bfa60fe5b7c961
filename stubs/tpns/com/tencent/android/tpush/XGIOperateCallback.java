/* Stand-in for Tencent push TPNS (not served by any registry): result of an operation such as XGPushManager.registerPush. */
package com.tencent.android.tpush;

public interface XGIOperateCallback {

    /** @param data for registerPush, the device token */
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
