/* Stand-in for the Qiyu customer-service SDK (not served by any registry): the SDK options. */
package com.qiyukf.unicorn.api;

import com.qiyukf.unicorn.api.event.SDKEvents;

public class YSFOptions {

    public UICustomization uiCustomization;

    public OnMessageItemClickListener onMessageItemClickListener;

    public SDKEvents sdkEvents;
}
