/* Stand-in for the Qiyu customer-service SDK (not served by any registry): a handler reports an event as processed. */
package com.qiyukf.unicorn.api.event;

public interface EventCallback {

    void onProcessEventSuccess(Object param);
}
