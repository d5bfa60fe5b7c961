/*
 * Lazily created singleton that gates React startup and third-party SDK initialization on privacy
 * consent. Consent means a non-empty agreement timestamp in SettingUtil, which
 * updateUserAgreedTime writes. initReactContext and initSDKs both check for it first, so they can
 * be called at app start and again after acceptance. Each does its work at most once: the React
 * context through hasStartedCreatingInitialContext, and the SDKs through mSDKsInitialized.
 */
package com.valvario.school;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.blankj.utilcode.util.ProcessUtils;
import com.facebook.react.ReactInstanceManager;
import com.valvario.school.manager.BuglyManager;
import com.valvario.school.manager.UnicornManager;
import com.valvario.school.manager.WebViewManager;
import com.valvario.school.sensors.SensorsFocusManager;
import com.valvario.school.sensors.SensorsManager;
import com.valvario.school.setting.SettingUtil;
import com.valvario.school.setting.TimeUtil;
import com.valvario.school.tpns.TPNSManager;

public class MainPrivacyManager {

  private static MainPrivacyManager sInstance;

  /**
   * Double-checked creation under the class lock, so concurrent first callers get one instance.
   */
  public static MainPrivacyManager getInstance() {
    if (null == sInstance) {
      synchronized (MainPrivacyManager.class) {
        if (null == sInstance) {
          sInstance = new MainPrivacyManager();
        }
      }
    }
    return sInstance;
  }

  private MainPrivacyManager() { }

  /**
   * Set only after the last init call, so an exception partway through leaves it false and a later
   * call starts again from the top.
   */
  private boolean mSDKsInitialized = false;

  public boolean isUserAgreedPrivacy() {
    // 用户同意隐私协议的时间，为空表示未同意
    return !TextUtils.isEmpty(SettingUtil.getPrivacyProtocolNew());
  }

  public void updateUserAgreedTime() {
    String timeFormat = "yyyy-MM-dd HH:mm:ss";
    // The timestamp's only role in this class is to be non-empty, which is what
    // isUserAgreedPrivacy tests.
    SettingUtil.setPrivacyProtocolNew(TimeUtil.longToTimeStr(System.currentTimeMillis(), timeFormat)); // 新版隐私协议
  }

  public void initReactContext() {
    if (!isUserAgreedPrivacy()) {
      Log.i("PrivacyManager", "initReactContext: not-agreed-privacy");
      return;
    }
    ReactInstanceManager instanceManager = MainApplication.getInstance().getReactNativeHost().getReactInstanceManager();
    // Guards against a second context build when this runs both from MainApplication.onCreate and
    // after the user accepts.
    if (instanceManager.hasStartedCreatingInitialContext()) {
      Log.i("PrivacyManager", "initReactContext: done");
      return;
    }
    Log.i("PrivacyManager", "initReactContext: ing...");
    instanceManager.createReactContextInBackground();
  }

  public void initSDKs(Application application) {
    if (!isUserAgreedPrivacy()) {
      Log.i("PrivacyManager", "initSDKs: not-agreed-privacy");
      return;
    }
    if (mSDKsInitialized) {
      Log.i("PrivacyManager", "initSDKs: done");
      return;
    }
    Log.i("PrivacyManager", "initSDKs: ing...");
    // 处理 WebView 目录
    WebViewManager.handleWebViewDir(application);
    if (ProcessUtils.isMainProcess()) {
      // 仅在主进程中开启 WebView 整页绘制
      WebView.enableSlowWholeDocumentDraw();
    }
    /* ** 以下 SDK 在用户同意隐私政策后才初始化 ** */
    // 腾讯 Bugly 集成
    BuglyManager.init(application);
    // 腾讯 TPNS 推送初始化
    TPNSManager.init(application);
    // 神策 SDK 初始化
    SensorsManager.init(application);
    // 无埋点 life_cycle
    SensorsFocusManager.init(application);
    // 七鱼客服后续初始化
    UnicornManager.initAfterConfig();
    mSDKsInitialized = true;
  }
}
