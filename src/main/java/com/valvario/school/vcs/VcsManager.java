/*
 * Asks the version-check endpoint whether the native app or the script bundle needs updating, and
 * acts on the answer. checkVersion posts user, platform and version identifiers through VcsClient,
 * hands the raw result to an optional caller callback, then parses it into VcsVersion. An app
 * upgrade opens UpgradeDialog on the UI thread, a hotfix passes the re-serialized Hotfix to
 * UpdateManager, and the raw JSON is kept in sCheckVersionData and posted to the React Native
 * side.
 */
package com.valvario.school.vcs;

import android.app.Activity;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.GsonUtils;
import com.facebook.react.bridge.UiThreadUtil;
import com.valvario.school.BuildConfig;
import com.valvario.school.event.RnEventManager;
import com.valvario.school.gson.GsonUtil;
import com.valvario.school.sp.SPManager;
import com.valvario.school.update.UpdateHelper;
import com.valvario.school.update.UpdateManager;
import com.valvario.school.update.service.UpdateServiceHelper;
import com.valvario.school.upgrade.ui.UpgradeDialog;
import com.valvario.school.upgrade.utils.VersionUtil;

import java.util.HashMap;
import java.util.Map;

public class VcsManager {
    // just save check version data in memory
    public static String sCheckVersionData;


    public static void checkVersion(Activity activity) {
        checkVersion(activity, null);
    }

    public static void checkVersion(final Activity activity, final VcsClient.VcsCallback callback) {
        // BuildConfig.AT_TEST selects the test host instead of the production host.
        String host = BuildConfig.AT_TEST ? "https://test.school.example" : "https://www.school.example";
        String url = host + "/check-version";
        Map<String, String> params = new HashMap<>();
        params.put("userId", SPManager.get().getUserId());
        params.put("business", "3");
        params.put("platform", "1");
        params.put("appVersion", VersionUtil.getNowVersionName(activity));
        params.put("bundleVersion", SPManager.get().getBundleVersion());
        params.put("basicBundleVersion", UpdateHelper.getAssetsBundleVersion(activity));
        // These callbacks run on OkHttp's worker thread, which is why the dialog below is posted
        // through UiThreadUtil.
        VcsClient.getInstance().request(url, params, new VcsClient.VcsCallback() {
            @Override
            public void onFailed(Exception e) {
                Log.i("VcsManager", "error: " + e.getMessage());
                if (callback != null) {
                    callback.onFailed(e);
                }
            }

            @Override
            public void onSuccess(String result) {
                Log.i("VcsManager", "success: " + result);
                // The caller sees the raw result before parsing, so it is notified even when the
                // JSON later fails to parse and the rest is skipped.
                if (callback != null) {
                    callback.onSuccess(result);
                }
                VcsVersion version = parseVcsVersion(result);
                if (version == null) {
                    return;
                }
                // A response missing application or hotfix, such as an error payload, skips that
                // part.
                final VcsVersion.Application application = version.getApplication();
                if (application != null && application.isNeedUpgrade()) {
                    Log.i("VcsManager", "success: upgrading");
                    UiThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UpgradeDialog upgradeDialog = new UpgradeDialog(application);
                            // The cast requires activity to be a FragmentActivity; any other
                            // Activity throws ClassCastException here, on the UI thread.
                            upgradeDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "UpgradeDialog");
                        }
                    });
                }
                // Set after every successful parse: false when the response has no application
                // part or its upgrade code is 0.
                UpdateServiceHelper.setupIsNeedUpgradeVersionWhenAsk(application != null && application.isNeedUpgrade());
                VcsVersion.Hotfix hotfix = version.getHotfix();
                if (hotfix != null && hotfix.isNeedUpdate()) {
                    Log.i("VcsManager", "success: updating");
                    UpdateManager.check(activity, GsonUtil.INSTANCE.toString(hotfix));
                }

                // Reached only after a successful parse, so an unparseable response leaves
                // sCheckVersionData at its previous value and posts no event.
                try {
                    sCheckVersionData = result;
                    RnEventManager.postOnCheckVersion(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Any Gson exception is printed and mapped to null, which makes the caller skip the upgrade,
     * hotfix and event steps.
     */
    private static VcsVersion parseVcsVersion(String result) {
        try {
            return GsonUtils.getGson().fromJson(result, VcsVersion.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
