package com.valvario.school.components;

import android.view.Choreographer;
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

    private Choreographer.FrameCallback layoutCallback = null;

    public UnicornContainer(ThemedReactContext context) {
        super(context);

    }

    public void setQiyuFragment(Fragment qiyuFragment) {
        this.qiyuFragment = qiyuFragment;
    }

    /**
     * Keeps one per-frame layout callback for this view: the previous one stops when a new one is
     * set, and the last one stops when the view is detached.
     */
    public void setLayoutCallback(Choreographer.FrameCallback layoutCallback) {
        if (this.layoutCallback != null) {
            Choreographer.getInstance().removeFrameCallback(this.layoutCallback);
        }
        this.layoutCallback = layoutCallback;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the fragment here ties its lifetime to this view, so a detached container never
        // leaves the fragment in the activity's manager; the field is cleared so a second detach
        // does nothing. The activity may have saved its state already (stopped or being destroyed).
        setLayoutCallback(null);
        FragmentActivity activity = (FragmentActivity) ((ThemedReactContext) getContext()).getCurrentActivity();
        if (activity != null && qiyuFragment != null) {
            activity.getSupportFragmentManager().beginTransaction().remove(qiyuFragment).commitAllowingStateLoss();
            qiyuFragment = null;
        }

        // The fragment is removed before the superclass detaches the view.
        super.onDetachedFromWindow();
    }

}
