/*
 * Builds property maps for three fixed custom events, rn_patch, push_open and push_arrive, and
 * sends each through SensorsManager.track. The two push events carry the same five push_ fields
 * and differ only in event name. A null argument just leaves its key out of the JSON, and the
 * event is still sent.
 */
package com.valvario.school.sensors;

import java.util.HashMap;
import java.util.Map;

public class SensorsTracker {

    /**
     * Records a bundle change as its type plus the bundle versions before and after.
     */
    public static void rnPatch(String rnType, String fromBundleVersion, String toBundleVersion) {
        Map<String, Object> prop = new HashMap<>();
        prop.put("rn_type", rnType);
        prop.put("from_bundle_version", fromBundleVersion);
        prop.put("to_bundle_version", toBundleVersion);
        SensorsManager.track("rn_patch", prop);
    }

    public static void pushOpen(String pushType, String pushId, String pushTitle, String pushContent, String pushUrl) {
        Map<String, Object> prop = new HashMap<>();
        prop.put("push_type", pushType);
        prop.put("push_id", pushId);
        prop.put("push_title", pushTitle);
        prop.put("push_content", pushContent);
        prop.put("push_url", pushUrl);
        SensorsManager.track("push_open", prop);
    }

    public static void pushArrive(String pushType, String pushId, String pushTitle, String pushContent, String pushUrl) {
        Map<String, Object> prop = new HashMap<>();
        prop.put("push_type", pushType);
        prop.put("push_id", pushId);
        prop.put("push_title", pushTitle);
        prop.put("push_content", pushContent);
        prop.put("push_url", pushUrl);
        SensorsManager.track("push_arrive", prop);
    }

}
