/*
 * Drives a hot update of a bundle from a version info JSON. The server version must be newer than
 * both the packaged version and the stored latest version. If it is, a zip patch is downloaded and
 * its entries are checked before unzipping. The sign of its hash file is checked, the bundle file
 * and assets are built or copied, and their hashes are verified. Each stage reports to an
 * UpdateTracker, and any failure ends the RxJava chain in onError. On success the new version is
 * stored as the latest, and a refresh is triggered now, after confirmation, on inactivity, or left
 * for relaunch. Two static flags share refresh state across helper instances.
 */
package com.valvario.school.update.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ZipUtils;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;
import com.orhanobut.logger.Logger;
import com.valvario.school.event.UpdateEvent;
import com.valvario.school.manager.ActivityManager;
import com.valvario.school.sp.SPManager;
import com.valvario.school.update.UpdateFiles;
import com.valvario.school.update.UpdateHelper;
import com.valvario.school.update.UpdateTracker;
import com.valvario.school.update.UpdateUtils;
import com.valvario.school.update.bean.BaseBundleInfo;
import com.valvario.school.update.bean.TargetBundleInfo;
import com.valvario.school.update.ui.UpdateConfirmDialog;
import com.valvario.school.upgrade.utils.MD5Util;
import com.valvario.school.vcs.VcsVersion;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.greenrobot.eventbus.EventBus;

public class UpdateServiceHelper {

    private final Context mContext;
    /**
     * Guards against a second check on this helper. It is set in onHandle and cleared only in
     * onDestroy, so later intents to the same helper are skipped until then.
     */
    private final AtomicBoolean mIsChecking;
    /**
     * Subscription of the running update chain, kept so onDestroy can dispose it.
     */
    private Disposable mDisposable;

    /**
     * Static, so it is shared by all helpers; when true, the ask refresh mode shows no dialog.
     */
    private static boolean sIsNeedUpgradeVersionWhenAsk;
    /**
     * Set when an update finishes in refresh-when-inactive mode; it is read and cleared by
     * tryRefreshBundleWhenInactive.
     */
    private static boolean sShouldRefreshBundleWhenInactive;

    /**
     * Builds a new helper on every call, so state in instance fields is not shared between service
     * instances.
     */
    public static UpdateServiceHelper getInstance(Context context) {
        return new UpdateServiceHelper(context);
    }

    private UpdateServiceHelper(Context context) {
        mContext = context;
        mIsChecking = new AtomicBoolean();
    }

