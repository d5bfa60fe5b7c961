/*
 * Shows an alert dialog built from the dialog_alert layout, with a title, a message and up to two
 * buttons. The factory stores the title and message and passes the mode and listener on to
 * BaseDialog. onFindView looks up the views, wires clicks, fills in default texts and colours and
 * writes every stored value to the views. onInitMode shows or hides each button by mode. onClick
 * routes a press to the base class's positive or negative call and then reports the click to
 * Sensors analytics. Texts set through the setters reach the buttons only when onFindView next
 * runs.
 */
package com.valvario.school.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvario.school.R;
import com.valvario.school.utils.StringUtil;
import com.valvario.school.utils.UIHelper;
import com.valvario.school.utils.ViewUtil;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class PYAlertDialog extends BaseDialog<DialogButtonClickListener> implements View.OnClickListener {


    /** 标题 */
    private CharSequence mTitle;

    private CharSequence mMessage;

    private CharSequence mPositiveText;
    private CharSequence mNegativeText;

    /**
     * A value of 0 means no colour was chosen; initDefaultAttr then swaps in a colour resource, so
     * 0 itself can never be kept.
     */
    private int mPositiveColor;
    private int mNegativeColor;

    /**
     * Passed to setVisibility, and no shown code assigns it, so it stays 0, which equals
     * View.VISIBLE.
     */
    private int mTitleVisible;

    private TextView mTitleTextView;
    private TextView mMessageTextView;

    private Button mPositiveButton;
    private Button mNegativeButton;

    public static PYAlertDialog create(Context context, CharSequence title, CharSequence message, int mode, DialogButtonClickListener dialogButtonClickListener) {
        return new PYAlertDialog(context, title, message, mode, dialogButtonClickListener);
    }

    /**
     * this(context) must run first so the base dialog exists before the title, message, mode and
     * listener are stored on it.
     */
    private PYAlertDialog(Context context, CharSequence title, CharSequence message, int mode, DialogButtonClickListener dialogButtonClickListener) {
        this(context);
        mTitle = title;
        mMessage = message;
        setDialogMode(mode, false);
        setOnDialogButtonClickListener(dialogButtonClickListener);
    }

    private PYAlertDialog(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.dialog_alert, null);
    }

    @Override
    protected void onFindView(View contentView) {
        // Each lookup is skipped once its field is set, so running onFindView again reuses the
        // same views.
        if (mTitleTextView == null) mTitleTextView = contentView.findViewById(R.id.dialog_title);
        if (mMessageTextView == null) {
            mMessageTextView = contentView.findViewById(R.id.dialog_message);
            // Without LinkMovementMethod, link spans inside the message would show but not respond
            // to taps.
            mMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        if (mPositiveButton == null) mPositiveButton = contentView.findViewById(R.id.dialog_button_positive);
        if (mNegativeButton == null) mNegativeButton = contentView.findViewById(R.id.dialog_button_negative);

        // 设置点击事件
        ViewUtil.setViewsClickListener(this, mPositiveButton, mNegativeButton);

        // 初始化数据
        initDefaultAttr();
        // initDefaultAttr has already run, so an empty title shows the tips string instead of a
        // blank header.
        mTitleTextView.setText(mTitle);
        mTitleTextView.setVisibility(mTitleVisible);
        mMessageTextView.setText(mMessage);
        mPositiveButton.setText(mPositiveText);
        mPositiveButton.setTextColor(mPositiveColor);
        mNegativeButton.setText(mNegativeText);
        mNegativeButton.setTextColor(mNegativeColor);
    }

    @Override
    protected void onInitMode(int mode) {
        // Modes 16 and 17 hide one button and remove its listener while restoring this listener on
        // the other. Mode 18 only makes both visible and keeps the listeners that onFindView set.
        // Any other mode leaves the buttons as they are.
        switch (mode) {
            // 仅确定按钮
            case 16: {
                ViewUtil.setViewsVisible(View.GONE, mNegativeButton);
                ViewUtil.setViewsVisible(View.VISIBLE, mPositiveButton);
                ViewUtil.setViewsClickListener(null, mNegativeButton);
                ViewUtil.setViewsClickListener(this, mPositiveButton);
                break;
            }
            // 仅取消按钮
            case 17: {
                ViewUtil.setViewsVisible(View.GONE, mPositiveButton);
                ViewUtil.setViewsVisible(View.VISIBLE, mNegativeButton);
                ViewUtil.setViewsClickListener(null, mPositiveButton);
                ViewUtil.setViewsClickListener(this, mNegativeButton);
                break;
            }
            // 确定和取消按钮
            case 18: {
                ViewUtil.setViewsVisible(View.VISIBLE, mPositiveButton, mNegativeButton);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Writes the defaults back into the fields, so later runs keep them; for example, a positive
     * text of null or "" becomes the confirm string, and a colour of 0 becomes colorPrimaryDark.
     */
    private void initDefaultAttr() {
        if (TextUtils.isEmpty(mPositiveText)) {
            mPositiveText = StringUtil.getString(R.string.confirm);
        }
        if (TextUtils.isEmpty(mNegativeText)) {
            mNegativeText = StringUtil.getString(R.string.cancel);
        }
        if (TextUtils.isEmpty(mTitle)) {
            mTitle = StringUtil.getString(R.string.tips);
        }
        if (mPositiveColor == 0) {
            mPositiveColor = UIHelper.getColor(R.color.colorPrimaryDark);
        }
        if (mNegativeColor == 0) {
            mNegativeColor = UIHelper.getColor(R.color.title);
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Only the two layout button ids are dispatched; any other view falls through, yet it is
        // still tracked below.
        switch (v.getId()) {
            case R.id.dialog_button_positive: {
                callPositiveClick();
                break;
            }
            case R.id.dialog_button_negative: {
                callNegativeClick();
                break;
            }
            default:
                break;
        }
        // Runs after either callback and for unmatched views too, so every click passing through
        // here is reported to analytics.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Returns this for chaining; the text is only stored here and is applied to the button by
     * onFindView.
     */
    public PYAlertDialog setPositiveText(CharSequence positiveText) {
        mPositiveText = positiveText;
        return this;
    }

    public PYAlertDialog setNegativeText(CharSequence negativeText) {
        mNegativeText = negativeText;
        return this;
    }

}
