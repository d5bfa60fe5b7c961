/*
 * Application entry point that starts the React Native host and the app's supporting services when
 * the process starts. onCreate first stores static context and instance references, because later
 * steps such as MainPrivacyManager reach the host through getInstance(). It then sets up logging,
 * the blob-util trust manager, cache paths, native library loading and Expo lifecycle hooks. It
 * also registers callbacks that keep ActivityManager's activity list in step with activity
 * creation and destruction. The React context and the privacy-gated SDKs are started last, and
 * both calls return early until the user has agreed to the privacy policy.
 */
package com.valvario.school;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.ReactNativeBlobUtil.ReactNativeBlobUtilUtils;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;
import com.valvario.school.manager.ActivityManager;
import com.valvario.school.manager.UnicornManager;
import com.valvario.school.upgrade.utils.AppFileHelper;
import com.valvario.school.upgrade.utils.CompatUtil;

import expo.modules.ApplicationLifecycleDispatcher;
import expo.modules.ReactNativeHostWrapper;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.wonday.orientation.OrientationActivityLifecycle;

public class MainApplication extends MultiDexApplication implements ReactApplication {

  @SuppressLint("StaticFieldLeak")
  private static Context sContext;
  @SuppressLint("StaticFieldLeak")
  private static MainApplication sInstance;
  /**
   * The project host is wrapped in Expo's ReactNativeHostWrapper, and the inner
   * MainReactNativeHost supplies the package list and the bundle location.
   */
  private final ReactNativeHost mReactNativeHost =
      new ReactNativeHostWrapper(this, new MainReactNativeHost(this));

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // MultiDex has to be installed here, before any class in a secondary dex file is loaded;
    // installing it in onCreate would be too late.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // These statics are set before anything else, so helpers called later in this method, such as
    // MainPrivacyManager reaching the host through getInstance(), see a non-null value.
    sContext = getApplicationContext();
    sInstance = this;
    initLogger();
    initReactNativeBlobUtil(); // 处理网络请求Exception
    AppFileHelper.init(this); // 初始化应用缓存文件夹地址
    CompatUtil.init(getString(R.string.FileProvider)); // 初始化应用文件路径
    // SoLoader must be ready before the React instance manager loads its native libraries; false
    // turns off exopackage loading.
    SoLoader.init(this, /* native exopackage */ false);
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
    ApplicationLifecycleDispatcher.onApplicationCreate(this);
    // 七鱼客服 SDK 需要使用的
    UnicornManager.config(this);
    // 监听 Activity 的方向
    registerActivityLifecycleCallbacks(OrientationActivityLifecycle.getInstance());
    // 监听 Activity 的生命周期
    registerActivityLifecycleCallbacks(
        new ActivityLifecycleCallbacks() {
          @Override
          public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Activity 创建时添加到堆栈中
            ActivityManager.addActivity(activity);
          }

          @Override
          public void onActivityDestroyed(Activity activity) {
            // Activity 销毁时从堆栈中移除
            ActivityManager.removeActivity(activity);
          }

          @Override
          public void onActivityStarted(Activity activity) {}

          @Override
          public void onActivityResumed(Activity activity) {}

          @Override
          public void onActivityPaused(Activity activity) {}

          @Override
          public void onActivityStopped(Activity activity) {}

          @Override
          public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        });
    // 初始化 React Context 和第三方 SDK
    MainPrivacyManager.getInstance().initReactContext();
    // getInstance() is the same object as this here, because sInstance was assigned at the start
    // of onCreate.
    MainPrivacyManager.getInstance().initSDKs(getInstance());
  }

  /** 初始化日志打印工具 */
  private void initLogger() {
    // Each log line shows the thread and the five nearest stack frames, under one fixed tag.
    PrettyFormatStrategy formatStrategy =
        PrettyFormatStrategy.newBuilder()
            .showThreadInfo(true)
            .methodCount(5)
            .methodOffset(0)
            .tag("PYSchool")
            .build();
    Logger.addLogAdapter(
        new AndroidLogAdapter(formatStrategy) {
          // AT_TEST is a constant false in BuildConfig, so this adapter drops every message in
          // normal builds, including the meta-data logs from PYSchoolUtils.
          @Override
          public boolean isLoggable(int priority, String tag) {
            // 仅自动化测试时打开
            return BuildConfig.AT_TEST;
          }
        });
  }

  /**
   * Takes the first X509TrustManager from the platform's default factory and shares it with
   * react-native-blob-util, so its requests check certificates against the system trust store.
   */
  private void initReactNativeBlobUtil() {
    try {
      // 使用系统默认的证书校验
      TrustManagerFactory trustManagerFactory =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory load the system's installed CA certificates.
      trustManagerFactory.init((KeyStore) null);
      for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
        if (trustManager instanceof X509TrustManager) {
          ReactNativeBlobUtilUtils.sharedTrustManager = (X509TrustManager) trustManager;
          break;
        }
      }
    } catch (Exception e) {
      // On failure, sharedTrustManager is left as it was and the error is only printed.
      e.printStackTrace();
    }
  }

  /**
   * Returns null if called before onCreate has run.
   */
  public static Context getContext() {
    return sContext;
  }

  public static MainApplication getInstance() {
    return sInstance;
  }
}
