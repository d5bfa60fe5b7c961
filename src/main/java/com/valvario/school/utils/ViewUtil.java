package com.valvario.school.utils;

import android.view.View;

public class ViewUtil {

    /**
     * 给多个 View 设置同一个点击监听，listener 为 null 时清除
     */
    public static void setViewsClickListener(View.OnClickListener listener, View... views) {
        // A null entry in views throws NullPointerException.
        for (View view : views) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * visibility 取 View.VISIBLE / View.INVISIBLE / View.GONE
     */
    public static void setViewsVisible(int visibility, View... views) {
        // Every view gets the same visibility value.
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }
}
