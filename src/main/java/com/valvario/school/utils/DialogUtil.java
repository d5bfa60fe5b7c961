/*
 * A helper that closes DialogFragments at any point in the screen's lifecycle.
 */
package com.valvario.school.utils;

import androidx.fragment.app.DialogFragment;

public class DialogUtil {

    /**
     * 关闭弹窗；未添加到界面的弹窗不处理。状态已保存（如页面进入后台）时也能关闭。
     */
    public static void dismiss(DialogFragment dialog) {
        if (dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
    }
}
