/* Stand-in for Tencent push TPNS (not served by any registry): a push notification that was shown. */
package com.tencent.android.tpush;

public class XGPushShowedResult extends XGPushBaseResult {

    public XGPushShowedResult(long msgId, String title, String content, String customContent) {
        super(msgId, title, content, customContent);
    }
}
