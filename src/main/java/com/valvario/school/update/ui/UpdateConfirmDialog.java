/*
 * Shows a confirmation dialog for a hotfix version and lets at most one be shown at a time. The
 * view shows the version's HTML description and a version label. The action button dismiss the
 * dialog and post an UpdateEvent on the default EventBus for whatever subscribes to it, while the
 * close icon only dismisses. show() blocks a second dialog through the static sShowing flag and
 * stores the instance, and onDismiss clears both, so a new dialog can appear once the current one
 * is gone. Back and outside touches are ignored, and the lifecycle overrides forward to analytics
 * tracking helpers.
 */
package com.valvario.school.update.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valvario.school.R;
import com.valvario.school.event.UpdateEvent;
import com.valvario.school.upgrade.ui.CustomizeProgressButton;
import com.valvario.school.upgrade.utils.VersionUtil;
import com.valvario.school.utils.DialogUtil;
import com.valvario.school.vcs.VcsVersion;
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class UpdateConfirmDialog extends DialogFragment implements DialogInterface.OnKeyListener {

    /**
     * Static, so it is shared by every instance. It is set in show() before the transaction
     * commits, so a second show() returns early even while the first dialog is still pending. It
     * is reset in onDismiss and when show() throws.
     */
    private static boolean sShowing = false;
    /**
     * Holds the dialog currently shown, which is a static reference to a fragment and the reason
     * for the lint suppression. It is nulled together with sShowing.
     */
    @SuppressLint("StaticFieldLeak")
    private static UpdateConfirmDialog sShowingInstance;
    private final Handler mHandler;
    private final Runnable mDismissRunnable;
    private final VcsVersion.Hotfix mVersion;

    /** For the framework's re-creation: without a version the dialog dismisses itself. */
    public UpdateConfirmDialog() {
        this(null);
    }

    public UpdateConfirmDialog(VcsVersion.Hotfix version) {
        mVersion = version;
        mHandler = new Handler(Looper.getMainLooper());
        mDismissRunnable = new Runnable() {
            @Override
            public void run() {
                DialogUtil.dismiss(UpdateConfirmDialog.this);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is not shown as a dialog. Here that throws
        // NullPointerException instead of reaching the window setup below.
        Objects.requireNonNull(dialog);
        if (dialog.getWindow() != null) {
            // A transparent window background means only the inflated layout is drawn, with no
            // default dialog frame behind it.
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Together with onKey consuming the back key, this leaves the two buttons as the only ways
        // to close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(this);

        View view = inflater.inflate(R.layout.dialog_update_confirm, container, false);
        initView(view);
        return view;
    }

    @SuppressLint("SetTextI18n")
    private void initView(View view) {
        // A missing version, as after re-creation through the no-arg constructor, dismisses at
        // once. The inflated view is still returned but nothing is bound to it.
        if (mVersion == null) {
            DialogUtil.dismiss(this);
            return;
        }
        // 更新内容
        TextView contentTextView = view.findViewById(R.id.tv_update_text);
        // Paragraph tags are flattened so that paragraphs become single line breaks. For example,
        // "<p>A</p><p>B</p>" becomes "A<br/>B<br/>" before Html.fromHtml parses it.
        contentTextView.setText(Html.fromHtml(mVersion.getDescription()
                .replaceAll("<p>", "")
                .replaceAll("</p>", "<br/>")));

        // 版本号
        TextView versionTextView = view.findViewById(R.id.tv_version_code);

        // Combines the installed version name with the bundle version and code. For example,
        // version name "3.2.0", bundle version 5 and bundle code 12 give "3.2.0 (5.12) ".
        versionTextView.setText(VersionUtil.getNowVersionName(getContext()) + " (" + mVersion.getBundleVersion() + "." + mVersion.getBundleCode() + ") ");

        //更新
        final CustomizeProgressButton btnUpdate = view.findViewById(R.id.cpb_update);
        // Both the normal text and the complete text are the same label. The button is reset and
        // then filled to 100 so it shows as a finished, tappable button rather than a progress
        // bar.
        btnUpdate.setText("立即刷新");
        btnUpdate.setCompleteText("立即刷新");
        btnUpdate.resetView();
        btnUpdate.updateProgress(100);

        // post() runs after the current layout pass, so the filled state is applied again once the
        // button has been laid out.
        btnUpdate.post(new Runnable() {
            @Override
            public void run() {
                btnUpdate.updateProgress(100);
            }
        });

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Dismisses before posting, so the static flags are cleared by the time
                // subscribers handle the event. The event itself carries no data.
                DialogUtil.dismiss(UpdateConfirmDialog.this);
                EventBus.getDefault().post(new UpdateEvent());
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        //关闭
        ImageView close = view.findViewById(R.id.iv_close);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                DialogUtil.dismiss(UpdateConfirmDialog.this);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }

        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Replaces DialogFragment.show with a duplicate guard. It commits with
     * commitAllowingStateLoss, so a call made after the host saved its state does not throw
     * IllegalStateException. Any exception resets the flags so a later call can try again.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            if (sShowing) {
                Log.i("VcsUpdateAppDialog", "当前热更弹窗已弹出！");
                return;
            }
            Log.i("VcsUpdateAppDialog", "即将弹出热更弹窗..");
            sShowing = true;
            sShowingInstance = this;

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            sShowing = false;
            sShowingInstance = null;
            e.printStackTrace();
        }
    }

    /**
     * Clearing the static state here is what allows the next show() call to proceed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        sShowing = false;
        sShowingInstance = null;
    }

    /**
     * This and the other annotated lifecycle overrides only call the superclass and then report
     * the event to the analytics tracking helper.
     */
    @Override
    @SensorsDataInstrumented
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returns true for the back key, so both its down and up events are consumed and the
        // dialog never cancels on back. Other keys are passed on.
        return keyCode == KeyEvent.KEYCODE_BACK;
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
