/*
 * Keeps the latest WeChat ext info string and turns it into a one-entry WritableMap under
 * "extInfo". handleExtInfo stores the value first, then posts the map to React Native;
 * getLastExtInfoMap rebuilds it from the stored value and returns null while that is empty.
 */
package com.valvario.school.wxapi;

import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.valvario.school.event.RnEventManager;
import com.valvario.school.upgrade.utils.LogHelper;

public class WXExtInfoManager {
    private static String sLastExtInfo = "";

    private static WritableMap generateData(String extInfo) {
        if (TextUtils.isEmpty(extInfo)) {
            return null;
        }
        WritableMap map = Arguments.createMap();
        // Both callers make sLastExtInfo equal to extInfo before this runs.
        map.putString("extInfo", sLastExtInfo);
        return map;
    }

    public static WritableMap getLastExtInfoMap() {
        return generateData(sLastExtInfo);
    }

    public static void handleExtInfo(String extInfo) {
        sLastExtInfo = extInfo;
        WritableMap extInfoMap = generateData(extInfo);
        if (extInfoMap == null) {
            LogHelper.trace(19, "context 或者 extInfo 为空");
            return;
        }
        RnEventManager.postWxPullUp(extInfoMap);
    }
}
