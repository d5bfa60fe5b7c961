/* Stand-in for the Qiyu customer-service SDK (not served by any registry): payload of event type 1, the connection result. */
package com.qiyukf.unicorn.api.event.entry;

public class ConnectionStaffResultEntry {

    private final int code;
    private final int connectResult;

    /**
     * @param code          200 when the server answered the request
     * @param connectResult 0 when a staff took the session
     */
    public ConnectionStaffResultEntry(int code, int connectResult) {
        this.code = code;
        this.connectResult = connectResult;
    }

    public int getCode() {
        return code;
    }

    public int getConnectResult() {
        return connectResult;
    }
}
