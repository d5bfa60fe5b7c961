/*
 * Receives intents the WeChat SDK delivers and closes itself once they are handled. onCreate
 * passes the launch intent to IWXAPI.handleIntent, which calls back onReq for requests coming from
 * WeChat or onResp for results of requests the app made. For a show-message request the attached
 * messageExt goes to WXExtInfoManager after a 300 ms delay, and MainActivity is started if it is
 * not running; responses are only logged.
 */
package com.valvario.school.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valvario.school.MainActivity;
import com.valvario.school.manager.ActivityManager;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IWXAPI iwxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        iwxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        if (req.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
            if (req instanceof ShowMessageFromWX.Req) {
                final String extInfo = ((ShowMessageFromWX.Req) req).message.messageExt;
                // The handler is bound to the main looper, not to this activity, so the posted
                // runnable still runs 300 ms later even though finish() is called right after.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WXExtInfoManager.handleExtInfo(extInfo);
                    }
                }, 300);
            }
        }
        // Runs for every request type, not only show-message requests.
        startMainActivityIfNotExists();
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d("WXEntryActivity", "baseResp: " + baseResp.errCode);
        Log.d("WXEntryActivity", "baseResp: " + baseResp.errStr);
        int type = baseResp.getType();
        if (type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) { //支付成功
                Log.d("WXEntryActivity", "onResp: 支付成功");
            } else { //支付失败
                Log.d("WXEntryActivity", "onResp: 支付失败");
            }
        }

        // Every response, payment or otherwise, ends the activity.
        finish();
        overridePendingTransition(0, 0); //去除默认转场动画
    }


    /**
     * Skips the launch when ActivityManager reports a MainActivity instance; otherwise it sends a
     * launcher-style MAIN intent in a new task, resetting the task if needed, so the app comes up
     * as if opened from the home screen.
     */
    private void startMainActivityIfNotExists() {
        if (ActivityManager.isActivityExists(MainActivity.class)) {
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    /**
     * Only forwards the new intent to the analytics push helper; handleIntent is called from
     * onCreate alone.
     */
    @Override
    @SensorsDataInstrumented
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PushAutoTrackHelper.onNewIntent(this, intent);
    }
}
