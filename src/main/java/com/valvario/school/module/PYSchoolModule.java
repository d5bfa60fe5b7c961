/*
 * React Native bridge module, registered under the name "PYSchool", that exposes promise-based
 * native calls to JavaScript: toasts, app and bundle version info, opening a URI, whole-WebView
 * capture, the push token and last push click, login and logout bookkeeping, an auth flag, version
 * checks, WeChat launch parameters and the screenshot-blocking window flag. Methods that need an
 * Activity reject with ERROR_NULL_ACTIVITY when there is none. Some state lives in static fields
 * of other classes: the pending push click is read by getPushClick and cleared by sureHandlePush,
 * so JavaScript reads it first and then confirms. captureWholeWebView hands its promise to a
 * WebViewShot queued on the UI manager, which settles it later.
 */
package com.valvario.school.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.valvario.school.BuildConfig;
import com.valvario.school.MainApplication;
import com.valvario.school.MainHelper;
import com.valvario.school.manager.BuglyManager;
import com.valvario.school.other.Toaster;
import com.valvario.school.sensors.SensorsManager;
import com.valvario.school.sp.SPManager;
import com.valvario.school.tpns.TPNSUtils;
import com.valvario.school.tpns.XGPushClickedWrapper;
import com.valvario.school.update.UpdateHelper;
import com.valvario.school.upgrade.utils.VersionUtil;
import com.valvario.school.vcs.VcsClient;
import com.valvario.school.vcs.VcsManager;
import com.valvario.school.wrapper.ReadableMapWrapper;
import com.valvario.school.wxapi.WXExtInfoManager;
import com.tencent.android.tpush.XGPushConfig;

public class PYSchoolModule extends ReactContextBaseJavaModule {
    public static final String TAG = "PYSchoolModule";
    public static final String ERROR_NULL_ACTIVITY = "The current activity is null.";
    /**
     * Kept so captureWholeWebView can reach UIManagerModule and pass the context on to
     * WebViewShot.
     */
    private final ReactApplicationContext reactContext;

    public PYSchoolModule(ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;
    }

    /**
     * 给 RN 侧暴露一个 toast 能力
     * props = {
     * string message,
     * boolean androidLong
     * }
     */
    @ReactMethod
    public void toast(ReadableMap props, Promise promise) {
        // A current activity is required before showing the toast, otherwise the promise is
        // rejected.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject(new Throwable(ERROR_NULL_ACTIVITY));
            return;
        }

