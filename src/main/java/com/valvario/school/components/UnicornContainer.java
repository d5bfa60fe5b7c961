package com.valvario.school.components;

import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.react.uimanager.ThemedReactContext;

/**
 * React Native container view that hosts the Qiyu customer service fragment
 *
 */
public class UnicornContainer extends FrameLayout {

    private Fragment qiyuFragment = null;

    public UnicornContainer(ThemedReactContext context) {
        super(context);

    }

    public void setQiyuFragment(Fragment qiyuFragment) {
        this.qiyuFragment = qiyuFragment;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the fragment here ties its lifetime to this view, so a detached container never
        // leaves the fragment in the activity's manager; the field is cleared so a second detach
        // does nothing.
        FragmentActivity activity = (FragmentActivity) ((ThemedReactContext) getContext()).getCurrentActivity();
        if (activity != null && qiyuFragment != null) {
            activity.getSupportFragmentManager().beginTransaction().remove(qiyuFragment).commit();
            qiyuFragment = null;
        }

        // The fragment is removed before the superclass detaches the view.
        super.onDetachedFromWindow();
    }

}
