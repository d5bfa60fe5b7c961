package com.valvario.school;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.valvario.school.event.UpdateEvent;
import com.valvario.school.update.UpdateManager;
import com.valvario.school.update.service.UpdateServiceHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The React Native screen of the app. Reloads the JS bundle when a hot update asks for it.
 */
public class MainActivity extends ReactActivity {

    /**
     * This starts from an existing activity, so no FLAG_ACTIVITY_NEW_TASK is needed.
     */
    public static void actionStart(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        // This must match the name registered with AppRegistry in the JS bundle, or nothing
        // renders.
        return "PYSchool";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // react-native-screens: its fragments cannot be restored from a saved state.
        super.onCreate(null);
        // This is paired with the unregister in onDestroy, so onUpdateEvent is delivered only
        // while this activity exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 进入后台：若热更新标记为不活动时刷新，则此时刷新
        UpdateServiceHelper.tryRefreshBundleWhenInactive();
    }

    @Override
    protected void onDestroy() {
        // Without this, EventBus keeps a reference to the destroyed activity and keeps delivering
        // to it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * MAIN thread mode runs the reload on the UI thread, whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEvent(UpdateEvent event) {
        // 重新加载 JS Bundle
        UpdateManager.reloadJsBundleFile(this);
    }
}
