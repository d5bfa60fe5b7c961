/*
 * Dialog that shows progress for a VcsVersion.Hotfix: it shows the version's description and a
 * version string, plays two animations while progress climbs, and blocks the back key and outside
 * touches. The static sShowing and sShowingInstance keep one dialog at a time: show sets them,
 * onDismiss clears them, and dismissByInstance uses them to close the current one from anywhere.
 * updateProgress posts each value to the main looper, where it is dropped unless the dialog still
 * shows; dismissDelayed closes it 4.8 seconds later.
 */
package com.valvario.school.update;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.valvario.school.vcs.VcsVersion;
import com.valvario.school.upgrade.ui.CustomizeProgressButton;
import com.valvario.school.upgrade.utils.VersionUtil;
import com.valvario.school.utils.DialogUtil;
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class VcsUpdateDialog extends DialogFragment implements DialogInterface.OnKeyListener {
    private LottieAnimationView lavRocket;
    private LottieAnimationView lavCloud;
    private Activity mActivity;
    /**
     * Null only through the no-argument constructor; initView then dismisses instead of binding
     * views.
     */
    private final VcsVersion.Hotfix mVersion;

    private ProgressBar pbProcess;

    private CustomizeProgressButton mButton;
    /**
     * Bound to the main looper, so progress updates and the delayed dismissal run on the UI thread
     * whichever thread calls them.
     */
    private final Handler mHandler;
    /**
     * A single instance, so dismissDelayed can cancel a pending run before posting again.
     */
    private final Runnable mDismissRunnable;


    /**
     * 当前是否有弹窗正在显示
     */
    private static boolean sShowing;
    /**
     * 记录显示的实例，用于强制关闭
     */
    @SuppressLint("StaticFieldLeak")
    private static VcsUpdateDialog sShowingInstance;

    /** For the framework's re-creation: without a version the dialog dismisses itself. */
    public VcsUpdateDialog() {
        this(null);
    }

    public VcsUpdateDialog(VcsVersion.Hotfix version) {
        this.mVersion = version;
        this.mHandler = new Handler(Looper.getMainLooper());
        // The dismissal may come after the activity has saved its state, so it allows state loss;
        // any other exception is printed instead of crashing the main looper.
        this.mDismissRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    dismissAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is expected to be an Activity; any other Context type makes this cast throw
        // ClassCastException.
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        Dialog dialog = getDialog();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // This has to happen before the dialog gets its content; DialogFragment sets the returned
        // view afterwards, so the order holds.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        // Key events go to onKey, which swallows back presses; with outside touches ignored, the
        // user cannot dismiss the dialog.
        dialog.setOnKeyListener(this);
        View upgradeView = inflater.inflate(2131558452, container, false);
        initView(upgradeView);
        return upgradeView;
    }

    @SuppressLint("SetTextI18n")
    private void initView(View rootView) {
        if (mVersion == null) {
            DialogUtil.dismiss(this);
            return;
        }
        lavRocket = rootView.findViewById(2131362116);
        lavCloud = rootView.findViewById(2131362115);
        // The cloud view is visible only while its animation runs; ending or cancelling hides it.
        lavCloud.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                lavCloud.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                lavCloud.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                lavCloud.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        TextView contentView = rootView.findViewById(2131362450);
        String content = mVersion.getDescription();
        // Paragraph tags become line breaks, e.g. "<p>A</p><p>B</p>" becomes "A<br/>B<br/>" before
        // Html.fromHtml.
        String html = content.replaceAll("<p>", "");
        html = html.replaceAll("</p>", "<br/>");
        contentView.setText(Html.fromHtml(html));
        TextView versionView = rootView.findViewById(2131362451);
        // E.g. version name 2.1 with bundle version 3 and code 7 shows "2.1 (3.7) ".
        versionView.setText(VersionUtil.getNowVersionName(getContext()) + " (" + mVersion.getBundleVersion()
                + "." + mVersion.getBundleCode() + ") ");

        pbProcess = rootView.findViewById(2131362231);
        // The spinner stays hidden until updateProgress reports 100 or more.
        pbProcess.setVisibility(View.GONE);

        mButton = rootView.findViewById(2131361939);
        mButton.setText("资源加载中...");
        mButton.setCompleteText("");
        mButton.resetView();
        mButton.updateProgress(0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // While the flag is set, a second show is ignored.
            if (sShowing) {
                Log.i("VcsUpdateAppDialog", "当前热更弹窗已弹出！");
                return;
            }
            Log.i("VcsUpdateAppDialog", "即将弹出热更弹窗..");
            sShowing = true;
            // The statics are set before the commit so a rapid second show is rejected; the catch
            // resets them if the transaction throws.
            sShowingInstance = this;
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            // Allowing state loss lets the dialog be added even after the activity saved its
            // state, where commit would throw.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            sShowing = false;
            sShowingInstance = null;
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing the statics lets show open a new dialog.
        sShowing = false;
        sShowingInstance = null;
    }

    public static void dismissByInstance() {
        if (sShowing && sShowingInstance != null) {
            // Pending posts are dropped first so no queued progress or delayed dismissal runs
            // against the closed dialog.
            sShowingInstance.clearHandler();
            sShowingInstance.dismissAllowingStateLoss();
        }
    }

    public void clearHandler() {
        // A null token removes every queued callback and message on this handler.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void dismissDelayed() {
        // Removing first means repeated calls restart the 4800 ms delay instead of stacking
        // dismissals.
        mHandler.removeCallbacks(mDismissRunnable);
        mHandler.postDelayed(mDismissRunnable, 4800);
    }

    public void updateProgress(int progress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the post runs, not when queued, since the dialog may close in
                // between.
                if (!sShowing) {
                    return;
                }
                Dialog dialog = getDialog();
                if (dialog == null || !dialog.isShowing()) {
                    return;
                }
                // Above 95 both animations pause, e.g. 96 pauses them; at 95 or below any stopped
                // animation plays again.
                if (progress > 95) {
                    lavRocket.pauseAnimation();
                    lavCloud.pauseAnimation();
                } else {
                    if (!lavRocket.isAnimating()) {
                        lavRocket.playAnimation();
                    }
                    if (!lavCloud.isAnimating()) {
                        lavCloud.playAnimation();
                    }
                }
                mButton.updateProgress(progress);
                // E.g. 99 keeps the spinner hidden, 100 shows it.
                pbProcess.setVisibility(progress >= 100 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    @SensorsDataInstrumented
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Forwards the visibility change to the analytics helper, as the other instrumented
        // lifecycle methods do.
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes the back key; other keys keep default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 屏蔽返回键
            return true;
        }
        return false;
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
