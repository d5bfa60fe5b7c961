/* Stand-in for the Qiyu customer-service SDK (not served by any registry): where a consultation comes from. */
package com.qiyukf.unicorn.api;

public class ConsultSource {

    public final String uri;
    public final String title;
    public final String custom;

    /** Robot reception group that answers first. */
    public long robotId;

    public ConsultSource(String uri, String title, String custom) {
        this.uri = uri;
        this.title = title;
        this.custom = custom;
    }
}
