/*
 * Exposes Alipay payment to React Native JavaScript. setEnv switches the SDK between sandbox and
 * online, pay hands an order string to the SDK's PayTask on a new background thread, and
 * isAlipayAppInstalled checks whether any app handles the alipays URI scheme.
 */
package com.valvario.school.module.alipay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.orhanobut.logger.Logger;

import java.util.Map;

public class AlipayModule extends ReactContextBaseJavaModule {
    public static final String TAG = "AlipayModule";

    public AlipayModule(ReactApplicationContext context) {
        super(context);
    }



    @ReactMethod
    public void setEnv(String env) {
        // Only the exact, case-sensitive string "sandbox" selects the sandbox; any other value,
        // empty included, selects online.
        if (env.equals("sandbox")) {
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
        } else {
            EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
        }
    }

    @ReactMethod
    public void pay(ReadableMap params, Promise promise) {
        final String orderInfo;
        // A missing orderInfo key counts as empty, so the promise resolves false below and no
        // thread starts.
        if(params.hasKey("orderInfo")){
            orderInfo = params.getString("orderInfo");
        }else{
            orderInfo = "";
        }

        if(TextUtils.isEmpty(orderInfo)){
            promise.resolve(false);
            return;
        }
        Runnable payRunnable = new Runnable() {
            @Override public void run() {
                Log.d(TAG, "run: 支付宝支付");
                // The activity is fetched when the thread runs; if none is in the foreground by
                // then, the promise resolves false.
                Activity activity = getCurrentActivity();
                if (activity == null) {
                    promise.resolve(false);
                    return;
                }
                PayTask payTask = new PayTask(activity);
                // The result map is only logged; once payV2 returns, the promise resolves true
                // whatever the map holds.
                Map<String, String> result = payTask.payV2(orderInfo, true);
                Log.d(TAG, "run: 支付宝支付结果" + result);
                Logger.t("AlipayModule").d(result);
                promise.resolve(true);
            }
        };
        // 必须异步调用
        new Thread(payRunnable).start();
    }

    @ReactMethod public void isAlipayAppInstalled(ReadableMap map, Promise promise) {
        Context context = getCurrentActivity();
        if (context == null) {
            promise.reject(new Throwable("No Activity"));
            return;
        }
        // resolveActivity returns null when no installed activity handles this URI, so the promise
        // resolves true only if some app can open it.
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        promise.resolve(new Intent(Intent.ACTION_VIEW, uri).resolveActivity(context.getPackageManager()) != null);
    }

    /**
     * JavaScript reaches this module under this name.
     */
    @Override public String getName() {
        return "Alipay";
    }
}
