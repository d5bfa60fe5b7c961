package com.valvario.school.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

/**
 * Base of the app's dialogs. The content view is built with onCreateView, then onFindView, then
 * onInitMode for the dialog mode. A button callback returning true, or no listener at all, closes
 * the dialog.
 */
public abstract class BaseDialog<T extends DialogButtonClickListener> extends Dialog {

    private View mContentView;
    /**
     * The mode is stored so that one set before the dialog is shown is applied in onCreate, once
     * the views exist.
     */
    private int mMode;
    private T mListener;

    public BaseDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout draws its own title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The order matters: views can be found only after setContentView, and onInitMode needs
        // the views found by onFindView.
        mContentView = onCreateView(LayoutInflater.from(getContext()));
        setContentView(mContentView);
        onFindView(mContentView);
        onInitMode(mMode);
    }

    protected abstract View onCreateView(LayoutInflater inflater);

    protected abstract void onFindView(View contentView);

    protected abstract void onInitMode(int mode);

    /**
     * Stores the mode; with apply, the mode is applied at once if the views exist already.
     */
    public void setDialogMode(int mode, boolean apply) {
        mMode = mode;
        // Before onCreate there are no views yet, so the stored mode is applied there instead.
        if (apply && mContentView != null) {
            onInitMode(mode);
        }
    }

    public void setOnDialogButtonClickListener(T listener) {
        mListener = listener;
    }

    protected void callPositiveClick() {
        // A listener returning false keeps the dialog open, e.g. to check input first.
        if (mListener == null || mListener.onPositiveClicked()) {
            dismiss();
        }
    }

    protected void callNegativeClick() {
        if (mListener == null || mListener.onNegativeClicked()) {
            dismiss();
        }
    }
}
