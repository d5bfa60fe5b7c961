/*
 * Shows an app-upgrade prompt for one VcsVersion.Application, downloads the new package through
 * VcsDownloadManager and starts its install. A download moves through the states held in
 * mCurDownloadStatus: the main button asks for storage permission, starts the download, and
 * reports progress through a listener that updates the button, the animations and the
 * UpgradeManager notification. Hiding the dialog swaps in a background listener that reopens a new
 * dialog from the top activity once the download finishes. A static flag set in show and cleared
 * in onDismiss keeps at most one of these dialogs on screen, and a forced update blocks closing
 * it.
 */
package com.valvario.school.upgrade.ui;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.orhanobut.logger.Logger;
import com.valvario.school.R;
import com.valvario.school.dialog.PYAlertDialog;
import com.valvario.school.dialog.SimpleDialogButtonClickListener;
import com.valvario.school.gson.GsonUtil;
import com.valvario.school.manager.ActivityManager;
import com.valvario.school.upgrade.UpgradeManager;
import com.valvario.school.upgrade.VcsDownloadManager;
import com.valvario.school.upgrade.VcsDownloadTask;
import com.valvario.school.upgrade.utils.APKUtil;
import com.valvario.school.utils.DialogUtil;
import com.valvario.school.utils.MultiSpanUtil;
import com.valvario.school.utils.UIHelper;
import com.valvario.school.vcs.VcsVersion;
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class UpgradeDialog extends DialogFragment implements DialogInterface.OnKeyListener {
    private final VcsVersion.Application mVersion;
    /**
     * Set in onAttach from the host context; the download listeners check it is neither finishing
     * nor destroyed before they touch the views.
     */
    private Activity mActivity;

    /**
     * Passed to PermissionAwareActivity.requestPermissions and checked again in the callback, so
     * results for other requests are ignored.
     */
    private final int STORAGE_PERMISSIONS_REQUEST_CODE = 1984;

    private final String[] STORAGE_PERMISSIONS = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Only 0 and 3 let the main button start a download, only 2 with a path lets it install, and
     * while it is 1 clicks do nothing.
     */
    private int mCurDownloadStatus = 0; // 0: 默认 1: 下载中 2: 下载成功 3: 下载失败

    private ImageView mCloseImage;

    private LottieAnimationView lavRocket;
    private LottieAnimationView lavCloud;

    private CustomizeProgressButton mButton;
    private TextView mTvHideDialog;
    private TextView mTvGotoOfficialWebsite;
    private TextView mTvDownloadAgain;

    /**
     * Absolute path of the finished package, set together with state 2 and used by the install
     * button.
     */
    private String mFilePath;

    /**
     * Static, so it is shared by every instance: a second dialog created while one is showing is
     * dropped in show.
     */
    private static boolean sShowing = false;

    /** For the framework's re-creation: without a version the dialog dismisses itself. */
    public UpgradeDialog() {
        this.mVersion = null;
    }

    public UpgradeDialog(@NonNull  VcsVersion.Application version) {
        this.mVersion = version;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes the host is an Activity, which holds for any fragment added through a
        // FragmentManager.
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // The dialog is created before onCreateView, so it is expected here; a null fails fast
        // rather than later on a window call.
        Objects.requireNonNull(dialog);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Window features must be requested before content is added to the dialog, which happens
        // after this view is returned.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        // Routes key events to onKey so the back key can be blocked for forced updates.
        dialog.setOnKeyListener(this);
        View view = inflater.inflate(R.layout.dialog_upgrade_app, container, false);
        initView(view);
        return view;
    }

    private void initView(@NonNull View view) {
        if (mVersion == null) {
            DialogUtil.dismiss(this);
            return;
        }

        lavRocket = view.findViewById(R.id.lav_upgrade_rocket);
        lavCloud = view.findViewById(R.id.lav_upgrade_cloud);
        // Keeps the cloud shown only while its animation runs: it becomes visible on start and is
        // hidden on end or cancel.
        lavCloud.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                lavCloud.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                lavCloud.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                lavCloud.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        TextView tvUpgradeContent = view.findViewById(R.id.tv_update_text);
        //描述
        tvUpgradeContent.setText(Html.fromHtml(mVersion.getDescription().replaceAll("<p>", "").replaceAll("</p>", "<br/>")));
        //版本号
        TextView tvVersionName = view.findViewById(R.id.tv_version_code);
        tvVersionName.setText(mVersion.getAppVersion());
        //按钮
        mButton = view.findViewById(R.id.cpb_update);
        mButton.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A finished package is installed and the dialog closed; a missing path with state
                // 2 falls through and does nothing.
                if (mCurDownloadStatus == 2 /* 已经下载完成 */ && !TextUtils.isEmpty(mFilePath)) {
                    APKUtil.installAPK(mFilePath);
                    DialogUtil.dismiss(UpgradeDialog.this);
                } else if (mCurDownloadStatus == 0/* 未下载 */||  mCurDownloadStatus == 3/* 下载失败 */){
                    requestPermissionAndUpdate();
                }
            }
        }));
        mButton.setText("立即更新");
        // Resets the progress button to its idle look; checkDownloadTask below may then switch its
        // label to install.
        mButton.resetView();
        // 隐藏
        mTvHideDialog = view.findViewById(R.id.tv_hide_dialog);
        mTvHideDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDownloadInBackground(mVersion);
            }
        });
        // 前往官网
        mTvGotoOfficialWebsite = view.findViewById(R.id.tv_goto_web);
        // Only the appended part of the text is coloured and clickable; the link stays hidden
        // until a failure finds a download page.
        MultiSpanUtil.create("无法更新？试试 官网下载")
                .append("官网下载").setTextColor(Color.parseColor("#3356d9"))
                .setSpanClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoDownloadWeb();
                    }
                }).into(mTvGotoOfficialWebsite);
        mTvGotoOfficialWebsite.setVisibility(View.GONE);
        // 下载失败，重新下载
        mTvDownloadAgain = view.findViewById(R.id.tv_download_again);
        mTvDownloadAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the listener bound to this URL first, so the fresh listener from
                // startDownloadDirectly is the one that receives events.
                VcsDownloadManager.getInstance().clearTaskListener(mVersion.getUrl());
                startDownloadDirectly();
            }
        });

        //关闭按钮
        mCloseImage = view.findViewById(R.id.iv_close);
        mCloseImage.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In a forced update, closing the prompt finishes the host activity instead of
                // letting the user continue with the old version.
                if (mVersion.needForceUpdate()) {
                    // 销毁当前Activity
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                    return;
                }
                // 任务继续，隐藏弹窗
                handleDownloadInBackground(mVersion);
            }
        }));
        // 是否需要强制更新
        mCloseImage.setVisibility(mVersion.needForceUpdate() ? View.GONE : View.VISIBLE);

        // 接着上次的下载进度继续
        checkDownloadTask(mVersion.getUrl());
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes the event, so in a forced update the back key cannot dismiss the
        // dialog; other keys and optional updates keep the default.
        return  (mVersion.needForceUpdate() && keyCode == KeyEvent.KEYCODE_BACK);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }



    /**
     * Walks the permissions array and returns false on the first denied result; an empty array
     * counts as granted.
     */
    private boolean isPermissionsGranted(@NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
        for (int i = 0; i < permissions.length; ++i) {
            if (grantResults[i] ==  PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hosts that are PermissionAwareActivity get the request through that interface; any exception
     * there, or any other host, falls back to RxPermissions.
     */
    private void requestPermissionAndUpdate() {
        Activity activity = getActivity();
        if (activity instanceof PermissionAwareActivity) {
            try {
                PermissionAwareActivity permissionAwareActivity = (PermissionAwareActivity) activity;
                permissionAwareActivity.requestPermissions(STORAGE_PERMISSIONS,
                        STORAGE_PERMISSIONS_REQUEST_CODE,
                        new PermissionListener() {
                            @Override
                            public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                                if (requestCode != STORAGE_PERMISSIONS_REQUEST_CODE) {
                                    // Returning true for a foreign request code still tells the
                                    // caller this listener is handled, while doing nothing with
                                    // it.
                                    return true;
                                }
                                if (isPermissionsGranted(permissions, grantResults)) {
                                    startDownloadDirectly();
                                } else {
                                    showDeniedDialog();
                                }
                                return true;
                            }
                        });
            } catch (Exception e) {
                requestPermissionAndUpdateByRxLib();
            }
            return;
        }
        requestPermissionAndUpdateByRxLib();
    }

    @SuppressLint("CheckResult")
    private void requestPermissionAndUpdateByRxLib() {
        try {
            // requestEachCombined emits one Permission for both storage permissions together,
            // which is delayed 200 ms and delivered on the main thread before the views are
            // touched.
            new RxPermissions(this)
                    .requestEachCombined(STORAGE_PERMISSIONS)
                    .delay(200, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(Permission permission) {
                            if (permission.granted) {
                                Logger.t("VcsUpdateAppDialog").i("granted");
                                startDownloadDirectly();
                            } else if (permission.shouldShowRequestPermissionRationale) {
                                Logger.t("VcsUpdateAppDialog").i("shouldShowRequestPermissionRationale");
                                showDeniedDialog();
                            } else {
                                Logger.t("VcsUpdateAppDialog").i("else");
                                showDeniedDialog();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            // Errors from the permission stream are only logged; the dialog stays
                            // in its current state.
                            Logger.t("VcsUpdateAppDialog").i("error");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkDownloadTask(String downloadUrl) {
        // A valid finished file for this URL skips the download entirely: state 2, install label
        // and the option to download again.
        final String filePath = VcsDownloadManager.getInstance().getValidDownloadedFilePath(downloadUrl);
        if(!TextUtils.isEmpty(filePath)){
            mCurDownloadStatus = 2;
            mFilePath = filePath;
            mButton.setText("立即安装");
            mTvDownloadAgain.setVisibility(View.VISIBLE);
            return;
        }
        // 设置监听器
        VcsDownloadManager.getInstance().setDownloadingTaskListener(downloadUrl, generateListener());
    }

    private VcsDownloadTask.Listener generateListener() {
        return new VcsDownloadTask.Listener() {
            @Override
            public void onDownloadSuccess(File file) {
                // Callbacks that arrive after the host is finishing or destroyed are dropped, so
                // no view of a dead screen is updated.
                if(mActivity != null && !mActivity.isFinishing()  && !mActivity.isDestroyed()){
                    // A file under 2 * 1024 * 1024 = 2,097,152 bytes counts as failed; a 1.5 MB
                    // file, for example, goes to handleDownloadFailed.
                    if(null != file && file.length() >= 2* 1024 * 1024){
                        mFilePath = file.getAbsolutePath();
                        mCurDownloadStatus = 2;
                        mButton.setText("立即安装");
                        // 下载成功
                        if (!mVersion.needForceUpdate()) {
                            mTvHideDialog.setVisibility(View.INVISIBLE);
                        }
                        // 关闭通知
                        UpgradeManager.INSTANCE.removeNotification();
                        UpgradeManager.INSTANCE.onNotificationDownloadFinish(mFilePath);

                        // The dialog is dismissed before the installer starts, which also clears
                        // sShowing so a later prompt can open.
                        DialogUtil.dismiss(UpgradeDialog.this);
                        APKUtil.installAPK(mFilePath);
                        Logger.t("VcsUpdateAppDialog").i("APK download succeed，path: " + mFilePath);
                    }else {
                        handleDownloadFailed();
                    }
                }
            }

            @Override
            public void onDownloading(int progress) {
                // The state is set even when the activity is gone, so a later click on this
                // instance still sees a running download.
                mCurDownloadStatus = 1;
                if (mActivity != null &&
                        !mActivity.isFinishing()  &&
                        !mActivity.isDestroyed()) {
                    if (!mVersion.needForceUpdate()) {
                        // Above 95 percent the hide option disappears and both animations pause;
                        // at 95 they keep playing, at 96 they stop.
                        mTvHideDialog.setVisibility(progress > 95 ? View.INVISIBLE : View.VISIBLE);
                    }
                    // 播放动画
                    if (progress > 95) {
                        lavRocket.pauseAnimation();
                        lavCloud.pauseAnimation();
                    } else {
                        // The isAnimating checks keep each progress tick from restarting an
                        // animation that is already running.
                        if (!lavRocket.isAnimating()) {
                            lavRocket.playAnimation();
                        }
                        if (!lavCloud.isAnimating()) {
                            lavCloud.playAnimation();
                        }
                    }
                    // 跟新进度
                    mButton.updateProgress(progress);
                    // 更新notification
                    UpgradeManager.INSTANCE.updateNotificationProgress(progress);
                }
            }

            @Override
            public void onDownloadFailed(Exception e) {
                // Unlike success and progress, failure updates the views without checking the
                // activity state.
                handleDownloadFailed();
            }
        };
    }

    private void startDownloadDirectly() {
        if (mVersion == null) {
            return;
        }
        // UpgradeManager gets the version before the download so its notification updates have one
        // to refer to.
        UpgradeManager.INSTANCE.setVersion(mVersion);

        mCurDownloadStatus = 1;
        lavRocket.playAnimation();
        lavCloud.playAnimation();
        // Progress restarts from zero even after a failed attempt, and the download-again view is
        // hidden until the next finished file.
        mButton.updateProgress(0);
        if (!mVersion.needForceUpdate()) {
            mTvHideDialog.setVisibility(View.VISIBLE);
        }
        mTvDownloadAgain.setVisibility(View.GONE);

        // 开启下载任务
        VcsDownloadManager.getInstance().performDownload(mVersion.getUrl(), generateListener());
    }

    private void handleDownloadInBackground(VcsVersion.Application version) {
        String downloadUrl = version.getUrl();

        // 1、取消自定义监听器
        VcsDownloadManager.getInstance().clearTaskListener(downloadUrl);
        // 2、采用自定义监听器
        String originVersionJson = GsonUtil.INSTANCE.toString(version);
        VcsDownloadTask.Listener downloadInBackgroundListener = new VcsDownloadTask.Listener() {
            @Override
            public void onDownloadSuccess(File file) {
                Logger.t("VcsUpdateAppDialog").i("InBackground - onDownloadSuccess");
                try {
                    UIHelper.toastSafely("新版安装包下载完成");
                    Activity topActivity = ActivityManager.getTopActivity();
                    if (topActivity != null) {
                        // A finishing top activity gets no dialog; when there is no top activity
                        // at all only the toast is shown.
                        if (topActivity.isFinishing()) {
                            return;
                        }
                        VcsVersion.Application tempVersion = GsonUtil.INSTANCE.getGson().fromJson(originVersionJson, VcsVersion.Application.class);
                        // The new dialog runs checkDownloadTask when its view is built, so it
                        // looks for the finished file for the same URL.
                        UpgradeDialog dialog = new UpgradeDialog(tempVersion);
                        dialog.show(((FragmentActivity)topActivity).getSupportFragmentManager(), "VcsUpdateDialog");
                    }
                } catch (Exception e) {
                    // Any exception while reopening, including one from the FragmentActivity cast,
                    // is printed and the download result is otherwise ignored.
                    e.printStackTrace();
                }
            }

            @Override
            public void onDownloading(int progress) {
                Logger.t("VcsUpdateAppDialog").i("InBackground - onDownloading - %s", progress);
            }

            @Override
            public void onDownloadFailed(Exception e) {
                Logger.t("VcsUpdateAppDialog").i("InBackground - onDownloadFailed");
            }
        };
        // Replaces the cleared listener on the task for this URL, so the download keeps running
        // with no dialog on screen.
        VcsDownloadManager.getInstance().setDownloadingTaskListener(downloadUrl, downloadInBackgroundListener);


        // Dismissing resets sShowing, which lets the new dialog built on success pass the check in
        // show.
        DialogUtil.dismiss(UpgradeDialog.this);
    }

    private void handleDownloadFailed() {
        mCurDownloadStatus = 3;
        // State 3 lets the main button retry through requestPermissionAndUpdate; the hide and
        // download-again options are removed.
        mButton.setText("重新下载");
        // 下载失败
        mTvHideDialog.setVisibility(View.GONE);
        mTvDownloadAgain.setVisibility(View.GONE);
        // The website link appears only when the version has a download page, matching the guard
        // in gotoDownloadWeb.
        if (!TextUtils.isEmpty(mVersion.getDownloadPage())) {
            mTvGotoOfficialWebsite.setVisibility(View.VISIBLE);
        }

        Logger.t("VcsUpdateAppDialog").i("APK download failed");
    }

    private void showDeniedDialog() {
        // The negative button opens the app settings to grant storage, and the positive one opens
        // the download page; both return true.
        PYAlertDialog.create(mActivity,
                "无文件存储权限", "您未授予当前应用 “文件存储“ 权限，无法直接更新 App。请 “更改权限设置“ 或者 “前往官网” 下载最新版本。",
                18, new SimpleDialogButtonClickListener() {
                    @Override
                    public boolean onNegativeClicked() {
                        gotoSettingsPage();
                        return true;
                    }

                    @Override
                    public boolean onPositiveClicked() {
                        gotoDownloadWeb();
                        return true;
                    }
                }
        ).setNegativeText("更改权限设置")
                .setPositiveText("前往官网")
                .show();
    }

    private void gotoSettingsPage() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI makes the settings screen open on this app's details page; any
            // failure to start it is only printed.
            intent.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
            mActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void gotoDownloadWeb() {
        // With no download page there is nothing to open, so the tap is ignored.
        if (TextUtils.isEmpty(mVersion.getDownloadPage())) {
            return;
        }
        Uri uri = Uri.parse(mVersion.getDownloadPage());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The intent is only started when some activity can handle it, so a device without a
        // browser does nothing instead of throwing.
        if (mActivity.getPackageManager() != null && intent.resolveActivity(mActivity.getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Checked before the transaction is built, so a second call while a dialog is up
            // returns without adding a fragment.
            if (sShowing) {
                Log.i("VcsUpdateAppDialog", "当前升级弹窗已弹出！");
                return;
            }
            Log.i("VcsUpdateAppDialog", "即将弹出升级弹窗..");
            sShowing = true;

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            // commitAllowingStateLoss lets the dialog be added even after the host has saved its
            // state; a failure clears the flag so a later show can retry.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            sShowing = false;
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cleared on every dismiss, including the ones made through DialogUtil, so the next prompt
        // can be shown.
        sShowing = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        // Each of these lifecycle overrides keeps the default behaviour and also reports the event
        // to FragmentTrackHelper for page tracking.
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentTrackHelper.trackFragmentPause(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentTrackHelper.onFragmentViewCreated(this,view,savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentTrackHelper.trackFragmentResume(this);
    }

}
