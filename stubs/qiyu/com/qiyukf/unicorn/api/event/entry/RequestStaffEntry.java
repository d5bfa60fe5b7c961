/* Stand-in for the Qiyu customer-service SDK (not served by any registry): payload of event type 0, a staff request. */
package com.qiyukf.unicorn.api.event.entry;

public class RequestStaffEntry {

    private final boolean human;

    public RequestStaffEntry(boolean human) {
        this.human = human;
    }

    /** True when a human staff (not a robot) was asked for. */
    public boolean isHuman() {
        return human;
    }
}
