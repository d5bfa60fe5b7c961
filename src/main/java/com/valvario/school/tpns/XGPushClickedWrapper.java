package com.valvario.school.tpns;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.tencent.android.tpush.XGPushClickedResult;

/**
 * A tapped push in the form sent to JS (on_push_click and getPushClick).
 */
public class XGPushClickedWrapper {

    private final String msgId;
    private final String title;
    private final String content;
    private final String customContent;

    public XGPushClickedWrapper(XGPushClickedResult result) {
        // msgId is converted to text so JS always receives a string, e.g. 123 as "123".
        this.msgId = String.valueOf(result.getMsgId());
        this.title = result.getTitle();
        this.content = result.getContent();
        this.customContent = result.getCustomContent();
    }

    /**
     * A new map on each call, since a map handed to JS is consumed.
     */
    public WritableMap toMap() {
        WritableMap map = Arguments.createMap();
        map.putString("msgId", msgId);
        map.putString("title", title);
        map.putString("content", content);
        // customContent is passed as the raw JSON text, without parsing.
        map.putString("customContent", customContent);
        return map;
    }
}
