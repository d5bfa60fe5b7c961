/*
 * Wraps the Sensors Analytics SDK for the app. init starts the SDK with a test or production
 * project chosen by BuildConfig.AT_TEST, records the install, and registers static super
 * properties plus a dynamic is_login property. It also stores push details as profile properties
 * and excludes some screens from auto tracking. The other public methods use the SDK's shared
 * instance and convert maps with mapToJSONObject, dropping the call when that returns null, so
 * they assume init has run.
 */
package com.valvario.school.sensors;

import android.app.Application;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.orhanobut.logger.Logger;
import com.valvario.school.BuildConfig;
import com.valvario.school.MainActivity;
import com.valvario.school.MainApplication;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsAnalyticsAutoTrackEventType;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataDynamicSuperProperties;
import com.swmansion.rnscreens.ScreenFragment;
import com.swmansion.rnscreens.ScreenStackFragment;
import com.tencent.android.tpush.XGPushConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SensorsManager {

    /**
     * Read on every tracked event. Only "1" counts as logged in, so the initial "" reports 否.
     */
    private static String sLoginFlag = "";

    public static void setLoginFlag(String flag) {
        sLoginFlag = flag;
    }

    public static void init(final Application application) {
        // Must come first, because every later step uses the shared instance this call creates.
        initSensor(application);
        initAppInstall();
        initSuperProperties();
        SensorsDataAPI.sharedInstance().registerDynamicSuperProperties(new SensorsDataDynamicSuperProperties() {
            @Override
            public JSONObject getDynamicSuperProperties() {
                Map<String, Object> map = new HashMap<>();
                // This is evaluated per event, so a later setLoginFlag changes is_login on the
                // following events without registering again.
                map.put("is_login", "1".equals(sLoginFlag) ? "是" : "否");
                return mapToJSONObject(map);
            }
        });
        updatePushProfile();
        // Screen events are still auto-tracked, except for MainActivity and the two
        // react-native-screens fragment classes.
        SensorsDataAPI.sharedInstance().ignoreAutoTrackActivities(Collections.singletonList(MainActivity.class));
        SensorsDataAPI.sharedInstance().ignoreAutoTrackFragments(Arrays.asList(ScreenFragment.class, ScreenStackFragment.class));
    }

    private static void initSensor(Application application) {
        String url = "";
        // The same flag also turns on SDK logging in the options below.
        if (BuildConfig.AT_TEST) {
            url = "https://analytics.example/sa?project=school_test";
        } else {
            url = "https://analytics.example/sa?project=school_prd";
        }
        // The four auto-track types are combined by bitwise OR into a single mask.
        SAConfigOptions sensorsAPIConfig = new SAConfigOptions(url)
                .setAutoTrackEventType(SensorsAnalyticsAutoTrackEventType.APP_START | SensorsAnalyticsAutoTrackEventType.APP_END | SensorsAnalyticsAutoTrackEventType.APP_VIEW_SCREEN | SensorsAnalyticsAutoTrackEventType.APP_CLICK)
                .enableVisualizedAutoTrack(true)
                .enableJavaScriptBridge(false)
                .enableLog(BuildConfig.AT_TEST)
                .enableTrackScreenOrientation(true)
                .enableHeatMap(true)
                .enableTrackAppCrash()
                .enableHeatMap(true)
                .enableTrackPush(true)
                .enableTrackPageLeave(true);
        SensorsDataAPI.startWithConfigOptions(application, sensorsAPIConfig);
    }

    public static void initAppInstall() {
        Map<String, Object> prop = new HashMap<>();
        // The channel is a fixed literal, matching app_channel_label below.
        prop.put("DownloadChannel", "xiaomi");
        JSONObject jsonObject = mapToJSONObject(prop);
        if (jsonObject == null) {
            return;
        }
        SensorsDataAPI.sharedInstance().trackAppInstall(jsonObject);
    }

    private static void initSuperProperties() {
        Map<String, Object> prop = new HashMap<>();
        prop.put("app_channel_label", "xiaomi");
        // Stored as an Integer, so the JSON holds the number 224 rather than a string.
        prop.put("app_pack_version", 224);
        prop.put("platform_type", "Android");
        registerSuperProperties(prop);
    }

    public static void registerSuperProperties(Map<String, Object> properties) {
        JSONObject jsonObject = mapToJSONObject(properties);
        if (jsonObject == null) {
            return;
        }
        SensorsDataAPI.sharedInstance().registerSuperProperties(jsonObject);
    }

    public static void profileSet(Map<String, Object> properties) {
        Logger.t("SensorsManager").v("profileSet: properties = %s", properties);
        JSONObject jsonObject = mapToJSONObject(properties);
        if (jsonObject == null) {
            return;
        }
        SensorsDataAPI.sharedInstance().profileSet(jsonObject);
    }

    public static void updatePushProfile() {
        Map<String, Object> prop = new HashMap<>();
        String pushToken = XGPushConfig.getToken(MainApplication.getInstance());
        // Permission is sent as 是 or 否 rather than a boolean.
        boolean pushRight = NotificationManagerCompat.from(MainApplication.getInstance()).areNotificationsEnabled();
        prop.put("android_push_id", pushToken);
        prop.put("push_right", pushRight ? "是" : "否");
        profileSet(prop);
    }

    public static void login(String userId) {
        Logger.t("SensorsManager").v("login: loginId = %s", userId);
        // A null or empty id skips the SDK login call; it is still logged first.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        SensorsDataAPI.sharedInstance().login(userId);
    }

    public static void track(String eventName, Map<String, Object> properties) {
        Logger.t("SensorsManager").v("track: eventName = %s, properties = %s", eventName, properties);
        JSONObject jsonObject = mapToJSONObject(properties);
        if (jsonObject == null) {
            return;
        }
        SensorsDataAPI.sharedInstance().track(eventName, jsonObject);
    }

    /**
     * A null map gives null. An exception from put, such as org.json rejecting a NaN or infinite
     * double, also gives null, and callers then drop the call.
     */
    private static JSONObject mapToJSONObject(Map<String, Object> properties) {
        if (properties == null) {
            return null;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                // org.json removes the key when the value is null, so a null token is simply
                // absent from the profile.
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return jsonObject;
    }

}
