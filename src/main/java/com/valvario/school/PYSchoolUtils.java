/*
 * Reads values from the application's manifest meta-data; getChannelValue is the CHANNEL_VALUE
 * lookup with an empty default.
 */
package com.valvario.school;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;

public class PYSchoolUtils {

    /**
     * 获取渠道值
     */
    public static String getChannelValue(Application context){
        return getManifestMetaData(context, "CHANNEL_VALUE", "");
    }

    /**
     * Tries the key as a string first and then as an int, since a numeric manifest value is stored
     * as an integer, so the string lookup finds no text. For example, 1001 comes back as "1001".
     * Because -1 marks "not found", a real value of -1 also returns def.
     */
    public static String getManifestMetaData(Application context, String key, String def){
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String value = info.metaData.getString(key);
            if (TextUtils.isEmpty(value)) {
                final int intValue = info.metaData.getInt(key, -1);
                if (intValue == -1) return def;
                value = String.valueOf(intValue);
            }
            Logger.t("PYSchoolUtils").i("meta-key = %s, meta-value = %s", key, value);
            return value;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return def;
        }
    }
}
