/*
 * Records the outcome of each update stage for one pair of base and target versions. Every event
 * is logged locally, and only the failures and the final update success are sent to
 * SensorsTracker. Nothing is sent when BuildConfig.AT_TEST is true.
 */
package com.valvario.school.update;

import com.orhanobut.logger.Logger;
import com.valvario.school.BuildConfig;
import com.valvario.school.sensors.SensorsTracker;

public class UpdateTracker {

    private final String mBaseBundleVersion;
    private final String mTargetBundleVersion;

    public UpdateTracker(String baseBundleVersion, String targetBundleVersion) {
        this.mBaseBundleVersion = baseBundleVersion;
        this.mTargetBundleVersion = targetBundleVersion;
    }

    /**
     * The reporting call sits in a try block, so an error from the analytics tracker does not
     * reach the update code.
     */
    private void track(String result, Boolean shouldReport) {
        Logger.t("UpdateTracker").i(
                "track: base = %s, target = %s, event = %s",
                mBaseBundleVersion, mTargetBundleVersion, result
        );
        if (BuildConfig.AT_TEST) return; // 测试环境不记录神策
        if (!shouldReport) return;       // 仅上报标记的事件

        try {
            SensorsTracker.rnPatch(result, mBaseBundleVersion, mTargetBundleVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void downloadSuccess() {
        // Successful intermediate stages are only logged, never reported.
        track("下载补丁成功", false);
    }

    public void downloadFailed() {
        track("下载补丁异常", true);
    }

    public void patchSuccess() {
        track("合并补丁成功", false);
    }

    public void patchFailed() {
        track("合并补丁异常", true);
    }

    public void verifySuccess() {
        track("签名检验成功", false);
    }

    public void verifyFailed() {
        track("签名检验异常", true);
    }

    public void completionSuccess() {
        track("完整性检查成功", false);
    }

    public void completionFailed() {
        track("完整性检查异常", true);
    }

    public void updateSuccess() {
        // The only success event that is reported, marking the whole update as done.
        track("更新成功", true);
    }
}