    /**
     * Accepts only non-null intents with the download action, and only when no check is running on
     * this helper. Exceptions thrown while checking are printed and swallowed, so they never reach
     * the service.
     */
    void onHandle(Intent intent) {

        if (intent == null) {
            Logger.t("UpdateServiceHelper").i("intent is null");
            return;
        }

        final String action = intent.getAction();
        if (!"com.puyifund.planner.ACTION_UPDATE_DOWNLOAD".equals(action)) {
            Logger.t("UpdateServiceHelper").i("action = %s, not matched", action);
            return;
        }

        if (mIsChecking.get()) {
            Logger.t("UpdateServiceHelper").i("当前已经在检查热更新了");
            return;
        }

        Logger.t("UpdateServiceHelper").i("开始检查热更新");
        // Set before checkUpdate and not cleared on its early returns, so even rejected version
        // info blocks further checks on this helper until onDestroy.
        mIsChecking.set(true);

        try {
            checkUpdate(intent.getStringExtra("com.puyifund.planner.EXTRA_VERSION_INFO"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disposing stops a chain still in flight from reaching its observer. The flag is then cleared
     * so that a new check can start.
     */
    public void onDestroy() {
        if (this.mDisposable != null && !this.mDisposable.isDisposed()) {
            this.mDisposable.dispose();
        }
        mIsChecking.set(false);
    }

    @SuppressLint("CheckResult")
    private void checkUpdate(String versionInfo) {

        if (TextUtils.isEmpty(versionInfo)) {
            Logger.t("UpdateServiceHelper").i("The versionInfo is empty");
            return;
        }

        // Gson returns null for JSON null, which is handled below; malformed JSON throws and is
        // caught in onHandle.
        final VcsVersion.Hotfix config = GsonUtils.getGson().fromJson(versionInfo, VcsVersion.Hotfix.class);

        if (config == null) {
            Logger.t("UpdateServiceHelper").i("versionConfig: null");
            return;
        }
        if (!config.isNeedUpdate()) {
            Logger.t("UpdateServiceHelper").i("versionConfig: do not need to update");
            return;
        }

        Logger.t("UpdateServiceHelper").i("开始执行热更新相关逻辑..");
        Logger.t("UpdateServiceHelper").d(config);


        // The server version and code name the target directory and files used by every later
        // step.
        final String serverBundleVersion = config.getBundleVersion();
        final String serverBundleCode = config.getBundleCode();

        final BaseBundleInfo assetsBundleInfo = UpdateHelper.parseAssetsBundleInfo(mContext);
        if (assetsBundleInfo == null) {
            Logger.t("UpdateServiceHelper").i("获取应用内 Bundle 信息异常");
            return;
        }

        final String assetsBundleVersion = assetsBundleInfo.getBundleVersion();
        final String assetsBundleCode = assetsBundleInfo.getBundleCode();

        // 应用内版本与服务器比较
        if (!UpdateUtils.isBiggerBundleVersion(serverBundleVersion, assetsBundleVersion)) {
            Logger.t("UpdateServiceHelper").i("服务器版本(%s)未大于应用内版本(%s)", serverBundleVersion, assetsBundleVersion);
            return;
        }

        // 与沙盒内的最新版本比较
        final String sandboxBundleVersion = SPManager.get().getLatestBundleVersion();
        // An empty stored version means no update has been saved yet, so only the check against
        // the packaged version applies. Otherwise the server version must also be bigger than the
        // stored one.
        if (!TextUtils.isEmpty(sandboxBundleVersion) && !UpdateUtils.isBiggerBundleVersion(serverBundleVersion, sandboxBundleVersion)) {
            Logger.t("UpdateServiceHelper").i("服务器版本(%s)未大于沙盒内最新版本(%s)", serverBundleVersion, sandboxBundleVersion);
            return;
        }

        final String patchDownloadUrl = config.getUrl();
        // Only URLs starting with http are accepted, which includes https.
        if (TextUtils.isEmpty(patchDownloadUrl) || !patchDownloadUrl.startsWith("http")) {
            Logger.t("UpdateServiceHelper").i("无效补丁下载链接");
            return;
        }

        // 删除沙盒无用版本包
        UpdateHelper.removeOutDateTargetBundles(mContext, assetsBundleVersion, assetsBundleCode);

        // getClearDir signals failure with null, and a null for either directory stops the update
        // before any download.
        final File baseDir = UpdateFiles.getClearDir(UpdateFiles.getBaseDir(mContext));
        final File targetBundleDir = UpdateFiles.getClearDir(UpdateFiles.getTargetBundleDir(mContext, serverBundleVersion, serverBundleCode));

        if (baseDir == null || targetBundleDir == null) {
            Logger.t("UpdateServiceHelper").i("相关目录文件创建或清理异常");
            return;
        }

        Log.i("UpdateServiceHelper", "update started ...");

        // Records the outcome of each stage against the packaged and server versions.
        final UpdateTracker tracker = new UpdateTracker(assetsBundleVersion, serverBundleVersion);

        Observable.create(new ObservableOnSubscribe<File>() {
            @Override
            public void subscribe(ObservableEmitter<File> emitter) throws Exception {

                // Downloads to patchs.zip inside the target bundle directory over one connection,
                // with progress callbacks at most every 30 ms. setPassIfAlreadyCompleted(false)
                // forces a fresh download even when a finished file is already present.
                final DownloadTask downloadTask = new DownloadTask.Builder(patchDownloadUrl, targetBundleDir)
                        .setFilename("patchs.zip")
                        .setMinIntervalMillisCallbackProcess(30)
                        .setConnectionCount(1)
                        .setPassIfAlreadyCompleted(false)
                        .build();


                // Extends the logging listener: start and progress only defer to it, while taskEnd
                // also passes the result into the emitter.
                final DownloadListener1 listener = new PatchDownloadListener() {
                    @Override
                    public void taskStart(DownloadTask task, Listener1Assist.Listener1Model model) {
                        super.taskStart(task, model);
                    }

                    @Override
                    public void progress(DownloadTask task, long currentOffset, long totalLength) {
                        super.progress(task, currentOffset, totalLength);
                    }

                    @Override
                    public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, Listener1Assist.Listener1Model model) {

                        super.taskEnd(task, cause, realCause, model);

                        // Any end but COMPLETED (an error, a cancel) is a failure here. A completed
                        // download passes its file on if it exists; otherwise null is passed.
                        if (EndCause.COMPLETED != cause) {
                            tracker.downloadFailed();
                            emitter.onError(realCause);
                            return;
                        }

                        final File downloadedFile = task.getFile();
                        emitter.onNext(downloadedFile == null || !downloadedFile.exists() ? null : downloadedFile);
                        emitter.onComplete();
                    }
                };

                // Starts the download; the chain moves on only when taskEnd emits a file or an
                // error.
                downloadTask.execute(listener);

            }
        }).map(new Function<File, TargetBundleInfo>() {
            // Turns the downloaded zip into parsed target bundle info. The zip's entries are
            // checked for paths leaving the target directory before anything is unzipped. Then the
            // sign of the hash file is checked, and only after that is the bundle info read.
            @Override
            public TargetBundleInfo apply(File file) throws Exception {

                if (file == null) {
                    tracker.downloadFailed();
                    throw new Exception("下载或保存补丁文件失败");
                }

                Logger.t("UpdateServiceHelper").i("下载和保存补丁文件成功");
                tracker.downloadSuccess();

                if (!isZipEntriesInsideDir(file, targetBundleDir)) {
                    tracker.verifyFailed();
                    throw new Exception("补丁文件包含无效路径");
                }

                // Runs only after every entry has been shown to resolve inside targetBundleDir.
                ZipUtils.unzipFile(file, targetBundleDir);

                if (!UpdateHelper.checkSignOfHashFile(targetBundleDir)) {
                    tracker.verifyFailed();
                    throw new Exception("检验补丁签名文件失败");
                }

                tracker.verifySuccess();

                final TargetBundleInfo targetBundleInfo = UpdateHelper.parseTargetBundleInfo(mContext, serverBundleVersion, serverBundleCode);
                if (targetBundleInfo == null) {
                    throw new Exception("读取应用 bundle-info 文件异常");
                }
                return targetBundleInfo;
            }
        }).map(new Function<TargetBundleInfo, TargetBundleInfo>() {
            // Builds the new bundle file. A raw bundle file is copied straight into the target
            // directory. Otherwise the bundle file is copied into the base directory, and
            // patchBundleFileToTarget merges from the packaged version and code to the server
            // version and code. Asset files are copied afterwards in both cases.
            @Override
            public TargetBundleInfo apply(TargetBundleInfo targetBundleInfo) throws Exception {

                if (targetBundleInfo.isBundleFileRaw()) {
                    if (!UpdateHelper.copyBundleFileToDir(mContext, targetBundleDir)) {
                        tracker.patchFailed();
                        throw new Exception("拷贝应用 jsbundle 文件异常 (target)");
                    }
                } else {
                    if (!UpdateHelper.copyBundleFileToDir(mContext, baseDir)) {
                        tracker.patchFailed();
                        throw new Exception("拷贝应用 jsbundle 文件异常 (base)");
                    }
                    if (!UpdateHelper.patchBundleFileToTarget(mContext, assetsBundleVersion, assetsBundleCode, serverBundleVersion, serverBundleCode)) {
                        tracker.patchFailed();
                        throw new Exception("合并补丁文件异常");
                    }
                }

                tracker.patchSuccess();

                if (!UpdateHelper.copyBundleAssetsToTarget(mContext, serverBundleVersion, serverBundleCode, targetBundleInfo)) {
                    throw new Exception("拷贝应用资源文件异常");
                }

                return targetBundleInfo;
            }
        }).map(new Function<TargetBundleInfo, Boolean>() {
            // Final check: the MD5 of the built bundle file must equal bundleFileMeta.hash, and
            // every listed asset must exist and, unless raw, match its hash. Asset failures are
            // logged and the loop goes on, so all bad assets are reported before a single
            // exception is thrown.
            @Override
            public Boolean apply(TargetBundleInfo targetBundleInfo) throws Exception {

                final TargetBundleInfo.ItemMeta bundleFileMeta = targetBundleInfo.getBundleFileMeta();
                final String bundleHash = MD5Util.getFileMD5(UpdateFiles.getTargetBundleFile(mContext, serverBundleVersion, serverBundleCode));
                // A null hash counts as a mismatch.
                if (bundleHash == null || !bundleHash.equals(bundleFileMeta.hash)) {
                    throw new Exception("BundleFile 哈希值不匹配");
                }

                boolean allAssetsValid = true;
                for (TargetBundleInfo.ItemMeta assetMeta : targetBundleInfo.getBundleAssetMetas()) {
                    final File assetFile = UpdateFiles.getRelativeFile(targetBundleDir, assetMeta.path);
                    if (!UpdateFiles.isValidFile(assetFile)) {
                        Log.i("UpdateServiceHelper", "目标文件不存在：" + assetMeta.path);
                        allAssetsValid = false;
                        continue;
                    }
                    // Raw assets only need to exist; their hash is not compared.
                    if (!assetMeta.isRaw() && !UpdateFiles.isFileHashMatched(assetFile, assetMeta.hash)) {
                        Log.i("UpdateServiceHelper", "目标文件哈希检验不通过：" + assetMeta.path);
                        allAssetsValid = false;
                    }
                }
                // An empty asset list passes.
                if (allAssetsValid) {
                    tracker.completionSuccess();
                    return true;
                }

                tracker.completionFailed();
                throw new Exception("BundleAsset 校验不通过");
            }
        }).subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                mDisposable = disposable;
            }

            @Override
            public void onNext(Boolean done) {

                Logger.t("UpdateServiceHelper").i("onNext：" + done);
                Logger.t("UpdateServiceHelper").d("config = %s", config);

                // Storing the version and code makes them the latest version that later checks
                // compare against, so the same update is not fetched again.
                SPManager.get().setLatestBundleVersion(config.getBundleVersion());
                SPManager.get().setLatestBundleCode(config.getBundleCode());

                Logger.t("UpdateServiceHelper").i("一切准备就绪，坐等 RN 更新");

                // 标记更新完成
                tracker.updateSuccess();

                // The first matching mode wins. Now posts an UpdateEvent, ask shows a confirmation
                // dialog, inactive sets a flag for tryRefreshBundleWhenInactive, and anything else
                // waits for relaunch.
                if (config.refreshNow()) {

                    Log.i("UpdateServiceHelper", "will refresh now");
                    EventBus.getDefault().post(new UpdateEvent());

                } else if (config.refreshAsk()) {

                    final Activity topActivity = ActivityManager.getTopActivity();
                    // The dialog needs a top activity and is skipped while the upgrade flag is
                    // set. The top activity is cast to FragmentActivity to reach its fragment
                    // manager.
                    if (topActivity != null && !sIsNeedUpgradeVersionWhenAsk) {
                        Log.i("UpdateServiceHelper", "will refresh if asking confirmed");
                        new UpdateConfirmDialog(config).show(((FragmentActivity) topActivity).getSupportFragmentManager(), "UpdateConfirmDialog");
                    } else {
                        Log.i("UpdateServiceHelper", "ignore refresh asking because of upgrade");
                    }

                } else if (config.refreshWhenInactive()) {

                    sShouldRefreshBundleWhenInactive = true;
                    Log.i("UpdateServiceHelper", "will refresh when inactive");

                } else {
                    Log.i("UpdateServiceHelper", "refresh when relaunch");
                }
            }

            @Override
            public void onError(Throwable throwable) {
                if (throwable == null) {
                    Logger.t("UpdateServiceHelper").i("onError");
                    return;
                }
                Logger.t("UpdateServiceHelper").e(throwable, "onError");
            }

            @Override
            public void onComplete() {
                Logger.t("UpdateServiceHelper").i("onComplete");
            }
        });
    }

