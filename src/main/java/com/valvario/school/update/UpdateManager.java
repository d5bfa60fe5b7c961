/*
 * Chooses which JavaScript bundle React Native loads at startup and after an update, and starts
 * the background update check. getJSBundleFile reads the version and code of the bundle packaged
 * in assets. It prefers the downloaded target recorded in SPManager when that target is not older
 * and its file exists. The chosen bundle's version and code are then written back to SPManager.
 * reloadJsBundleFile swaps the loader inside the running ReactInstanceManager through reflection
 * and rebuilds the React context, recreating the activity if that fails.
 */
package com.valvario.school.update;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSBundleLoader;
import com.orhanobut.logger.Logger;
import com.valvario.school.MainActivity;
import com.valvario.school.MainApplication;
import com.valvario.school.sp.SPManager;
import com.valvario.school.update.bean.BaseBundleInfo;
import com.valvario.school.update.service.UpdateIntentService;
import com.valvario.school.update.service.UpdateJobIntentService;

import java.io.File;
import java.lang.reflect.Field;

public class UpdateManager {

  /*--------------------------------------------------------------------------------------------*/
  //                                    获取RN代码资源
  /*--------------------------------------------------------------------------------------------*/

  /**
   * 获取target目录下的js文件
   */
  private static String getTargetBundlePath(Context context, String bundleVersion, String bundleCode) {
    // The latest downloaded target is read from preferences; if either part is empty, no target is
    // installed and the assets bundle is used.
    String targetVersion = SPManager.get().getLatestBundleVersion();
    String targetCode = SPManager.get().getLatestBundleCode();
    if (TextUtils.isEmpty(targetVersion) || TextUtils.isEmpty(targetCode)) {
      Logger.t("UpdateManager").i("沙盒 target-bundle，用 assets 的 1");
      return null; // no targets
    }

    // assets bundle newer than target => use assets
    String targetVersionAndCode = targetVersion + '.' + targetCode;
    String assetsVersionAndCode = bundleVersion + '.' + bundleCode;
    if (UpdateUtils.isBiggerBundleVersion(assetsVersionAndCode, targetVersionAndCode)) {
      Logger.t("UpdateManager").i("沙盒 target-bundle-compare，用 assets 的 2");
      return null; // old targets
    }

    // Resolving this path creates the target folder if it is absent; the bundle file itself must
    // already exist.
    File targetFile = UpdateFiles.getTargetBundleFile(context, targetVersion, targetCode);
    if (!UpdateFiles.isValidFile(targetFile)) {
      Logger.t("UpdateManager").i("沙盒 target-bundle-file，用 assets 的 3");
      return null; // no target file
    }

    String targetFileAbsolutePath = targetFile.getAbsolutePath();
    // The target is recorded as the active bundle only after its file is confirmed, so preferences
    // name the bundle that is actually loaded.
    SPManager.get().setBundleVersion(targetVersion);
    SPManager.get().setBundleCode(targetCode);
    return targetFileAbsolutePath; // targetFile without problem
  }

  /*
   * 读取 assets://android-bundle.json 的 bundleVersion 与 bundleCode，
   * 从这组标识读 assets 的 android.jsbundle 或 sandbox 的 target android.jsbundle
   */
  public static String getJSBundleFile(Context context) {
    BaseBundleInfo baseBundleInfo = UpdateHelper.parseAssetsBundleInfo(context);
    // If the packaged manifest cannot be read, the assets bundle is used and the recorded version
    // is left as it was.
    if (baseBundleInfo == null) {
      Log.i("UpdateManager", "use assets bundle: unknown");
      return "assets://android.jsbundle";
    }

    String bundleVersion = baseBundleInfo.getBundleVersion();
    String bundleCode = baseBundleInfo.getBundleCode();
    String targetFilePath = getTargetBundlePath(context, bundleVersion, bundleCode);
    if (!TextUtils.isEmpty(targetFilePath)) {
      Log.i("UpdateManager", "use target bundle: " + targetFilePath);
      return targetFilePath;
    }

    // Reached when there is no usable target, so the assets version becomes the recorded active
    // one.
    SPManager.get().setBundleVersion(bundleVersion);
    SPManager.get().setBundleCode(bundleCode);
    Log.i("UpdateManager", "use assets bundle: " + bundleVersion + '.' + bundleCode);
    return "assets://android.jsbundle";
  }

  public static void reloadJsBundleFile(MainActivity mainActivity) {
    try {
      MainApplication mainApplication = MainApplication.getInstance();

      ReactInstanceManager reactInstanceManager = mainApplication.getReactNativeHost().getReactInstanceManager();

      try {
        // Replaces the private bundle loader by reflection; if that field is unavailable, the
        // older mJSBundleFile field is set instead. getJSBundleFile may run twice here. Without a
        // target it names the assets bundle, which takes an asset loader.
        String jsBundleFile = getJSBundleFile(mainActivity);
        JSBundleLoader jsBundleLoader = jsBundleFile.startsWith("assets://")
            ? JSBundleLoader.createAssetLoader(mainActivity, jsBundleFile, false)
            : JSBundleLoader.createFileLoader(jsBundleFile);
        // getDeclaredField finds only fields declared on the runtime class itself, so on a
        // subclass of ReactInstanceManager the lookup throws and the fallback runs.
        Field bundleLoaderField = reactInstanceManager.getClass().getDeclaredField("mBundleLoader");
        bundleLoaderField.setAccessible(true);
        bundleLoaderField.set(reactInstanceManager, jsBundleLoader);
        Log.i("UpdateManager", "reset js-bundle-loader success");
      } catch (Throwable e) {
        Field jsBundleFileField = reactInstanceManager.getClass().getDeclaredField("mJSBundleFile");
        jsBundleFileField.setAccessible(true);
        // The fallback stores the path string itself rather than a loader.
        jsBundleFileField.set(reactInstanceManager, getJSBundleFile(mainActivity));
        Log.i("UpdateManager", "reset js-bundle-loader failed, trying reset js-bundle-field");
      }

      try {
        // Rebuilding the React context makes the new loader take effect; if that throws, the whole
        // activity is recreated instead.
        reactInstanceManager.recreateReactContextInBackground();
        Log.i("UpdateManager", "recreate react-context success");
      } catch (Throwable e) {
        mainActivity.recreate();
        Log.i("UpdateManager", "recreate react-context failed, trying recreate activity");
      }
    } catch (Exception e) {
      // Reached when the fallback field is missing too or the host cannot be obtained; the error
      // is only logged and the running bundle stays loaded.
      e.printStackTrace();
      Log.i("UpdateManager", "reload bundle failed");
    }
  }

  /*--------------------------------------------------------------------------------------------*/
  //                                    检查bundle更新
  /*--------------------------------------------------------------------------------------------*/

  public static void check(Context context, String versionCode) {
    // From Android O onward the job-based service is used, and its check takes no Context, unlike
    // the older service.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      UpdateJobIntentService.check(versionCode);
    } else {
      UpdateIntentService.check(context, versionCode);
    }
  }
}
