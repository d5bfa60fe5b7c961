/*
 * Shows an upgrade dialog for one VcsVersion.Application and drives downloading and installing its
 * package. initView binds the views, then checkDownloadTask either finds a valid downloaded file
 * and switches the button to install, or hands VcsDownloadManager a listener for the version URL.
 * A click on the main button asks for storage permission, through the host activity or through
 * RxPermissions, and on success startDownloadDirectly starts the download with a listener from
 * generateListener. mCurDownloadStatus, mFilePath and the views are shared by those callbacks and
 * the click handlers, and they decide whether a click installs, downloads or does nothing. Hiding
 * or closing swaps in a background listener that opens a fresh dialog once the download succeeds,
 * and a static flag stops show from stacking a second dialog until onDismiss clears it.
 */
package com.valvario.school.upgrade.ui;

import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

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
import com.valvario.school.vcs.VcsVersion;
import com.valvario.school.manager.ActivityManager;
import com.valvario.school.upgrade.VcsDownloadManager;
import com.valvario.school.upgrade.VcsDownloadTask;
import com.valvario.school.upgrade.manager.VersionManager;
import com.valvario.school.upgrade.utils.APKUtil;
import com.valvario.school.utils.DialogUtil;
import com.valvario.school.utils.MultiSpanUtil;
import com.valvario.school.utils.UIHelper;
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Also serves as the dialog's key listener, so a forced update can swallow the Back key.
 */
public class VcsUpgradeDialog extends DialogFragment implements DialogInterface.OnKeyListener {

    /**
     * Null only through the no-argument constructor; initView then dismisses before any view field
     * is assigned.
     */
    private final VcsVersion.Application mVersion;
    private LottieAnimationView lavRocket;
    private LottieAnimationView lavCloud;
    private CustomizeProgressButton mButton;
    private ImageView mCloseImage;
    private TextView mTvHideDialog;
    /**
     * Set in onAttach. It gives the denied dialog and the settings intent a context, and the
     * download listener checks it for finishing or destroyed before touching views.
     */
    private Activity mActivity;
    /**
     * The host activity passes this code back, so its callback can tell this request apart from
     * others.
     */
    private final int STORAGE_PERMISSIONS_REQUEST_CODE = 1984;
    /**
     * Read and write are requested together. The host-activity path needs every entry granted, and
     * the Rx path merges them into one combined result.
     */
    private final String[] STORAGE_PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private TextView mTvGotoOfficialWebsite;
    private TextView mTvDownloadAgain;
    /**
     * Moves to 1 in startDownloadDirectly and onDownloading, to 2 when a valid file is found or
     * the download succeeds, and to 3 in handleDownloadFailed. The main button acts only in states
     * 0, 2 and 3, so a click while downloading is ignored.
     */
    private int mCurDownloadStatus = 0;//downloadStatus 0:下载未开始 1:正在下载 2:下载完成 3:下载失败

    /**
     * Absolute path of the accepted package. It is set together with status 2 and read by the
     * install click.
     */
    private String mFilePath;

    /** For the framework's re-creation: without a version the dialog dismisses itself. */
    public VcsUpgradeDialog() {
        this(null);
    }

