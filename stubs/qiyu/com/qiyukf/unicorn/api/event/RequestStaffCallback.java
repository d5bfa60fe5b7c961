/* Stand-in for the Qiyu customer-service SDK (not served by any registry): result of EventService.requestStaff. */
package com.qiyukf.unicorn.api.event;

public interface RequestStaffCallback {

    void onSuccess();

    void onFailed(int code);
}
