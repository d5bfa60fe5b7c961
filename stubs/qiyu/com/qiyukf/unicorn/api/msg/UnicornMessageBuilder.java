/* Stand-in for the Qiyu customer-service SDK (not served by any registry): builds messages, names the current session. */
package com.qiyukf.unicorn.api.msg;

import com.qiyukf.unicorn.LocalSession;

public class UnicornMessageBuilder {

    public static UnicornMessage buildTextMessage(String receiverId, String text) {
        return new UnicornMessage(receiverId, text);
    }

    /** Id of the current session, or null when none was requested. */
    public static String getSessionId() {
        LocalSession session = LocalSession.current();
        return session == null ? null : session.getId();
    }
}