    public VcsUpgradeDialog(VcsVersion.Application version) {
        super();
        this.mVersion = version;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to a context that is not
        // an Activity.
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireNonNull fails fast instead of letting the window setup below dereference null.
        Dialog dialog = Objects.requireNonNull(getDialog());

        // 设置Dialog背景
        if (dialog.getWindow() != null) {
            // Transparent, so only the inflated layout's own background is drawn around the
            // content.
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // 去掉Dialog默认的标题
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 点击空白处区域不会消失
        dialog.setCanceledOnTouchOutside(false);

        // 设置按键监听
        dialog.setOnKeyListener(this);

        // attachToRoot is false because the dialog attaches the returned view itself.
        View view = inflater.inflate(R.layout.pe_vcs_layout_dialog_upgrade, container, false);

        // Runs before the view is returned, so checkDownloadTask can already relabel the button or
        // attach a download listener.
        initView(view);

        return view;
    }

    private void initView(View view) {
        // Returning here leaves every view field null; the dismissal happens before any click or
        // download callback could read them.
        if (mVersion == null) {
            DialogUtil.dismiss(this);
            return;
        }

        lavRocket = view.findViewById(R.id.lav_rocket);
        lavCloud = view.findViewById(R.id.lav_cloud);
        // The cloud is visible only while its animation runs; an end or a cancel hides it again.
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

        TextView tvVersionDescription = view.findViewById(R.id.tv_version_description);
        // Turns paragraphs into line breaks. For example, "<p>A</p><p>B</p>" becomes
        // "A<br/>B<br/>" before Html.fromHtml renders it.
        tvVersionDescription.setText(Html.fromHtml(mVersion.getDescription().replaceAll("<p>", "").replaceAll("</p>", "<br/>")));

        TextView tvVersionName = view.findViewById(R.id.tv_version_name);
        tvVersionName.setText(mVersion.getAppVersion());

        mButton = view.findViewById(R.id.bt_start_upgrade);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // Installs only in state 2 with a known path, then dismisses. States 0 and 3 start
                // the permission flow, and state 1 falls through with no action.
                if (mCurDownloadStatus == 2 && !TextUtils.isEmpty(mFilePath)) {
                    APKUtil.installAPK(mFilePath);
                    DialogUtil.dismiss(VcsUpgradeDialog.this);
                } else if (mCurDownloadStatus == 0 || mCurDownloadStatus == 3) {
                    requestPermissionAndUpdate();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        // Idle label. checkDownloadTask at the end of initView may replace it with the install
        // label.
        mButton.setText("立即更新");
        mButton.resetView();

        mTvHideDialog = view.findViewById(R.id.tv_hide_dialog);
        mTvHideDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // The download keeps its URL, but its listener is swapped for a background one and
                // this dialog closes.
                handleDownloadInBackground(mVersion);
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        mTvGotoOfficialWebsite = view.findViewById(R.id.tv_goto_official_website);
        // Only the trailing link phrase is clickable, and it opens the download page. The line
        // stays hidden until a download fails and the version has a download page.
        MultiSpanUtil.create("无法更新？试试 官网下载").append("官网下载").setTextColor(Color.parseColor("#3356d9")).setSpanClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                gotoDownloadWeb();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        }).into(mTvGotoOfficialWebsite);
        // The link stays hidden from the start; only handleDownloadFailed shows it.
        mTvGotoOfficialWebsite.setVisibility(View.GONE);

        mTvDownloadAgain = view.findViewById(R.id.tv_download_again);
        mTvDownloadAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // Clears the listener registered for this URL, then starts a fresh download with a
                // new listener. This link is shown only after a valid file was found.
                VcsDownloadManager.getInstance().clearTaskListener(mVersion.getUrl());
                startDownloadDirectly();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        mCloseImage = view.findViewById(R.id.iv_close);
        mCloseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // Under a forced update, closing finishes the host activity; otherwise it behaves
                // like the hide link.
                if (mVersion.needForceUpdate()) {
                    Activity activity = getActivity();
                    if (activity != null) activity.finish();
                } else {
                    handleDownloadInBackground(mVersion);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        // A forced update has no close button, and onKey also swallows Back, so the dialog cannot
        // be cancelled.
        mCloseImage.setVisibility(mVersion.needForceUpdate() ? View.GONE : View.VISIBLE);

        // Runs last because it may relabel mButton and show mTvDownloadAgain, both assigned above.
        checkDownloadTask(mVersion.getUrl());
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Returning true consumes Back, both the down and the up event, so a forced update cannot
        // be cancelled. False leaves other keys to the dialog's default handling.
        if (mVersion.needForceUpdate() && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Walks the arrays by index and fails on the first denial. An empty permissions array yields
     * true.
     */
    private boolean isPermissionsGranted(@NonNull final String[] permissions, @NonNull final int[] grantResults) {
        for (int i = 0; i < permissions.length; ++i) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private void requestPermissionAndUpdate() {
        Activity activity = getActivity();
        // Prefers the host activity's permission API and falls back to RxPermissions when the host
        // does not implement it or the request throws.
        if (activity instanceof PermissionAwareActivity) {
            PermissionAwareActivity permissionAwareActivity = (PermissionAwareActivity) activity;
            try {
                permissionAwareActivity.requestPermissions(STORAGE_PERMISSIONS, STORAGE_PERMISSIONS_REQUEST_CODE, new PermissionListener() {
                    @Override
                    public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                        // A matching code either starts the download when all are granted or shows
                        // the denied dialog.
                        if (requestCode == STORAGE_PERMISSIONS_REQUEST_CODE){
                            if (isPermissionsGranted(permissions, grantResults)) {
                                startDownloadDirectly();
                            } else {
                                showDeniedDialog();
                            }
                            return true;
                        }
                        return true;
                    }
                });
            } catch (Exception e) {
                requestPermissionAndUpdateByRxLib();
            }
        } else {
            requestPermissionAndUpdateByRxLib();
        }
    }

    @SuppressLint("CheckResult")
    private void requestPermissionAndUpdateByRxLib() {
        try {
            // requestEachCombined emits one Permission merging all the requested ones. The 200 ms
            // delay and observeOn put the handling below on the main thread, where it touches
            // views.
            new RxPermissions(this).requestEachCombined(STORAGE_PERMISSIONS)
                    .delay(200, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(Permission permission) {
                            if (permission.granted) {
                                // `permission.name` is granted !
                                Logger.t("VcsUpdateAppDialog").i("granted");
                                startDownloadDirectly();
                            } else if (permission.shouldShowRequestPermissionRationale) {
                                // Denied permission without ask never again
                                Logger.t("VcsUpdateAppDialog").i("shouldShowRequestPermissionRationale");
                                // Both denial kinds show the same dialog, which offers the
                                // settings page or the website.
                                showDeniedDialog();
                            } else {
                                // Denied permission with ask never again
                                // Need to go to the settings
                                Logger.t("VcsUpdateAppDialog").i("else");
                                showDeniedDialog();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) {
                            // Errors are only logged, and the dialog keeps its current status.
                            Logger.t("VcsUpdateAppDialog").i("error");
                        }
                    });
        }catch (Exception e){
            // A synchronous failure is printed, and the click has no further effect.
            e.printStackTrace();
        }
    }

    private void checkDownloadTask(String url) {
        // 检查本地是否有完好的安装包，有则直接安装, 否则尝试下载。
        String filePath = VcsDownloadManager.getInstance().getValidDownloadedFilePath(url);
        // A valid local file skips downloading: status 2, install label, and the redownload link
        // shown. Otherwise a dialog listener is registered for this URL with the manager.
        if (!TextUtils.isEmpty(filePath)) {
            mCurDownloadStatus = 2;
            mFilePath = filePath;

            mButton.setText("立即安装");
            mTvDownloadAgain.setVisibility(View.VISIBLE);
        } else {
            VcsDownloadManager.getInstance().setDownloadingTaskListener(url, generateListener());
        }
    }

    /**
     * Each call builds a new listener bound to this instance. It is used both when reattaching in
     * checkDownloadTask and when starting in startDownloadDirectly.
     */
    private VcsDownloadTask.Listener generateListener() {
        return new VcsDownloadTask.Listener() {
            @Override
            public void onDownloadSuccess(File file) {
                // Ignores the result once the host activity is finishing or destroyed, so views of
                // a gone window are not touched.
                if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed())
                    return;

                // 小于 2MB 的安装包视为下载失败
                if (file == null || file.length() < 2 * 1024 * 1024) {
                    // For example, a 1,500,000-byte file is below 2 × 1024 × 1024 = 2,097,152
                    // bytes and is handled as a failure.
                    handleDownloadFailed();
                } else {
                    mFilePath = file.getAbsolutePath();
                    mCurDownloadStatus = 2;
                    mButton.setText("立即安装");
                    if (!mVersion.needForceUpdate()) {
                        mTvHideDialog.setVisibility(View.INVISIBLE);
                    }
                    // Clears the progress notification, then reports the finished path to
                    // VersionManager.
                    VersionManager.INSTANCE.removeNotification();
                    VersionManager.INSTANCE.onNotificationDownloadFinish(mFilePath);

                    // Dismisses before handing the package to the installer.
                    DialogUtil.dismiss(VcsUpgradeDialog.this);
                    APKUtil.installAPK(mFilePath);

                    Logger.t("VcsUpdateAppDialog").i("APK download succeed，path: " + mFilePath);
                }
            }

            @Override
            public void onDownloading(int progress) {
                // Set before the lifecycle check, so the state reads as downloading even when view
                // updates are skipped.
                mCurDownloadStatus = 1;
                if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed())
                    return;
                if (!mVersion.needForceUpdate()) {
                    // Past 95 percent the hide link disappears and both animations pause. For
                    // example, 96 hides the link and pauses, while 95 keeps it visible and
                    // animating.
                    mTvHideDialog.setVisibility(progress > 95 ? View.INVISIBLE : View.VISIBLE);
                }
                if (progress > 95) {
                    lavRocket.pauseAnimation();
                    lavCloud.pauseAnimation();
                } else {
                    // The isAnimating checks stop each progress tick from restarting animations
                    // that are already playing.
                    if (!lavRocket.isAnimating()) lavRocket.playAnimation();
                    if (!lavCloud.isAnimating()) lavCloud.playAnimation();
                }

                mButton.updateProgress(progress);

                // Mirrors progress into the notification as well as the button.
                VersionManager.INSTANCE.updateNotificationProgress(progress);
            }

            @Override
            public void onDownloadFailed(Exception e) {
                // Switches the dialog to the failed state, so the next main-button click asks for
                // permission and downloads again.
                handleDownloadFailed();
            }
        };
    }

    private void startDownloadDirectly() {
        if (mVersion == null) return;
        // Registers the version with VersionManager, whose notification methods the listener calls
        // later.
        VersionManager.INSTANCE.setVersion(mVersion);
        mCurDownloadStatus = 1;
        lavRocket.playAnimation();
        lavCloud.playAnimation();
        // The button draws progress from zero for the new download.
        mButton.updateProgress(0);
        if (!mVersion.needForceUpdate()) {
            mTvHideDialog.setVisibility(View.VISIBLE);
        }
        // Redownload is hidden while a download is running.
        mTvDownloadAgain.setVisibility(View.GONE);
        VcsDownloadManager.getInstance().performDownload(mVersion.getUrl(), generateListener());
    }

    private void handleDownloadInBackground(VcsVersion.Application version) {
        final String downloadUrl = version.getUrl();
        VcsDownloadManager.getInstance().clearTaskListener(downloadUrl);
        // Serialised now and parsed on success, so the reopened dialog gets its own Application
        // object built from this state.
        String versionJson = GsonUtil.INSTANCE.toString(version);

        VcsDownloadTask.Listener listener = new VcsDownloadTask.Listener() {
            @Override
            public void onDownloadSuccess(File file) {
                Logger.t("VcsUpdateAppDialog").i("InBackground - onDownloadSuccess");
                try {
                    UIHelper.toastSafely("新版安装包下载完成");
                    // This dialog is already gone by then, so the top activity hosts the new one.
                    // A host that is not a FragmentActivity throws on the cast, and the catch
                    // below handles it.
                    Activity activity = ActivityManager.getTopActivity();
                    if (activity == null || activity.isFinishing()) return;
                    VcsVersion.Application newVersion = GsonUtil.INSTANCE.getGson().fromJson(versionJson, VcsVersion.Application.class);
                    // The new dialog's checkDownloadTask should find the finished file and offer
                    // install straight away.
                    VcsUpgradeDialog upgradeAppDialog = new VcsUpgradeDialog(newVersion);
                    upgradeAppDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "VcsUpdateDialog");
                }catch (Exception e) {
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
        // Replaces this dialog's listener for the URL; the old one was cleared at the start of
        // this method.
        VcsDownloadManager.getInstance().setDownloadingTaskListener(downloadUrl, listener);

        // Dismissal clears sShowing, so the success callback above can show the new dialog.
        DialogUtil.dismiss(this);
    }

    private void handleDownloadFailed() {
        mCurDownloadStatus = 3;
        mButton.setText("重新下载");
        mTvHideDialog.setVisibility(View.GONE);
        mTvDownloadAgain.setVisibility(View.GONE);
        // The website fallback appears only when the version has a download page.
        if (!TextUtils.isEmpty(mVersion.getDownloadPage())) {
            mTvGotoOfficialWebsite.setVisibility(View.VISIBLE);
        }

        Logger.t("VcsUpdateAppDialog").i("APK download failed");
    }

    private void showDeniedDialog() {
        PYAlertDialog.create(mActivity, "无文件存储权限", "您未授予当前应用 “文件存储“ 权限，无法直接更新 App。请 “更改权限设置“ 或者 “前往官网” 下载最新版本。", 18, new SimpleDialogButtonClickListener() {
            @Override
            public boolean onPositiveClicked() {
                gotoDownloadWeb();
                return true;
            }

            @Override
            public boolean onNegativeClicked() {
                gotoSettingsPage();
                return true;
            }
        }).setNegativeText("更改权限设置").setPositiveText("前往官网").show();
    }

    private void gotoSettingsPage() {
        try {
            Intent intent = new Intent(ACTION_APPLICATION_DETAILS_SETTINGS);
            // A package URI for this app, so the settings page opens on this app's details, where
            // permissions can be changed.
            intent.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
            mActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void gotoDownloadWeb() {
        if (TextUtils.isEmpty(mVersion.getDownloadPage())) {
            return;
        }
        Uri url = Uri.parse(mVersion.getDownloadPage());
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        PackageManager packageManager = mActivity.getPackageManager();
        // Starts only when some activity resolves the VIEW intent, so a missing browser does not
        // throw ActivityNotFoundException.
        if (packageManager != null && intent.resolveActivity(packageManager) != null) {
            startActivity(intent);
        }
    }

    /**
     * Static, so it spans instances: while any upgrade dialog is shown, further show calls return
     * early. It is reset in onDismiss and when show itself fails.
     */
    private static boolean sShowing;

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        try {
            if (sShowing) {
                Log.i("VcsUpdateAppDialog", "当前升级弹窗已弹出！");
                return;
            }

            Log.i("VcsUpdateAppDialog", "即将弹出升级弹窗..");

            sShowing = true;

            // Committing while allowing state loss lets show run after the activity has saved its
            // state without throwing IllegalStateException.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            // Resets the flag, so a failed attempt does not block every later show.
            sShowing = false;
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cleared on every dismissal, including hide, close and install, so the next show can
        // proceed.
        sShowing = false;
    }

    /**
     * Lets other code avoid building a dialog while one is already up.
     */
    public static boolean isShowing() {
        return sShowing;
    }

    @Override
    @SensorsDataInstrumented
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // This override and the four below call the framework first, then report the visibility or
        // lifecycle change to the analytics tracker helper.
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    @SensorsDataInstrumented
    public void onPause() {
        super.onPause();
        FragmentTrackHelper.trackFragmentPause(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onResume() {
        super.onResume();
        FragmentTrackHelper.trackFragmentResume(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

    @Override
    @SensorsDataInstrumented
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }
}
