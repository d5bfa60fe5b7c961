/* Stand-in for the Qiyu customer-service SDK (not served by any registry): the app's handler for each SDK event type. */
package com.qiyukf.unicorn.api.event;

public interface EventProcessFactory {

    /**
     * @param eventType 0: a staff request (RequestStaffEntry), 1: its connection result
     *                  (ConnectionStaffResultEntry)
     * @return the handler, or null to let the SDK go on by itself
     */
    UnicornEventBase eventOf(int eventType);
}
