/* Stand-in for Tencent push TPNS (not served by any registry): what a shown or a tapped push carries. */
package com.tencent.android.tpush;

import java.io.Serializable;

public abstract class XGPushBaseResult implements Serializable {

    private final long msgId;
    private final String title;
    private final String content;
    private final String customContent;

    /** @param customContent the push's custom key-values as a JSON object text, or null */
    protected XGPushBaseResult(long msgId, String title, String content, String customContent) {
        this.msgId = msgId;
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }

    public long getMsgId() {
        return msgId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCustomContent() {
        return customContent;
    }
}