        // Both keys are read straight from the map with no defaults.
        String message = props.getString("message");
        boolean androidLong = props.getBoolean("androidLong");
        Toaster.show(message, androidLong);
        promise.resolve("");
    }

    /**
     * 获取 Android 平台的产品版本、Bundle 版本等信息
     */
    @ReactMethod
    public void getAppInfo(ReadableMap props, Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject(new Throwable(ERROR_NULL_ACTIVITY));
            return;
        }

        // The map combines the build-config test flag, the installed version name, the bundle
        // version and code held by SPManager, and the bundle version found in the APK assets.
        WritableMap map = Arguments.createMap();
        map.putBoolean("atTest", BuildConfig.AT_TEST);
        map.putString("appVersion", VersionUtil.getNowVersionName(activity));
        map.putString("bundleVersion", SPManager.get().getBundleVersion());
        map.putString("bundleCode", SPManager.get().getBundleCode());
        map.putString("basicBundleVersion", UpdateHelper.getAssetsBundleVersion(activity));
        promise.resolve(map);
    }

    /**
     * 获取 版本检查接口返回的 versionData 字符串
     */
    @ReactMethod
    public void getCheckVersionData(ReadableMap props, Promise promise) {
        WritableMap map = Arguments.createMap();
        String versionData = VcsManager.sCheckVersionData;
        // Null and empty are both normalized to "", so JavaScript always receives a string.
        versionData = TextUtils.isEmpty(versionData) ? "" : versionData;
        map.putString("versionData", versionData);
        promise.resolve(map);
    }

    /**
     * 打开一个 Web 或可预览的链接
     * props = {
     * string uri,
     * }
     */
    @ReactMethod
    public void downloadPreviewFile(ReadableMap props, Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject(new Throwable(ERROR_NULL_ACTIVITY));
            return;
        }

        // The wrapper supplies "" when "uri" is absent.
        ReadableMapWrapper propsWrapper = new ReadableMapWrapper(props);
        String uri = propsWrapper.getString("uri", "");
        // An empty uri resolves "" without opening anything.
        try {
            if (TextUtils.isEmpty(uri)) {
                promise.resolve("");
                return;
            }
            // ACTION_VIEW lets the system choose a browser or viewer. If nothing can handle the
            // URI, startActivity throws, and the catch rejects the promise.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }

        promise.resolve("");
    }

    /**
     * 截取整个 WebView 的内容并保存为图片
     */
    @ReactMethod
    public void captureWholeWebView(int viewTag, ReadableMap config, Promise promise) {
        // Quality is a fraction; WebViewShot multiplies it by 100 for the JPEG rate, so 0.8
        // becomes 80.
        double quality = config.getDouble("quality");

        try {
            Activity curActivity = getCurrentActivity();
            // addUIBlock defers the capture until the UI manager runs its next batch on the UI
            // thread, where the view tag can be resolved; WebViewShot settles the promise there.
            reactContext.getNativeModule(UIManagerModule.class)
                    .addUIBlock(
                            new WebViewShot(viewTag, quality, reactContext, curActivity, promise)
                    );
        } catch (Throwable ex) {
            promise.reject("", "Failed to snapshot view tag " + viewTag);
        }
    }

    /**
     * 获取 getPushToken
     */
    @ReactMethod
    public void getPushToken(ReadableMap props, Promise promise) {
        try {
            // Uses the application instance, so this works without a current activity.
            Context context = MainApplication.getInstance();
            String token = XGPushConfig.getToken(context);
            WritableMap map = Arguments.createMap();
            map.putString("token", token);
            promise.resolve(map);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 获取 推送通知点击事件
     */
    @ReactMethod
    public void getPushClick(ReadableMap props, Promise promise) {
        try {
            // The click stays stored until sureHandlePush clears it, so repeated calls return the
            // same click.
            XGPushClickedWrapper lastClick = TPNSUtils.sLastPushClickedWrapper;
            if (lastClick == null) {
                promise.resolve(null);
                return;
            }

            promise.resolve(lastClick.toMap());
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 确认已处理推送点击事件
     */
    @ReactMethod
    public void sureHandlePush(ReadableMap props) {
        // Clearing it stops getPushClick from delivering the same click again.
        TPNSUtils.sLastPushClickedWrapper = null;
    }

    /**
     * 在登陆时需要
     * props = {
     * string userId,
     * string openId,
     * string userName,
     * }
     */
    @ReactMethod
    public void onLogin(ReadableMap props) {
        ReadableMapWrapper propsWrapper = new ReadableMapWrapper(props);
        String userId = propsWrapper.getString("userId");
        // The user id is persisted; onLogout overwrites it with "".
        SPManager.get().setUserId(userId);

        String openId = propsWrapper.getString("openId");
        SensorsManager.login(openId);

        String userName = propsWrapper.getString("userName");
        // The Bugly id is updated only for a non-empty name, so an empty name keeps the previous
        // one.
        if (!TextUtils.isEmpty(userName)) {
            BuglyManager.setUserId(userName);
        }

        // Set to "1" here and to "0" by onLogout.
        SensorsManager.setLoginFlag("1");

        // Triggers a version check after login only when the activity is still alive; no callback
        // is passed, so nothing is reported back to JavaScript.
        Activity activity = getCurrentActivity();
        if (activity != null && !activity.isFinishing()) {
            VcsManager.checkVersion(activity);
        }
    }

    /**
     * 登出时需要
     */
    @ReactMethod
    public void onLogout(ReadableMap props) {
        SPManager.get().setUserId("");
        SensorsManager.setLoginFlag("0");
    }

    /**
     * 设置 authFlag
     * props = {
     * string value,
     * }
     */
    @ReactMethod
    public void setAuthFlag(ReadableMap props) {
        // Reads from props directly, so no default is applied to "value".
        MainHelper.setAuthFlag(props.getString("value"));
    }

    /**
     * 获取已设置的 authFlag
     */
    @ReactMethod
    public void getAuthFlag(ReadableMap props, Promise promise) {
        WritableMap map = Arguments.createMap();
        // Returns whatever value MainHelper currently holds.
        map.putString("value", MainHelper.getAuthFlag());
        promise.resolve(map);
    }

    /**
     * 进行版本检查，返回检查结果
     */
    @ReactMethod
    public void checkVersion(ReadableMap props, final Promise promise) {
        final Activity activity = getCurrentActivity();
        // With no live activity this rejects, as the other methods do.
        if (activity == null || activity.isFinishing()) {
            promise.reject(new Throwable(ERROR_NULL_ACTIVITY));
            return;
        }

        // onFailed rejects with the exception and onSuccess resolves with the raw result string.
        VcsClient.VcsCallback callback = new VcsClient.VcsCallback() {
            @Override
            public void onFailed(Exception e) {
                promise.reject(e);
            }

            @Override
            public void onSuccess(String result) {
                promise.resolve(result);
            }
        };

        // Unlike the call in onLogin, this overload takes a callback, so the result reaches
        // JavaScript.
        VcsManager.checkVersion(activity, callback);
    }

    /**
     * 获取 微信拉起的参数
     */
    @ReactMethod
    public void getWxPullUp(ReadableMap props, Promise promise) {
        try {
            // Unlike the push click, the ext info is not cleared here, so repeated calls return
            // the same map.
            WritableMap extInfoMap = WXExtInfoManager.getLastExtInfoMap();
            if (extInfoMap == null) {
                promise.resolve(null);
                return;
            }

            promise.resolve(extInfoMap);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 设置页面是否可以截屏
     */
    @ReactMethod
    public void setupSecureFlag(ReadableMap props, Promise promise) {
        try {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                promise.reject(new Throwable(ERROR_NULL_ACTIVITY));
                return;
            }

            ReadableMapWrapper mapWrapper = new ReadableMapWrapper(props);
            // A missing "secure" key defaults to false, which clears the flag.
            boolean secure = mapWrapper.getBoolean("secure", false);

            Window window = activity.getWindow();
            if (secure) {
                // FLAG_SECURE blocks screenshots and screen recording of this window. Passing it
                // as the mask changes only that bit.
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            promise.resolve("");
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.PYSchool.
        return "PYSchool";
    }
}
