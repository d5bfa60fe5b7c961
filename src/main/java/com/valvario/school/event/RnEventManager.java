/*
 * Forwards native events to React Native JavaScript through the DeviceEventManagerModule emitter.
 * The events are a Sensors focus popup, a TPNS push click, a WeChat launch and a version check,
 * each under a fixed event name. Every public method goes through post. In test builds post logs
 * the event first. It then drops the event without notice when there is no React instance manager
 * or current context yet.
 */
package com.valvario.school.event;

import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.orhanobut.logger.Logger;
import com.valvario.school.BuildConfig;
import com.valvario.school.MainApplication;
import com.valvario.school.sensors.SensorsFocusPopup;
import com.valvario.school.tpns.XGPushClickedWrapper;

import java.util.HashMap;

public class RnEventManager {


    /**
     * 通知 React Native 发送事件
     */
    private static void post(String eventName, WritableMap senderParams) {
        if (BuildConfig.AT_TEST) {
            // Logs a copy of the map, leaving the original map untouched for the emit call below.
            HashMap params = senderParams == null ? null : senderParams.copy().toHashMap();
            Logger.t(RnEventManager.class.getSimpleName()).i("发送 RN 事件：eventName = %s, params = %s", eventName, params);
        }
        ReactNativeHost host = MainApplication.getInstance().getReactNativeHost();
        ReactInstanceManager reactManager = host.getReactInstanceManager();
        // When React Native has no instance manager or no running context, the event is simply
        // lost, with no queueing or retry.
        if (reactManager == null) return;
        ReactContext reactContext = reactManager.getCurrentReactContext();
        if (reactContext == null) return;
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).
                emit(eventName, senderParams);
    }

    /**
     * 神策屏弹信息
     *
     * @param screenPopup 神策返回的信息
     */
    public static void postSensorsFocusPopup(SensorsFocusPopup screenPopup) {
        post("on_sensors_focus_popup", screenPopup.toMap());
    }

    /**
     * 腾讯 TPNS 点击消息
     *
     * @param wrapper 腾讯 TPNS 消息封装
     */
    public static void postPushClick(XGPushClickedWrapper wrapper) {
        // toMap is called once for this null check and again for the post, so each call builds its
        // map anew.
        if (wrapper == null || wrapper.toMap() == null) {
            Logger.t(RnEventManager.class.getSimpleName()).w("postTPNSClick, wrapper or it's map is null");
        } else {
            post("on_push_click", wrapper.toMap());
        }
    }

    /**
     * 微信拉起 App
     *
     * @param extInfo 拓展信息
     */
    public static void postWxPullUp(WritableMap extInfo) {
        if (extInfo == null) {
            Logger.t(RnEventManager.class.getSimpleName()).w("postWxPullUp, extInfo or it's map is null");
        } else {
            post("on_wx_pull_up", extInfo);
        }
    }

    /**
     * 调用 checkVersion
     *
     * @param version 指定的版本号
     */
    public static void postOnCheckVersion(String version) {
        // A null or empty version sends nothing.
        if (TextUtils.isEmpty(version)) {
            return;
        }

        WritableMap map = Arguments.createMap();
        // The version string is both the key and the value, so "2.1.0" is sent as {"2.1.0":
        // "2.1.0"}.
        map.putString(version, version);

        post("on_check_version", map);
    }
}
