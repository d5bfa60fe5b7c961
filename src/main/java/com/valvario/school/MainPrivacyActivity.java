/*
 * Launch screen that checks the app's signing signature and then either shows the privacy consent
 * layout or goes straight to MainActivity. onCreate hashes the signature fingerprint and exits the
 * process on a mismatch; otherwise it asks MainPrivacyManager whether consent is already stored.
 * The accept callback from MainPrivacyLayout and the already-agreed branch both end in
 * continueLaunch. continueLaunch starts MainActivity and finishes this activity without a
 * transition.
 */
package com.valvario.school;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.BarUtils;
import com.valvario.school.upgrade.utils.MD5Util;

public class MainPrivacyActivity extends AppCompatActivity {

    private Activity mActivity;
    private MainPrivacyLayout layoutPrivacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_privacy);
        mActivity = this;
        initViews();
        // 设置透明状态栏
        BarUtils.transparentStatusBar(getWindow());
        BarUtils.setStatusBarLightMode(this, true);
        // 根据应用签名控制应用是否能启动
        String hexNotHasPy = "398a29c9fdaaa671e7125f89e24374a1";
        // The concatenated signature text is reduced to its String.hashCode, written as decimal
        // text and passed to MD5Util.MD5 before it is compared.
        String appPackageSign = MD5Util.MD5(String.valueOf(getSignature(this)));
        // Any mismatch ends the process at once, including the case where the signatures could not
        // be read.
        if (!hexNotHasPy.equals(appPackageSign)) {
            // 直接退出应用
            System.exit(0);
        } else if (!MainPrivacyManager.getInstance().isUserAgreedPrivacy()) {
            // 用户未同意过隐私协议则显示隐私布局
            showPrivacyLayout();
        } else {
            continueLaunch(); // 继续启动流程
        }
    }

    private void initViews() {
        layoutPrivacy = findViewById(R.id.layout_privacy);
        // The layout stays hidden until showPrivacyLayout is called; MainPrivacyLayout also hides
        // itself in its own constructor.
        layoutPrivacy.setVisibility(View.GONE);
        layoutPrivacy.setListener(new MainPrivacyLayout.OnClickListener() {
            @Override
            public void onClickAccept() {
                // 继续启动流程
                continueLaunch();
            }
        });
    }

    @SuppressWarnings("RedundantSuppression")
    @SuppressLint("PackageManagerGetSignatures")
    /** 签名信息 */
    public static int getSignature(Context context) {
        PackageManager pm = context.getPackageManager();
        StringBuilder builder = new StringBuilder();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] sigArray = packageInfo.signatures;
            for (Signature signature : sigArray) {
                builder.append(signature.toCharsString());
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return builder.toString().hashCode();
    }

    /**
     * 继续启动流程
     */
    private void continueLaunch() {
        // 进入主页面，同意隐私是进入该页面的前提
        MainActivity.actionStart(mActivity);
        // 完毕后 finish 当前 Activity
        finishCurrentActivity();
    }

    private void showPrivacyLayout() {
        layoutPrivacy.showWithAnimation();
    }

    private void finishCurrentActivity() {
        finish();
        // Passing zero for both animations removes the exit transition, so the switch to
        // MainActivity shows no animation.
        overridePendingTransition(0, 0);
    }
}
