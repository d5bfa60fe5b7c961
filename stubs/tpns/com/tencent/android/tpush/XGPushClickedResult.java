/* Stand-in for Tencent push TPNS (not served by any registry): a push notification that the user tapped. */
package com.tencent.android.tpush;

public class XGPushClickedResult extends XGPushBaseResult {

    public XGPushClickedResult(long msgId, String title, String content, String customContent) {
        super(msgId, title, content, customContent);
    }
}