    /**
     * Resolves each entry against destDir and compares canonical paths, so .. segments are
     * resolved before the test. The separator appended to destPath stops a sibling directory such
     * as target2 from passing for target. For example, with destDir /d/target, the entry ../x.js
     * resolves to /d/x.js, which lacks the prefix /d/target/, so false is returned.
     */
    private static boolean isZipEntriesInsideDir(File zipFile, File destDir) throws IOException {
        final String destPath = destDir.getCanonicalPath() + File.separator;
        final ZipFile zip = new ZipFile(zipFile);
        try {
            final Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                // Backslashes become slashes so that names using backslash separators, such as
                // ..\x.js, are resolved as paths too.
                final String name = entries.nextElement().getName().replace("\\", "/");
                final File out = new File(destDir, name);
                if (!out.getCanonicalPath().startsWith(destPath)) {
                    return false;
                }
            }
        } finally {
            // Closed in finally, so an early false or an IOException still releases the zip file.
            zip.close();
        }
        return true;
    }

    // 下载补丁监听
    private static class PatchDownloadListener extends DownloadListener1 {

        @Override
        public void taskStart(DownloadTask task, Listener1Assist.Listener1Model model) {
            Logger.t("UpdateServiceHelper").i("下载补丁开始");
        }

        @Override
        public void retry(DownloadTask task, ResumeFailedCause cause) {
            Logger.t("UpdateServiceHelper").i("下载补丁重试");
        }

        @Override
        public void connected(DownloadTask task, int blockCount, long currentOffset, long totalLength) {
            Logger.t("UpdateServiceHelper").i("下载补丁连接");
        }

        @Override
        public void progress(DownloadTask task, long currentOffset, long totalLength) {
            Logger.t("UpdateServiceHelper").i("下载补丁进度：" + currentOffset + " ，" + totalLength);
        }

        @Override
        public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, Listener1Assist.Listener1Model model) {
            Logger.t("UpdateServiceHelper").i("下载补丁完成");
        }
    }

    // 为 true 时不再弹出热更新确认提示
    public static void setupIsNeedUpgradeVersionWhenAsk(boolean isNeedUpgradeVersionWhenAsk) {
        sIsNeedUpgradeVersionWhenAsk = isNeedUpgradeVersionWhenAsk;
    }

    // 若已标记为不活动时刷新，则发送一次更新事件
    public static void tryRefreshBundleWhenInactive() {

        if (!sShouldRefreshBundleWhenInactive) {
            return;
        }

        // Cleared before posting, so repeated calls after one marking post nothing more until a
        // later update sets the flag again.
        sShouldRefreshBundleWhenInactive = false;

        EventBus.getDefault().post(new UpdateEvent());
    }
}
