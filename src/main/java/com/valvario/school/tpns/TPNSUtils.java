package com.valvario.school.tpns;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 推送相关的共享状态与工具方法。
 */
public class TPNSUtils {

    /**
     * The last push the user tapped; JS reads it with getPushClick and clears it with sureHandlePush.
     */
    public static volatile XGPushClickedWrapper sLastPushClickedWrapper = null;

    /** Key of the push type in a push's custom content. */
    public static final String CUSTOM_KEY_TYPE = "type";

    /** Key of the landing link in a push's custom content. */
    public static final String CUSTOM_KEY_URL = "url";

    /**
     * Reads one value of a push's custom content (a JSON object text); "" when the content is
     * empty, not JSON, or lacks the key.
     */
    public static String getCustomValue(String customContent, String key) {
        // Null or empty content returns "" without parsing.
        if (TextUtils.isEmpty(customContent)) {
            return "";
        }
        try {
            // A non-string value comes back as its text, e.g. the number 3 as "3".
            return new JSONObject(customContent).optString(key, "");
        } catch (Exception e) {
            // Any parse failure is swallowed, so callers get "" just as for a missing key.
            return "";
        }
    }
}
