/*
 * Full-screen consent overlay with a backdrop, a content card, a tip text whose policy link opens
 * a web page, and reject and accept buttons. Reject hides the overlay and finishes every activity
 * tracked by ActivityManager. Accept records the agreement time first, because initReactContext
 * and initSDKs both return early until that time is stored. It then notifies the listener and
 * hides the overlay after a delay. The owner calls setListener to learn about acceptance and
 * showWithAnimation to reveal the overlay, which starts hidden.
 */
package com.valvario.school;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvario.school.manager.ActivityManager;
import com.valvario.school.utils.MultiSpanUtil;

public class MainPrivacyLayout extends FrameLayout {

    private final Context mContext;
    private final Handler mHandler;
    private RelativeLayout layoutBackdrop;
    private LinearLayout layoutContent;
    private OnClickListener mListener;

    public MainPrivacyLayout(Context context) {
        this(context, null);
    }

    public MainPrivacyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainPrivacyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // The handler is bound to the main looper, so the delayed dismiss runs on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_main_privacy, this);
        setVisibility(View.GONE);
        layoutBackdrop = findViewById(R.id.layout_backdrop);
        layoutContent = findViewById(R.id.layout_content);
        TextView tvTip = findViewById(R.id.tv_content_tip);
        TextView tvCancel = findViewById(R.id.tv_cancel);
        TextView tvAccess = findViewById(R.id.tv_access);
        tvCancel.setText("不同意");
        tvAccess.setText("同意");
        // MultiSpanUtil builds the tip text, giving the policy title a color and a click handler
        // that opens MainWebViewActivity on the policy page.
        MultiSpanUtil.create("如您同意《隐私政策》，请点击下方“同意”按钮。")
                .append("隐私政策").setTextColorFromRes(R.color.colorPrimaryDark)
                .setSpanClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // “隐私政策”点击
                        MainWebViewActivity.actionStart(mContext,
                                "隐私政策",
                                "https://www.school.example/wap/agree/newprivacy");
                    }
                }).into(tvTip);
        tvTip.setVisibility(View.VISIBLE);
        // 拒绝
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Finishing every tracked activity closes the app's screens; no agreement time is
                // written, so the prompt appears again on the next launch.
                ActivityManager.finishAll();
            }
        });
        // 同意
        tvAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 记录隐私协议及时间
                MainPrivacyManager.getInstance().updateUserAgreedTime();
                // 初始化 React Context
                MainPrivacyManager.getInstance().initReactContext();
                // 初始化 SDKs
                MainPrivacyManager.getInstance().initSDKs(MainApplication.getInstance());
                // 回调点击事件
                if (mListener != null) {
                    // MainPrivacyActivity uses this callback to start MainActivity and finish
                    // itself.
                    mListener.onClickAccept();
                }
                // 延迟一定时间后隐藏该此 Layout
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 300 * 2L);
            }
        });
    }

    /**
     * 以动画的形式显示当前隐私协议
     */
    public void showWithAnimation() {
        // Both alphas are reset to 0 before the view becomes visible, so nothing flashes. After
        // 300 ms the backdrop fades in over 200 ms and the content over 300 ms.
        layoutBackdrop.setAlpha(0);
        layoutContent.setAlpha(0);
        setVisibility(View.VISIBLE);
        layoutBackdrop.animate().alpha(1).setStartDelay(300).setDuration(200).start();
        layoutContent.animate().alpha(1).setStartDelay(300).setDuration(300).start();
    }

    /**
     * 隐藏隐私协议布局
     */
    public void dismiss() {
        setVisibility(View.GONE);
    }

    public interface OnClickListener {

        void onClickAccept();
    }

    /**
     * A null listener is allowed; accepting then only records consent, runs initialization and
     * dismisses.
     */
    public void setListener(OnClickListener mListener) {
        this.mListener = mListener;
    }
}
